/*
 * Tests the bridge's save functions and what they report. Files are saved in chunks (saveStart,
 * saveChunk, saveEnd) or in one saveFile call. Saves try the Download subfolder "厂房草图", then the
 * Download root, then a system "create document" dialog. Other tests cover the direct write used
 * when SDK_INT is 28, openLast and listPdfs. Before each test the MediaStoreStub is registered
 * under the "media" authority, so MediaStore inserts and queries become files under Robolectric's
 * external storage. Results come back as strings: "下载/<name>" after a MediaStore save, an absolute
 * path after a direct write, "SAF" when the dialog was started, and "ERR:…" on failure.
 */
package com.wt.factorysketch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import com.wt.factorysketch.stubs.MediaStoreStub;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    MainActivity a;
    MainActivity.Bridge b;
    /**
     * dl is the public Download directory and sub its "厂房草图" subfolder, where saves go first; both
     * are reset before each test.
     */
    File dl, sub;

    @Before public void start() {
        // Registered before the activity is built so MediaStore calls through the activity's
        // resolver reach the stub.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        b = LaunchTest.bridge(a);
        dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        sub = new File(dl, "厂房草图");
    }

    /**
     * NO_WRAP keeps the base64 on one line, with no inserted line breaks.
     */
    static String b64(String s) throws Exception { return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP); }
    static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), "UTF-8"); }
    static File write(File f, String s, long modSec) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes("UTF-8"));
        // setLastModified takes milliseconds, so the seconds argument is multiplied by 1000.
        f.setLastModified(modSec * 1000L);
        return f;
    }

    @Test public void chunkedSave() throws Exception {
        // A chunk before saveStart is refused with an error string.
        assertEquals("ERR:未初始化", b.saveChunk(b64("x")));
        assertEquals("OK", b.saveStart("图.pdf", "application/pdf"));
        b.saveChunk(b64("%PDF-")); b.saveChunk(b64("1.4 ")); b.saveChunk(b64("正文"));
        // Chunks are joined in call order, and the reported path uses "下载/" plus the file name.
        assertEquals("下载/图.pdf", b.saveEnd());
        assertEquals("%PDF-1.4 正文", read(new File(sub, "图.pdf")));
        // saveEnd closes the session, so a second saveEnd finds nothing started.
        assertEquals("ERR:未初始化", b.saveEnd());
        b.saveStart("", "application/pdf"); b.saveChunk(b64("y"));
        // An empty name is saved as "factory.pdf".
        assertEquals("下载/factory.pdf", b.saveEnd());
        assertEquals("y", read(new File(sub, "factory.pdf")));
    }

    @Test public void oneCallSave() throws Exception {
        assertEquals("下载/图.png", b.saveFile("图.png", "image/png", b64("png")));
        assertEquals("png", read(new File(sub, "图.png")));
        // A lone "A" is not valid base64, so the one-call save reports an "ERR:" string instead of
        // writing.
        assertTrue(b.saveFile("x.png", "image/png", "A").startsWith("ERR:"));
    }

    @Test public void fallbacks() throws Exception {
        // A file already in the subfolder makes the stub's insert return null, so the save moves
        // to the Download root.
        write(new File(sub, "c.pdf"), "old", 1000);
        assertEquals("下载/c.pdf", b.saveFile("c.pdf", "application/pdf", b64("root")));
        assertEquals("root", read(new File(dl, "c.pdf")));
        // 两处都占了：另存为
        assertEquals("SAF", b.saveFile("c.pdf", "application/pdf", b64("saf")));
        Intent it = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, it.getAction());
        assertEquals("c.pdf", it.getStringExtra(Intent.EXTRA_TITLE));
        File chosen = File.createTempFile("chosen", ".pdf");
        shadowOf(a).receiveResult(it, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // Running the main looper lets the work that follows the result finish before the file and
        // the last script are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("saf", read(chosen));
        // The page learns the outcome through window.kgwSaved, called only if the page defines it;
        // success passes "OK:" plus the name.
        assertEquals("window.kgwSaved && window.kgwSaved(\"OK:c.pdf\")", shadowOf(PdfTest.webView(a)).getLastEvaluatedJavascript());
        b.saveFile("c.pdf", "application/pdf", b64("saf"));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A cancelled dialog reports "CANCEL" through the same callback.
        assertEquals("window.kgwSaved && window.kgwSaved(\"CANCEL\")", shadowOf(PdfTest.webView(a)).getLastEvaluatedJavascript());
    }

    @Test public void legacyDirectWrite() throws Exception {
        // SDK_INT is forced to 28 to take the direct-write path, which reports the absolute path
        // instead of "下载/…".
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        ShadowEnvironment.setExternalStorageDirectory(dl.getParentFile().toPath());   // 同真机：Download 在存储根下
        File out = new File(sub, "d.pdf");
        assertEquals(out.getAbsolutePath(), b.saveFile("d.pdf", "application/pdf", b64("legacy")));
        assertEquals("legacy", read(out));
        // openLast opens the file just written.
        assertEquals("OK", b.openLast());
        Intent view = shadowOf(a).getNextStartedActivity();
        // 7 到 9 上 file: Uri 不能交给别的 App：经 FileProvider 给内容 Uri
        assertEquals("content", view.getData().getScheme());
        assertEquals("legacy", new String(a.getContentResolver().openInputStream(view.getData()).readAllBytes(), "UTF-8"));
        // A name climbing out of the folder with ".." is not written directly; the save goes to
        // the create-document dialog.
        assertEquals("SAF", b.saveFile("../x.pdf", "application/pdf", b64("x")));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        // Nothing was written one level up, where "../x.pdf" would have landed.
        assertFalse(new File(dl, "x.pdf").exists());
    }

    @Test public void openLast() throws Exception {
        // Before any save, openLast returns an error string and starts nothing.
        assertEquals("ERR:还没有保存过文件", b.openLast());
        b.saveFile("e.png", "image/png", b64("img"));
        assertEquals("OK", b.openLast());
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The VIEW intent carries the saved type and a Uri whose content reads back as the saved
        // bytes.
        assertEquals("img", new String(a.getContentResolver().openInputStream(view.getData()).readAllBytes(), "UTF-8"));
    }

    @Test public void listPdfs() throws Exception {
        // A base time in seconds; entries below differ by 1000 seconds so their order is clear.
        long t = 1_700_000_000L;
        // 只在媒体库里的（不在扫的目录下）
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "m.pdf");
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM");
        a.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
        // The stub's insert created an empty file; writing it gives it content and the newest
        // listed time (t + 3000), and the stub only lists files that exist.
        write(new File(dl.getParentFile(), "DCIM/m.pdf"), "m", t + 3000);
        // 媒体库有、扫目录也会扫到：只列一次
        b.saveFile("s.pdf", "application/pdf", b64("ss"));
        // Sets s.pdf's time after the save so it sorts between m.pdf and q"x.pdf.
        new File(sub, "s.pdf").setLastModified((t + 2000) * 1000L);
        // The double quote in the name checks that listPdfs escapes names in its JSON.
        write(new File(dl, "a/b/q\"x.pdf"), "qqq", t + 1000);   // 深度 2
        write(new File(dl, "a/b/c/deep.pdf"), "d", t + 4000);   // 深度 3，不扫
        write(new File(dl, "n.txt"), "n", t + 4000);
        JSONArray r = new JSONArray(b.listPdfs());
        // Three entries, newest first: m.pdf (t+3000), s.pdf (t+2000), q"x.pdf (t+1000). deep.pdf
        // and n.txt are excluded even though they are newer.
        assertEquals(3, r.length());
        assertEquals("m.pdf", r.getJSONObject(0).getString("name"));
        // An entry found only through the media store gets a content Uri.
        assertTrue(r.getJSONObject(0).getString("uri").startsWith("content://media/external/file/"));
        assertEquals("s.pdf", r.getJSONObject(1).getString("name"));
        assertEquals("q\"x.pdf", r.getJSONObject(2).getString("name"));
        // An entry found by scanning directories gets a file: Uri built from its absolute path.
        assertEquals("file://" + new File(dl, "a/b/q\"x.pdf").getAbsolutePath(), r.getJSONObject(2).getString("uri"));
        // size is the file length in bytes: "qqq" is 3.
        assertEquals(3, r.getJSONObject(2).getLong("size"));
        for (int i = 0; i < 40; i++) write(new File(dl, "p" + i + ".pdf"), "p" + i, t);
        // There are now 43 PDFs in reach (3 plus 40), yet 40 come back, so the list is capped at
        // 40.
        assertEquals(40, new JSONArray(b.listPdfs()).length());
    }
}
