/*
 * Robolectric tests build MainActivity through its full lifecycle and check the WebView it sets
 * up, the offline error page, reloading when a network comes back, the bridge from the page's file
 * chooser to the document picker, back-press handling, full-screen flags and link loading. Every
 * test reads and changes the same shadowed ConnectivityManager, and it must set the network state
 * before the activity is built so that onCreate sees it. The helpers find the WebView and read the
 * last URL it was asked to load from its shadow.
 */
package com.torvalia.kingchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Setting a null active network here marks the device as offline; a connected NetworkInfo
     * marks it as online.
     */
    private final ShadowConnectivityManager network = shadowOf(
            RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));

    private static MainActivity start() {
        // setup() runs create, start, post-create, resume and visible, so anything the activity
        // does on launch has already happened when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static String url(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void startOnlineLoadsThePageWithTheStartTimestamp() {
        // The timestamp in the URL must lie between these two clock readings; for example, with
        // before=1000 and after=1005, a URL ending in "?t=1003" passes and one ending in "?t=999"
        // fails.
        long before = System.currentTimeMillis();
        MainActivity activity = start();
        long after = System.currentTimeMillis();

        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        assertTrue(webView(activity).getSettings().getDomStorageEnabled());
        String prefix = BuildConfig.PAGE_URL + "?t=";
        assertTrue(url(activity), url(activity).startsWith(prefix));
        long timestamp = Long.parseLong(url(activity).substring(prefix.length()));
        assertTrue(before <= timestamp && timestamp <= after);
    }

    @Test
    public void startOfflineShowsTheShippedErrorPage() throws Exception {
        network.setActiveNetworkInfo(null);
        MainActivity activity = start();

        assertEquals("Network Connect Fail", ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/net_error.html", url(activity));
        // read() returns -1 only at the end of the stream, so any other value proves the shipped
        // asset exists and is not empty.
        assertNotEquals(-1, activity.getAssets().open("net_error.html").read());
    }

    @Test
    public void networkBackReplacesTheErrorPageAndDestroyUnregisters() {
        network.setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Exactly one callback is registered during setup, so forEach below calls just that one.
        assertEquals(1, network.getNetworkCallbacks().size());

        // The first onAvailable arrives while the error page is shown and must bring the real page
        // back; idling the main looper runs any work the callback posted to the main thread before
        // the URL is read.
        network.getNetworkCallbacks().forEach(c -> c.onAvailable(ShadowNetwork.newInstance(1)));
        ShadowLooper.idleMainLooper();
        assertTrue(url(controller.get()).startsWith(BuildConfig.PAGE_URL + "?t="));
        webView(controller.get()).loadUrl("about:blank");
        // A second network arriving after the page has moved on to about:blank must not load
        // anything, so the last URL stays about:blank.
        network.getNetworkCallbacks().forEach(c -> c.onAvailable(ShadowNetwork.newInstance(2)));
        ShadowLooper.idleMainLooper();
        assertEquals("about:blank", url(controller.get()));

        controller.destroy();
        assertTrue(network.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void isNetworkAvailableNeedsAConnectedActiveNetwork() {
        MainActivity activity = start();
        // isAvailable is true in both cases, so only the connection state decides: DISCONNECTED
        // must give false and CONNECTED true.
        for (NetworkInfo.State state : new NetworkInfo.State[]{NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED}) {
            network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    null, ConnectivityManager.TYPE_WIFI, 0, true, state));
            assertEquals(state == NetworkInfo.State.CONNECTED, activity.isNetworkAvailable(activity));
        }
    }

    /** Asks for a file of the given types as the page does, and returns what the page is answered. */
    private static List<Uri[]> askForFile(MainActivity activity, String... types) {
        List<Uri[]> answers = new ArrayList<>();
        // Each onReceiveValue call adds its array to answers, so the list records every answer and
        // how many times the page was answered.
        ValueCallback<Uri[]> callback = answers::add;
        // The chooser must return true, which claims the request and means a single answer will
        // come later.
        assertTrue(shadowOf(webView(activity)).getWebChromeClient().onShowFileChooser(webView(activity), callback,
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return types; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return null; }
                }));
        return answers;
    }

    @Test
    public void fileUploadHandsThePickToThePageAndNullForAReplacedOrCancelledRequest() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        List<Uri[]> replaced = askForFile(activity, "image/*");
        List<Uri[]> cancelled = askForFile(activity, "text/plain");
        // A second request arriving while the first is still open answers the first with one null
        // straight away.
        assertArrayEquals(new Uri[][]{null}, replaced.toArray());
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelling the picker also answers with a single null.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[][]{null}, cancelled.toArray());

        List<Uri[]> chosen = askForFile(activity, "image/*", "", ".pdf");
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[]{"image/*", "*/*", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri document = Uri.parse("content://documents/photo.png");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new Uri[][]{{document}}, chosen.toArray());
        // The earlier cancelled request still holds one answer, so a later pick never answers an
        // old callback.
        assertEquals(1, cancelled.size());

        askForFile(activity, "image/*");
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // The activity is recreated while a pick is pending and the result goes to the new
        // activity's registry; the test passes as long as this dispatch throws nothing.
        controller.recreate().get().getActivityResultRegistry().dispatchResult(request, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void backPressIsConsumed() {
        MainActivity activity = start();
        // Even with history available, back press must neither finish the activity nor navigate
        // the WebView back.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();

        assertFalse(activity.isFinishing());
        assertEquals(0, shadowOf(webView(activity)).getGoBackInvocations());
    }

    @Test
    public void fullScreenHidesTheBarsAndComesBackWhenTheStatusBarShows() {
        MainActivity activity = start();
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        // None of the status or navigation bar bits are among the requested visible types, so both
        // bars start out hidden.
        assertEquals(0, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);

        View decor = activity.getWindow().getDecorView();
        // While the fullscreen flag is still reported, the activity leaves the flags alone, so
        // they stay at 0.
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(0, decor.getSystemUiVisibility());
        // Once the status bar shows (flags 0), the activity sets all six immersive flags again.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                decor.getSystemUiVisibility());
    }

    @Test
    public void linksOpenInsideTheWebView() {
        WebView webView = webView(start());
        // Returning false lets the WebView load the link itself instead of handing it to another
        // app; the call also completes without error when given a null request.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, (WebResourceRequest) null));
    }
}
