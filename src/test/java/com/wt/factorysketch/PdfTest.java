/*
 * Renders real PDF files through MainActivity's bridge and checks the JPEG that the app passes
 * back to the page as a script. makePdf writes test PDFs with PDFBox, one solid colour per page.
 * awaitRender pumps the main looper until a new "__onPdfData" script or a toast appears. jpeg,
 * image and assertColor cut the base64 JPEG out of that script, check the page count it reports
 * and test the colour at the image centre. Every render is awaited before anything is checked,
 * because the result is only handed to the WebView after the main looper runs.
 */
package com.wt.factorysketch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {
    /**
     * Page i is filled with COLORS[i], so makePdf supports at most three pages.
     */
    static final Color[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    /** 每页一种颜色铺满 */
    static File makePdf(float w, float h, int pages) throws Exception {
        // Creates a new temporary file on every call; the w and h sizes are PDF points.
        File f = File.createTempFile("page", ".pdf");
        try (PDDocument d = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage p = new PDPage(new PDRectangle(w, h));
                d.addPage(p);
                try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
                    // A rectangle covering the whole page filled with the page's colour, so any
                    // pixel of the render shows which page was drawn.
                    cs.setNonStrokingColor(COLORS[i]); cs.addRect(0, 0, w, h); cs.fill();
                }
            }
            d.save(f);
        }
        return f;
    }

    /** 等渲染线程把结果交回 UI 线程：返回 __onPdfData 的脚本或 null（出了 toast） */
    static String awaitRender(WebView w, String before) throws Exception {
        // At most 300 rounds with 50 ms sleeps, roughly 15 seconds plus looper time, before the
        // test fails.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(w).getLastEvaluatedJavascript();
            // Passing the previous script as before skips it, so a caller waits for the next
            // render; null accepts the first matching script. Scripts without "__onPdfData" are
            // ignored.
            if (js != null && !js.equals(before) && js.contains("__onPdfData")) return js;
            // Any toast ends the wait with null unless a matching script is already present; a
            // toast from earlier in the same test still counts.
            if (ShadowToast.getTextOfLatestToast() != null) return null;
            Thread.sleep(50);
        }
        // fail throws, so the return only satisfies the compiler.
        fail("渲染超时"); return null;
    }

    /** 脚本里的 JPEG 字节 */
    static byte[] jpeg(String js) {
        // Takes the text between "base64," (7 characters long) and the last single quote; a script
        // ending "…base64,<data>',3)" yields <data>.
        return Base64.decode(js.substring(js.indexOf("base64,") + 7, js.lastIndexOf("'")), Base64.DEFAULT);
    }

    /** 解出脚本里的 JPEG；检查页数 */
    static BufferedImage image(String js, int pages) throws Exception {
        // The script must end with the page count as its last argument: for 3 pages it ends with
        // "',3)". The script is used as the failure message.
        assertTrue(js, js.endsWith("'," + pages + ")"));
        return ImageIO.read(new ByteArrayInputStream(jpeg(js)));
    }

    static void assertColor(Color c, BufferedImage img) {
        Color p = new Color(img.getRGB(img.getWidth() / 2, img.getHeight() / 2));
        // Each channel may differ by less than 40 from the expected colour, which leaves room for
        // JPEG loss.
        assertTrue(p.toString(), Math.abs(p.getRed() - c.getRed()) < 40 && Math.abs(p.getGreen() - c.getGreen()) < 40 && Math.abs(p.getBlue() - c.getBlue()) < 40);
    }

    static WebView webView(Activity a) {
        // Assumes the WebView is the first child of the activity's content view.
        return (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void openFromOutside() throws Exception {
        File f = makePdf(612, 792, 3);
        Intent it = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "application/pdf");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, it).setup().get();
        assertEquals("OK", LaunchTest.bridge(a).renderPendingPdf());
        BufferedImage img = image(awaitRender(webView(a), null), 3);
        // A 612-point page is rendered 2400 pixels wide.
        assertEquals(2400, img.getWidth());
        // Height keeps the aspect ratio: 792 × 2400 / 612 ≈ 3105.9, truncated to 3105.
        assertEquals(3105, img.getHeight());
        assertColor(Color.RED, img);
    }

    @Test public void pickRendersChosenFile() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // pickPdf starts a chooser whose inner request is GET_CONTENT limited to application/pdf.
        assertEquals("OK", LaunchTest.bridge(a).pickPdf());
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("application/pdf", get.getType());
        // 取消：什么也不渲染，之后翻页也没有文档可翻
        shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        LaunchTest.bridge(a).renderPdfPage(0);
        // Rendering is awaited by sleeping and then running the main looper, so a result would
        // have arrived; none may, since no document was opened.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView(a)).getLastEvaluatedJavascript());
        LaunchTest.bridge(a).pickPdf();
        chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(makePdf(612, 792, 2))));
        // After a real choice, the chosen file's first page (red) is rendered, and the script
        // reports its 2 pages.
        assertColor(Color.RED, image(awaitRender(webView(a), null), 2));
    }

    @Test public void openByUriString() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("OK", LaunchTest.bridge(a).openPdfUri(Uri.fromFile(makePdf(612, 792, 1)).toString()));
        assertColor(Color.RED, image(awaitRender(webView(a), null), 1));
        File txt = File.createTempFile("note", ".pdf");
        java.nio.file.Files.write(txt.toPath(), "不是 PDF".getBytes("UTF-8"));
        // An unreadable file is still accepted at once with "OK"; the failure only shows later as
        // a toast.
        assertEquals("OK", LaunchTest.bridge(a).openPdfUri(Uri.fromFile(txt).toString()));
        // The earlier successful script is passed as before, so only a new script counts; null
        // means the wait ended on the toast.
        assertNull(awaitRender(webView(a), shadowOf(webView(a)).getLastEvaluatedJavascript()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("PDF 读不了："));
    }

    @Test public void pagesAndScale() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = webView(a);
        MainActivity.Bridge b = LaunchTest.bridge(a);
        b.openPdfUri(Uri.fromFile(makePdf(612, 792, 3)).toString());
        String js = awaitRender(w, null);
        // Pages are numbered from zero: 2 is the third page, painted blue.
        b.renderPdfPage(2);
        js = awaitRender(w, js);
        assertColor(Color.BLUE, image(js, 3));
        b.renderPdfPage(7);   // 超出页数回到首页
        js = awaitRender(w, js);
        assertColor(Color.RED, image(js, 3));
        // 宽页不缩小
        b.openPdfUri(Uri.fromFile(makePdf(3000, 300, 1)).toString());
        // A 612-point page grew to 2400 pixels, but a 3000-point page keeps its 3000-pixel width.
        assertEquals(3000, image(awaitRender(w, js), 1).getWidth());
    }
}
