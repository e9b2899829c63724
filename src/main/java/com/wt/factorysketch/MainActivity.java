/*
 * Hosts one full-screen WebView that loads a bundled sketch page and exposes a native bridge named
 * AndApp for saving files, listing and rendering PDFs, and opening results. PDFs arrive three
 * ways: an outside view or share intent (held until the page asks for it), the system picker, or a
 * Uri string from the page. All three end in renderPdfAsync, which renders one page on a worker
 * thread and hands a JPEG data URL to window.__onPdfData. Saves first try direct writes to
 * Downloads and otherwise fall back to a create-document dialog, whose outcome reaches the page
 * later through window.kgwSaved. State shared across these paths lives in pdfUri, pendingPdfUri,
 * savePending and the bridge's last-save fields.
 */
package com.wt.factorysketch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MainActivity extends Activity {

    private WebView webView;
    /**
     * Holds the page's pending file-chooser callback between onShowFileChooser and
     * onActivityResult, and is cleared after each answer so it is called at most once.
     */
    private ValueCallback<Uri[]> fileCb;
    private static final int REQ_FILE = 1001;
    private static final int REQ_PDF  = 1002;   // 图纸文件选择
    private static final int REQ_SAVE = 1003;   // 另存为
    /**
     * Source of the PDF being shown, set by the picker result, openPdfUri or renderPendingPdf and
     * read again by renderPdfPage, so later pages come from the same document.
     */
    private Uri pdfUri = null;
    /**
     * Set only when the incoming type contains "pdf"; renderPendingPdf hands it over once and then
     * nulls it.
     */
    private Uri pendingPdfUri = null;    // 外部"用...打开 / 分享"收到的 PDF Uri，等网页调 renderPendingPdf 载入
    /**
     * Page count from the last successful render, written on the worker thread and sent to the
     * page with each image; it stays 0 until a render succeeds.
     */
    private int pdfPages = 0;
    /**
     * Filled by writeFile when direct writes fail, and consumed by the REQ_SAVE result, which
     * clears it whether the write worked, failed or was cancelled.
     */
    private byte[] savePending = null;           // 另存为待写入的字节
    private String savePendingName = null, savePendingMime = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Wrapped so that a failure here only leaves the default status bar colour.
        try { getWindow().setStatusBarColor(0xFF1B2531); } catch (Throwable ignored) {}
        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // A fixed text zoom keeps the page layout independent of the system font size setting.
        s.setTextZoom(100);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        webView.setBackgroundColor(0xFF1B2531);
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // The callback is stored before launching so onActivityResult can answer it; if
                // launching fails, it is dropped and false is returned so the WebView cancels the
                // request itself.
                fileCb = cb;
                try {
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    startActivityForResult(Intent.createChooser(i, "选择文件"), REQ_FILE);
                    return true;
                } catch (Throwable e) { fileCb = null; return false; }
            }
        });
        // Assigned to the field before registration because onActivityResult writes the dialog
        // save result into bridge.lastUri and related fields.
        bridge = new Bridge();
        webView.addJavascriptInterface(bridge, "AndApp");
        webView.loadUrl("file:///android_asset/sketch.html");
        setContentView(webView);
        // Only stores a PDF Uri from the launching intent; nothing renders until the loaded page
        // calls renderPendingPdf.
        handlePdfIntent(getIntent());
        // 预申请存储权限
        try {
            // Level 28 and below asks for write plus read, 29 to 32 for read only, and 33 and up
            // for nothing; the answer is never checked, because writeFile falls back to the save
            // dialog when direct writes fail.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this newest intent rather than the launching
        // one.
        setIntent(intent);
        handlePdfIntent(intent);            // App 已在后台时再被"用草图打开"唤起
    }

    /** 收外部"用…打开/分享"过来的 PDF：暂存 Uri，等网页来取 */
    private void handlePdfIntent(Intent it) {
        if (it == null) return;
        String act = it.getAction();
        Uri u = null;
        // VIEW carries the Uri as data; SEND carries it in EXTRA_STREAM, with data as a second
        // source.
        if (Intent.ACTION_VIEW.equals(act)) {
            u = it.getData();
        } else if (Intent.ACTION_SEND.equals(act)) {
            Object x = it.getParcelableExtra(Intent.EXTRA_STREAM);
            if (x instanceof Uri) u = (Uri) x; else u = it.getData();
        }
        if (u == null) return;
        String mime = it.getType();
        if (mime == null) mime = getContentResolver().getType(u);
        // The type comes from the intent, or else from the resolver, and any type containing "pdf"
        // in any case passes. For example, "application/pdf" is kept, while "image/png" returns
        // and leaves any earlier pending Uri untouched.
        boolean isPdf = (mime != null && mime.toLowerCase().indexOf("pdf") >= 0);
        if (!isPdf) return;                 // 不是 PDF 就不暂存
        pendingPdfUri = u;
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // A single pick comes from data, otherwise from the first clip item; r stays null on
        // cancel or an empty result, and the callback is still answered so the page's chooser
        // closes.
        if (req == REQ_FILE) {
            Uri[] r = null;
            if (res == Activity.RESULT_OK && data != null) {
                Uri u = data.getData();
                if (u != null) r = new Uri[]{u};
                else if (data.getClipData() != null && data.getClipData().getItemCount() > 0)
                    r = new Uri[]{ data.getClipData().getItemAt(0).getUri() };
            }
            if (fileCb != null) { fileCb.onReceiveValue(r); }
            fileCb = null;
        } else if (req == REQ_PDF) {
            if (res == Activity.RESULT_OK && data != null && data.getData() != null) {
                // The picked file replaces pdfUri and its first page renders at a 2400 px target
                // width.
                pdfUri = data.getData();
                renderPdfAsync(0, 2400);
            }
        } else if (req == REQ_SAVE) {
            // The dialog's Uri receives the held bytes. On success the bridge's last-save fields
            // point at it so openLast can show it, and the page gets "OK:" plus the file name.
            if (res == Activity.RESULT_OK && data != null && data.getData() != null && savePending != null) {
                Uri u = data.getData();
                try {
                    OutputStream os = getContentResolver().openOutputStream(u);
                    if (os == null) throw new Exception("打不开输出流");
                    try { os.write(savePending); os.flush(); } finally { os.close(); }
                    if (bridge != null) { bridge.lastUri = u; bridge.lastMime = savePendingMime; bridge.lastPath = null; }
                    jsSaved("OK:" + savePendingName);
                } catch (Throwable e) { jsSaved("ERR:" + e); }
            } else if (res != Activity.RESULT_OK) {
                jsSaved("CANCEL");
            }
            savePending = null;
        } else {
            super.onActivityResult(req, res, data);
        }
    }

    /** 弹"另存为"系统对话框；用户选路径后写文件 */
    private void askSaveAs(final String name, final String mime) {
        // Posted to the UI thread because callers are bridge methods running on the WebView's
        // background thread. The name only pre-fills the dialog title, and an empty mime becomes
        // application/octet-stream.
        runOnUiThread(new Runnable() { public void run() {
            try {
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType((mime == null || mime.length()==0) ? "application/octet-stream" : mime);
                i.putExtra(Intent.EXTRA_TITLE, name);
                startActivityForResult(i, REQ_SAVE);
            } catch (Throwable e) {
                Toast.makeText(MainActivity.this, "打不开保存框：" + e, Toast.LENGTH_SHORT).show();
                jsSaved("ERR:" + e);
            }
        }});
    }
    /** 通知网页另存为结果 */
    private void jsSaved(final String msg) {
        runOnUiThread(new Runnable() { public void run() {
            // The call is guarded so it does nothing if the page has not defined kgwSaved;
            // messages are "OK:<name>", "ERR:<error>" or "CANCEL".
            try { webView.evaluateJavascript("window.kgwSaved && window.kgwSaved(" + jsStr(msg) + ")", null); } catch (Throwable e) {}
        }});
    }
    /**
     * Wraps a string as a double-quoted JavaScript literal, escaping quote, backslash, newline and
     * carriage return, and turns null into "". For example, a"b becomes "a\"b".
     */
    private static String jsStr(String s) {
        if (s == null) s = "";
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (c == '"' || c == '\\') sb.append('\\').append(c); else if (c == '\n') sb.append("\\n"); else if (c == '\r') sb.append("\\r"); else sb.append(c); }
        sb.append('"'); return sb.toString();
    }

    /** 异步渲染 PDF 页为 JPEG dataURL */
    private void renderPdfAsync(final int pageIdx, final int maxW) {
        // The Uri is captured now, so a later change to pdfUri does not affect a render already
        // running; a null Uri means nothing was chosen, and the call does nothing.
        final Uri u = pdfUri;
        if (u == null) return;
        // Opening and rasterising a page run off the UI thread; only the final script call and the
        // error toast are posted back.
        new Thread(new Runnable() { public void run() {
            ParcelFileDescriptor pfd = null; PdfRenderer rd = null; PdfRenderer.Page pg = null;
            try {
                // file: Uris, which come from the listPdfs directory scan, are opened by path;
                // content Uris go through the resolver.
                if ("file".equals(u.getScheme())) {
                    pfd = ParcelFileDescriptor.open(new File(u.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
                } else {
                    pfd = getContentResolver().openFileDescriptor(u, "r");
                }
                rd = new PdfRenderer(pfd);
                pdfPages = rd.getPageCount();
                // An index that is negative or at least the page count falls back to page 0
                // instead of failing in openPage.
                int pi = (pageIdx < 0 || pageIdx >= pdfPages) ? 0 : pageIdx;
                pg = rd.openPage(pi);
                // Scales toward maxW but never below 1, so small pages are enlarged and wide ones
                // keep their native size. A 612×792 page with maxW 2400 gives scale ≈3.92 and a
                // 2400×3105 bitmap; a 3000-wide page gives 0.8, clamped to 1, so it stays 3000
                // wide.
                float scale = (float) maxW / pg.getWidth();
                if (scale < 1f) scale = 1f;
                Bitmap bmp = Bitmap.createBitmap((int)(pg.getWidth()*scale), (int)(pg.getHeight()*scale), Bitmap.Config.ARGB_8888);
                // White fill first, since areas the page does not draw would otherwise stay
                // transparent and turn black in the JPEG.
                bmp.eraseColor(Color.WHITE);
                pg.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                // The page is closed before its renderer, and the renderer before the descriptor,
                // because PdfRenderer rejects closing while a page is open.
                pg.close(); rd.close(); pfd.close();
                pg = null; rd = null; pfd = null;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 92, bos);
                bmp.recycle();
                final String b64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                // Base64 contains no quotes, so the data URL fits inside the single-quoted
                // literal; the page count travels with it.
                final String js = "window.__onPdfData && window.__onPdfData('data:image/jpeg;base64," + b64 + "'," + pdfPages + ")";
                runOnUiThread(new Runnable() { public void run() { try { webView.evaluateJavascript(js, null); } catch (Throwable e) {} } });
            } catch (Throwable e) {
                // Whatever was opened before the failure is closed in the same order.
                try { if (pg != null) pg.close(); if (rd != null) rd.close(); if (pfd != null) pfd.close(); } catch (Throwable ignored) {}
                final String err = "PDF 读不了：" + e;
                runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainActivity.this, err, Toast.LENGTH_LONG).show(); } });
            }
        } }).start();
    }

    /** 网页 JS 桥 */
    private Bridge bridge = null;
    /**
     * Methods marked JavascriptInterface are called from page script on a WebView background
     * thread and return status strings, usually "OK" or "ERR:" plus the exception.
     */
    public class Bridge {
        /**
         * Non-null only between saveStart and saveEnd.
         */
        private ByteArrayOutputStream pend = null;   // Blob 分块接收缓冲
        private String pendName = null, pendMime = null;
        private Uri lastUri = null;                  // 最近一次保存的内容 Uri（openLast 用）
        /**
         * Path of the last legacy direct write; each save sets either lastUri or lastPath and
         * nulls the other.
         */
        private String lastPath = null;
        private String lastMime = "application/octet-stream";
        /** PDF Blob 分块接收：start → chunk×N(base64) → end */
        @JavascriptInterface
        public String saveStart(String name, String mime) {
            // Starts a fresh buffer and drops any unfinished one; the 1 MiB capacity is only the
            // starting size and grows as chunks arrive.
            try { pend = new ByteArrayOutputStream(1024*1024); pendName = name; pendMime = mime; return "OK"; }
            catch (Throwable e) { return "ERR:" + e; }
        }
        @JavascriptInterface
        public String saveChunk(String b64) {
            // Chunks are decoded separately before appending, so each must be complete base64 on
            // its own; a chunk sent before saveStart gets an error.
            try { if (pend == null) return "ERR:未初始化"; byte[] x = Base64.decode(b64, Base64.DEFAULT); pend.write(x); return "OK"; }
            catch (Throwable e) { return "ERR:" + e; }
        }
        @JavascriptInterface
        public String saveEnd() {
            try {
                if (pend == null) return "ERR:未初始化";
                byte[] data = pend.toByteArray();
                String n = (pendName == null || pendName.length()==0) ? "factory.pdf" : pendName;
                String m = (pendMime == null || pendMime.length()==0) ? "application/octet-stream" : pendMime;
                // The buffer is released before writing, so a failing write still leaves the
                // bridge ready for a new saveStart; an empty name defaults to factory.pdf.
                pend = null;
                return writeFile(n, m, data);
            } catch (Throwable e) { pend = null; return "ERR:" + e; }
        }
        /** 公用：把字节写到 Download/厂房草图/ */
        private String writeFile(String name, String mime, byte[] data) throws Exception {
            // Level 29 and up writes through MediaStore into the subfolder, then the Downloads
            // root; if both throw, control falls through to the dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String dir = Environment.DIRECTORY_DOWNLOADS + "/厂房草图";
                try { return writeMedia(name, mime, data, dir); }                        // 放进"厂房草图"子目录
                catch (Throwable sub) {
                    try { return writeMedia(name, mime, data, Environment.DIRECTORY_DOWNLOADS); }  // 子目录不可写就放 Download 根目录
                    catch (Throwable root) { }                                            // MediaStore 行不收：落到 SAF 另存为
                }
            } else {
                try {
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "厂房草图");
                    if (!dir.exists()) dir.mkdirs();
                    File out = new File(dir, name);
                    // The resolved file must lie inside dir; a name such as "../x.pdf" resolves
                    // outside, throws, is caught below, and so goes to the save dialog.
                    if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                        throw new Exception("文件名不对：" + name);
                    java.io.FileOutputStream fos = new java.io.FileOutputStream(out);
                    fos.write(data); fos.flush(); fos.close();
                    lastUri = null; lastPath = out.getAbsolutePath(); lastMime = mime;
                    return lastPath;
                } catch (Throwable ignored) {}
            }
            // 直接写入失败 → 落到系统 SAF"创建文档"（经另存为落盘）
            savePending = data; savePendingName = name; savePendingMime = mime;
            askSaveAs(name, mime);
            return "SAF";
        }

        /** 存图纸：Download/<sub>/name */
        private String writeMedia(String name, String mime, byte[] data, String relPath) throws Exception {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
            cv.put(MediaStore.Downloads.MIME_TYPE, mime);
            cv.put(MediaStore.Downloads.RELATIVE_PATH, relPath);
            // insert returns null when the row cannot be created, and that null becomes an
            // exception so writeFile moves on to its next target.
            Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (u == null) throw new Exception("系统没建成文件（目录不可写或同名冲突）");
            OutputStream os = getContentResolver().openOutputStream(u);
            if (os == null) throw new Exception("打不开输出流");
            // finally closes the stream even when the write fails, and the exception still
            // propagates.
            try { os.write(data); os.flush(); } finally { os.close(); }
            lastUri = u; lastMime = mime; lastPath = null;
            return "下载/" + name;
        }
        /** 公用 base64 单次写入 */
        @JavascriptInterface
        public String saveFile(String name, String mime, String b64) {
            try {
                // One-shot variant of the chunked upload with the same name and mime defaults; a
                // base64 error comes back as "ERR:".
                if (name == null || name.length()==0) name = "factory.pdf";
                byte[] data = Base64.decode(b64, Base64.DEFAULT);
                if (mime == null || mime.length()==0) mime = "application/octet-stream";
                return writeFile(name, mime, data);
            } catch (Exception e) {
                return "ERR:" + e;
            }
        }
        /** 读手机存储里最近的 PDF（系统 MediaStore + 下载/文档/微信目录补扫），返回 JSON 数组字符串 [{name,uri,date,size}] */
        @JavascriptInterface
        public String listPdfs() {
            java.util.List<String[]> rows = new ArrayList<String[]>();
            java.util.Set<String> seen = new java.util.HashSet<String>();   // name|size 去重
            Cursor c = null;
            try {
                Uri coll = MediaStore.Files.getContentUri("external");
                String[] proj = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.SIZE};
                String sel = MediaStore.Files.FileColumns.MIME_TYPE + "=?";
                // Newest first, so the 40-row cap keeps the most recent files.
                c = getContentResolver().query(coll, proj, sel, new String[]{"application/pdf"}, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
                int n = 0;
                while (c != null && c.moveToNext() && n < 40) {
                    long id = c.getLong(0); String name = c.getString(1); long mod = c.getLong(2); long sz = c.getLong(3);
                    Uri u = ContentUris.withAppendedId(coll, id);
                    String key = (name==null?"":name) + "|" + sz;
                    // Duplicates are skipped before n++, so n counts kept rows only, and the
                    // cursor keeps advancing until 40 are kept.
                    if (seen.contains(key)) continue; seen.add(key);
                    // Rows with a null display name are labelled by their index, for example
                    // "PDF 3".
                    rows.add(new String[]{ name != null ? name : ("PDF " + n), u.toString(), fmtTime(mod), String.valueOf(sz) });
                    n++;
                }
            } catch (Throwable ignored) {
            } finally { try { if (c != null) c.close(); } catch (Throwable ignored) {} }
            // 补扫常见目录；限深度 2；按 name|size 去重
            try {
                String[] dirs = new String[]{
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath(),
                    "/storage/emulated/0/Android/media/com.tencent.mm/MicroMsg/Download",
                    "/storage/emulated/0/tencent/MicroMsg/Download",
                    "/storage/emulated/0/Pictures/WeiXin"
                };
                // Each scan stops once rows reaches 40, so a full MediaStore result adds nothing;
                // a folder that is missing or can't be listed is skipped.
                for (int i = 0; i < dirs.length; i++) scanPdfDir(new File(dirs[i]), 0, rows, seen);
            } catch (Throwable ignored) {}
            try {
                // Compares formatted "yyyy-MM-dd HH:mm" strings, whose text order matches time
                // order; rows whose time failed to format hold "" and sort last.
                Collections.sort(rows, new Comparator<String[]>() {   // 合并后按时间降序，"最新"在前
                    public int compare(String[] a, String[] b) { return b[2].compareTo(a[2]); }
                });
            } catch (Throwable ignored) {}
            StringBuilder sb = new StringBuilder("[");
            int n = 0;
            // i and n advance together, so at most 40 entries are written; size goes out unquoted
            // as a JSON number.
            for (int i = 0; i < rows.size() && n < 40; i++, n++) {
                String[] r = rows.get(i);
                if (i > 0) sb.append(',');
                sb.append("{\"name\":\"").append(jesc(r[0])).append("\",\"uri\":\"").append(jesc(r[1]))
                  .append("\",\"date\":\"").append(jesc(r[2])).append("\",\"size\":").append(r[3]).append("}");
            }
            sb.append("]");
            return sb.toString();
        }
        /** 递归扫目录补 PDF（限深度 2 + 总量 40） */
        private void scanPdfDir(File dir, int depth, java.util.List<String[]> rows, java.util.Set<String> seen) {
            // Depth 0 is the starting folder; subfolders at depths 1 and 2 are read and deeper
            // ones return, three levels in all.
            if (dir == null || rows.size() >= 40 || depth > 2) return;
            File[] fs;
            try { fs = dir.listFiles(); } catch (Throwable e) { return; }
            if (fs == null || fs.length == 0) return;
            // 单层目录按修改时间降序（最新优先）
            try { java.util.Arrays.sort(fs, new Comparator<File>() {
                public int compare(File a, File b) { return Long.compare(b.lastModified(), a.lastModified()); }
            }); } catch (Throwable ignored) {}
            for (int i = 0; i < fs.length; i++) {
                if (rows.size() >= 40) return;
                File f = fs[i];
                if (f == null) continue;
                // Subfolders are entered in place, in the same date order as files, so a newer
                // folder's files can fill the cap before older files in this folder are reached.
                if (f.isDirectory()) { scanPdfDir(f, depth + 1, rows, seen); continue; }
                String nm = f.getName();
                if (nm == null) continue;
                if (!nm.toLowerCase().endsWith(".pdf")) continue;
                String key = nm + "|" + f.length();
                if (seen.contains(key)) continue; seen.add(key);
                // lastModified milliseconds are divided by 1000 so fmtTime gets seconds, as it
                // does for the MediaStore DATE_MODIFIED value.
                rows.add(new String[]{ nm, "file://" + f.getAbsolutePath(), fmtTime(f.lastModified()/1000L), String.valueOf(f.length()) });
            }
        }
        /** 按 Uri 字符串打开 PDF 并渲染首页 */
        @JavascriptInterface
        public String openPdfUri(String uriStr) {
            // Uri.parse does not check the text, so a bad string usually returns OK here and then
            // fails inside the render thread with a toast.
            try { Uri u = Uri.parse(uriStr); if (u == null) return "ERR:地址不对"; pdfUri = u; renderPdfAsync(0, 2400); return "OK"; }
            catch (Throwable e) { return "ERR:" + e; }
        }
        /** 自动载入：把外部"用草图打开"收到的 PDF 渲染出来（取走后清空） */
        @JavascriptInterface
        public String renderPendingPdf() {
            try {
                // Returns "NO" when nothing is waiting; the Uri is cleared on take, so a second
                // call also returns "NO".
                if (pendingPdfUri == null) return "NO";
                pdfUri = pendingPdfUri; pendingPdfUri = null;
                renderPdfAsync(0, 2400);
                return "OK";
            } catch (Throwable e) { return "ERR:" + e; }
        }
        private String fmtTime(long sec) {
            // Converts seconds to milliseconds and formats in the device's default time zone.
            try { return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(sec*1000L)); } catch (Throwable e){ return ""; }
        }
        /** 渲染 PDF 指定页 */
        @JavascriptInterface
        public String renderPdfPage(int pageIdx) { renderPdfAsync(pageIdx, 2400); return "OK"; }
        /** 拉起 PDF 选择器 */
        @JavascriptInterface
        public String pickPdf() {
            try {
                // The method returns OK once the picker is queued, and the choice arrives through
                // the REQ_PDF result.
                runOnUiThread(new Runnable() { public void run() {
                    try {
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("application/pdf");
                        startActivityForResult(Intent.createChooser(i, "选择 PDF 图纸"), REQ_PDF);
                    } catch (Throwable e) { Toast.makeText(MainActivity.this, "打不开文件选择器：" + e, Toast.LENGTH_SHORT).show(); }
                } });
                return "OK";
            } catch (Throwable e) { return "ERR:" + e; }
        }
        /** 用系统"打开"查看最近一次保存的文件：优先内容 Uri，其次文件路径 */
        @JavascriptInterface
        public String openLast() {
            try {
                Uri u = lastUri;
                // A content Uri is used first and a saved path is shared as a FileProvider content
                // Uri, since a file: Uri may not leave the app from Android 7 on; both fields live
                // only in memory, so a new process reports that nothing has been saved.
                if (u == null) {
                    if (lastPath != null) u = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".files", new File(lastPath));
                    else return "ERR:还没有保存过文件";
                }
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(u, lastMime != null ? lastMime : "*/*");
                // NEW_TASK lets the viewer start as its own task, and the read grant lets it open
                // a content Uri.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return "OK";
            } catch (Throwable e) { return "ERR:" + e; }
        }
        /** 设备标识：ANDROID_ID；取不到时降级用厂商+型号 */
        @JavascriptInterface
        public String devId() {
            String id = "";
            try {
                // Prefers ANDROID_ID; when that is null or unavailable, it returns "M" plus
                // manufacturer, a dash and the model, so manufacturer Foo with model Bar gives
                // "MFoo-Bar".
                id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if (id == null) id = "";
            } catch (Throwable ignored) {}
            String info = "";
            if (id.length() == 0) {
                try { info = "M" + Build.MANUFACTURER + "-" + Build.MODEL; }
                catch (Throwable ignored) {}
            }
            return id.length() > 0 ? id : info;
        }
        /** 轻提示 */
        @JavascriptInterface
        public void toast(String msg) {
            // Posted to the UI thread because bridge calls arrive on a background thread.
            runOnUiThread(new Runnable() { public void run(){ Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show(); } });
        }
        /** 设备信息 */
        @JavascriptInterface
        public String deviceInfo() { return Build.VERSION.RELEASE + " / " + Build.MODEL; }

        /**
         * Escapes text for the JSON strings in listPdfs: quote, backslash and newline are escaped,
         * other control characters such as tab or carriage return become a space, and null becomes
         * "".
         */
        private String jesc(String s) {
            if (s == null) return ""; StringBuilder sb = new StringBuilder();
            for (int i=0;i<s.length();i++){ char c=s.charAt(i); if(c=='"'||c=='\\') sb.append('\\').append(c); else if(c=='\n') sb.append("\\n"); else if(c<32) sb.append(' '); else sb.append(c); }
            return sb.toString();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the page's history; only when no history is left does the
        // activity handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack(); return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
