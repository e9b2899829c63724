/*
 * 替身：Robolectric 没有原生 PDF 渲染器，这里把 android.graphics.pdf.PdfRenderer 的影子交给 Apache PDFBox。
 * 只有 MainActivity 调用的成员。在 robolectric.properties 的 shadows= 里登记。
 */
package com.wt.factorysketch.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    private PDDocument doc;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor in) throws IOException {
        // 读整个文件；不是 PDF 时 PDFBox 抛 IOException，同真渲染器
        doc = Loader.loadPDF(new FileInputStream(in.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() { return doc.getNumberOfPages(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // There is no check that the index is within the document or that no other page is open,
        // where the platform renderer throws.
        PdfRenderer.Page p = Shadow.newInstance(PdfRenderer.Page.class,
                new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{real, index});
        ShadowPage sp = Shadow.extract(p);
        sp.doc = doc; sp.index = index;
        return p;
    }

    @Implementation
    protected void close() {
        try { doc.close(); } catch (IOException ignored) {}
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        PDDocument doc;
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer r, int index) {}

        private PDRectangle box() { return doc.getPage(index).getCropBox(); }

        /** 页面大小，单位点 */
        @Implementation
        protected int getWidth() { return (int) box().getWidth(); }

        @Implementation
        protected int getHeight() { return (int) box().getHeight(); }

        /** 不给裁剪和变换时，整页铺满位图 */
        @Implementation
        protected void render(Bitmap dest, Rect clip, Matrix transform, int mode) throws IOException {
            // Clip, transform and render mode are ignored here; the platform renderer applies
            // them.
            float scale = (float) dest.getWidth() / getWidth();
            BufferedImage img = new PDFRenderer(doc).renderImage(index, scale);
            int w = Math.min(img.getWidth(), dest.getWidth()), h = Math.min(img.getHeight(), dest.getHeight());
            dest.setPixels(img.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {}
    }
}
