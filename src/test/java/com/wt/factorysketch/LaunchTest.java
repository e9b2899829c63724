/*
 * Robolectric tests of how MainActivity starts from the launcher, what it exposes to its WebView
 * under the JavaScript name "AndApp", and how it handles incoming PDF intents, the page's file
 * chooser and the back key. Each test builds a fresh MainActivity with setup(), finds the WebView
 * through PdfTest.webView and reaches the bridge through the static bridge helper below, which
 * PdfTest and SaveTest also use. The bridge answers plain strings such as "OK" and "NO", so the
 * tests compare those strings directly.
 */
package com.wt.factorysketch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Fetches the object the activity registered on its WebView under "AndApp"; the cast fails if
     * that object is not a MainActivity.Bridge, and launch asserts that one is registered at all.
     */
    static MainActivity.Bridge bridge(Activity a) {
        return (MainActivity.Bridge) shadowOf(PdfTest.webView(a)).getJavascriptInterface("AndApp");
    }

    @Test public void launch() throws Exception {
        // The package is set so that resolution only looks at this app's activities; the launcher
        // entry must resolve to MainActivity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.wt.factorysketch");
        ResolveInfo ri = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(MainActivity.class.getName(), ri.activityInfo.name);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The page must come from the app's bundled assets, not from the network.
        assertEquals("file:///android_asset/sketch.html", shadowOf(PdfTest.webView(a)).getLastLoadedUrl());
        assertNotNull(bridge(a));
        // A first byte above zero shows the asset is packaged and not empty; an empty file would
        // give -1 and fail.
        try (InputStream in = a.getAssets().open("sketch.html")) { assertTrue(in.read() > 0); }
    }

    /**
     * Builds a separate activity for a single intent and returns what the bridge reports about the
     * PDF that intent handed over.
     */
    private static String pending(Intent it) {
        return bridge(Robolectric.buildActivity(MainActivity.class, it).setup().get()).renderPendingPdf();
    }

    /**
     * A PDF intent leaves exactly one pending document: the first renderPendingPdf answers "OK"
     * and the second "NO". SEND with EXTRA_STREAM counts like VIEW, an image type is refused, and
     * a new intent to the running activity sets a fresh pending PDF.
     */
    @Test public void openFromOutsideTakesOnlyPdf() {
        Uri u = Uri.parse("file:///sdcard/a.pdf");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(u, "application/pdf")).setup();
        assertEquals("OK", bridge(c.get()).renderPendingPdf());
        assertEquals("NO", bridge(c.get()).renderPendingPdf());
        assertEquals("OK", pending(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, u)));
        assertEquals("NO", pending(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.png"), "image/png")));
        // 已在运行时再被"用草图打开"
        c.newIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, u));
        assertEquals("OK", bridge(c.get()).renderPendingPdf());
    }

    @Test public void devIdAndDeviceInfo() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // When ANDROID_ID is set, devId returns it unchanged.
        assertEquals("a1b2", bridge(a).devId());
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        ShadowBuild.setManufacturer("Foo"); ShadowBuild.setModel("Bar"); ShadowBuild.setVersionRelease("15");
        // With no ANDROID_ID, devId is built from the build fields: "M" + manufacturer + "-" +
        // model, so "Foo" and "Bar" give "MFoo-Bar".
        assertEquals("MFoo-Bar", bridge(a).devId());
        // deviceInfo is release, " / ", model: "15" and "Bar" give "15 / Bar".
        assertEquals("15 / Bar", bridge(a).deviceInfo());
    }

    @Test public void toast() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge(a).toast("已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test public void pageFileChooser() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = PdfTest.webView(a);
        // A one-slot array holds the result because the lambda can only capture effectively final
        // locals.
        final Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        Uri u = Uri.parse("content://x/photo.png");
        // The chooser must claim the request by returning true and start an activity for result.
        assertTrue(shadowOf(w).getWebChromeClient().onShowFileChooser(w, cb, null));
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The started intent is a chooser wrapper; the real request, GET_CONTENT, sits in its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) r.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(u));
        // An OK result with data must reach the page's callback as a one-element array.
        assertArrayEquals(new Uri[]{u}, got[0]);
        shadowOf(w).getWebChromeClient().onShowFileChooser(w, cb, null);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // If the callback were not called on cancel, got[0] would still hold u; null proves the
        // page is told the choice was cancelled.
        assertNull(got[0]);
    }

    @Test public void backKey() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = PdfTest.webView(a);
        shadowOf(w).setCanGoBack(true);
        // With history present, back goes back in the WebView and the key counts as handled.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        shadowOf(w).setCanGoBack(false);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The count stays at 1, so without history goBack is not called; the return value of this
        // second press is not checked.
        assertEquals(1, shadowOf(w).getGoBackInvocations());
    }
}
