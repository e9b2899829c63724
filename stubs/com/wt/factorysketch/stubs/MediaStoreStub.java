/*
 * 替身：系统媒体库（authority "media"）是宿主的，Robolectric 里没有。启动和测试用
 * Robolectric.setupContentProvider 登记它。只有 MainActivity 用到的：往 Downloads 插入、openFile、按 mime 查文件。
 */
package com.wt.factorysketch.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreStub extends ContentProvider {
    /** 行号 - 1 为下标：{文件, mime} */
    private final List<Object[]> rows = new ArrayList<Object[]>();

    @Override public boolean onCreate() { return true; }

    /** 存储根：Download 目录所在处 */
    private static File root() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile();
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues v) {
        File dir = new File(root(), v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        File f = new File(dir, v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            dir.mkdirs();
            if (!f.createNewFile()) return null;   // 同名已在
        } catch (IOException e) { return null; }
        rows.add(new Object[]{f, v.getAsString(MediaStore.MediaColumns.MIME_TYPE)});
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (id < 1 || id > rows.size()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open((File) rows.get((int) id - 1)[0], ParcelFileDescriptor.parseMode(mode));
    }

    /** listPdfs 的查法：mime_type=?，按修改时间降序 */
    @Override
    public synchronized Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < rows.size(); i++)
            if (((File) rows.get(i)[0]).exists() && rows.get(i)[1].equals(args[0])) ids.add(i);
        ids.sort((a, b) -> Long.compare(((File) rows.get(b)[0]).lastModified(), ((File) rows.get(a)[0]).lastModified()));
        MatrixCursor c = new MatrixCursor(proj);
        for (int i : ids) {
            File f = (File) rows.get(i)[0];
            MatrixCursor.RowBuilder r = c.newRow();
            for (String col : proj) r.add(col.equals(MediaStore.MediaColumns._ID) ? (Object) (i + 1L)
                    : col.equals(MediaStore.MediaColumns.DISPLAY_NAME) ? f.getName()
                    : col.equals(MediaStore.MediaColumns.DATE_MODIFIED) ? (Object) (f.lastModified() / 1000L)
                    : col.equals(MediaStore.MediaColumns.SIZE) ? (Object) f.length() : null);
        }
        return c;
    }

    /**
     * Always null here, unlike the platform media provider, which returns the item's MIME type.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
}
