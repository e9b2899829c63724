/*
 * Starts MainActivity the way a real launch would and prints what happens, for use outside the
 * assertion tests. With the pdf property it sends a VIEW intent for that file; without it, the
 * launcher intent. It then makes the call the web page makes on load, waits for the render, and
 * writes the first page's JPEG to target/page.jpg.
 */
package com.wt.factorysketch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import com.wt.factorysketch.stubs.MediaStoreStub;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 启动：mvn -B -q test -Dtest=SketchStart [-Dpdf=FILE]，做桌面图标或"用…打开"那一步 */
@RunWith(RobolectricTestRunner.class)
public class SketchStart {
    @Test public void start() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        String pdf = System.getProperty("pdf");
        // An empty property counts as absent; a relative path is resolved against the working
        // directory.
        Intent it = pdf != null && pdf.length() > 0
                ? new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(pdf).getAbsoluteFile()), "application/pdf")
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, it).setup().get();
        WebView w = PdfTest.webView(a);
        System.out.println("页面：" + shadowOf(w).getLastLoadedUrl());
        MainActivity.Bridge b = LaunchTest.bridge(a);
        System.out.println("桥：AndApp " + (b != null ? "在" : "不在"));
        // 网页载入时做的
        String r = b.renderPendingPdf();
        System.out.println("renderPendingPdf：" + r);
        // Without a pending PDF, "NO" for a plain launch, there is nothing to render and the run
        // stops here.
        if (!"OK".equals(r)) return;
        String js = PdfTest.awaitRender(w, null);
        if (js == null) { System.out.println("toast：" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); return; }
        Files.write(new File("target/page.jpg").toPath(), PdfTest.jpeg(js));
        // The page count is the text between the last comma and the closing parenthesis: "…',3)"
        // prints 3.
        System.out.println("页数：" + js.substring(js.lastIndexOf(',') + 1, js.length() - 1) + "，首页写到 target/page.jpg");
    }
}
