/*
 * Shows one full-screen WebView that opens the configured page, or a bundled error page when no
 * network is connected at launch. A default-network callback registered in onCreate swaps the
 * error page for the real page once a network becomes available, and onDestroy unregisters it. Web
 * file inputs are answered through the system document picker: the chrome client stores the
 * WebView's callback in a field, and the result launcher answers it and clears it. Status and
 * navigation bars are hidden at startup and hidden again whenever the system shows them.
 */
package com.torvalia.kingchi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;

public class MainActivity extends AppCompatActivity {
    private static final String PAGE_URL = BuildConfig.PAGE_URL;
    /**
     * onAvailable compares the WebView's current URL with this exact string, so it must match what
     * loadUrl is given.
     */
    private static final String ERROR_PAGE = "file:///android_asset/net_error.html";
    /**
     * Holds the one pending file-chooser request; it is set by onShowFileChooser and nulled once
     * answered.
     */
    private ValueCallback<Uri[]> pathCallback;
    private ConnectivityManager.NetworkCallback networkCallback;
    private ActivityResultLauncher<String[]> explorer;
    /**
     * Enabled with an empty body, so it consumes every back press: back neither steps through
     * WebView history nor closes the activity.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {

        }
    };
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The callback can fire before webview is assigned below, but it only posts to the UI
        // thread, which runs after onCreate returns. If a default network already exists,
        // onAvailable fires right after registration, but leaves a page other than net_error.html.
        initNetworkListener();
        webview = findViewById(R.id.webview);
        final WebSettings s = webview.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // File URLs may load, but the next two settings stop scripts in file pages from reading
        // other file URLs or other origins.
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        // Remote inspection of page contents is on only when the build's DEBUG flag is true.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        // Hides the bars before any content loads.
        onWindowFocusChanged(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                return false;
            }
        });

        explorer = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                (Uri uri) -> {
                    // A recreated activity has no pending request to answer.
                    if (pathCallback == null) return;
                    // A null uri means the picker was cancelled, which WebView takes as no file
                    // chosen.
                    if (uri == null) pathCallback.onReceiveValue(null);
                    else pathCallback.onReceiveValue(new Uri[]{uri});
                    pathCallback = null;
                });
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
                // A request still pending is cancelled with null before it is replaced, so every
                // callback gets exactly one answer.
                if (pathCallback != null) pathCallback.onReceiveValue(null);
                pathCallback = filePathCallback;
                String[] mime = fileChooserParams.getAcceptTypes();
                // An empty type or unknown extension means any file; a known extension, its type.
                for (int i = 0; i < mime.length; i++) {
                    String type = mime[i].startsWith(".") ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(mime[i].substring(1)) : mime[i];
                    mime[i] = type == null || type.isEmpty() ? "*/*" : type;
                }
                // On API 24 and below, the computed filter is dropped and any file may be picked.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                    mime = new String[]{"*/*"};
                }
                // The result arrives in the launcher lambda above; returning true tells WebView
                // that callback will be invoked.
                explorer.launch(mime);
                return true;
            }
        });

        getOnBackPressedDispatcher().addCallback(this, backCallback);

        onWindowFocusChanged(true);

        //判断是否有网络
        if (!isNetworkAvailable(this)) {
            // The app starts on the error page; a later onAvailable replaces it with the real
            // page.
            Toast.makeText(this, "Network Connect Fail", Toast.LENGTH_LONG).show();
            webview.loadUrl(ERROR_PAGE);
        } else {
            loadPage();
        }
        // 监听系统UI可见性变化
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            // Runs whenever the fullscreen flag is cleared, for example when the user swipes the
            // status bar in, and restores immersive flags.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                // 如果状态栏被显示，则重新设置全屏模式
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                );
            }
        });
    }

    private void initNetworkListener() {
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback is kept in a field so onDestroy can unregister the same instance.
        conMan.registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                // Only the net_error.html page is replaced once a connection returns.
                runOnUiThread(() -> {
                    // Network callbacks arrive off the UI thread, and WebView may only be used on
                    // it.
                    if (ERROR_PAGE.equals(webview.getUrl())) loadPage();
                });
            }

            @Override
            public void onLost(@NonNull Network network) {
                // Losing the network leaves the current page as it is.
                super.onLost(network);
            }
        });
    }

    private void loadPage() {
        // Appends the current millisecond count, so each load requests a distinct URL and a copy
        // cached by URL is not reused.
        webview.loadUrl(PAGE_URL + "?t=" + System.currentTimeMillis());
    }

    /**
     * 网络状态检测
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            // Returns false when the service is missing, there is no active network, or it is not
            // connected.
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();
            if (networkinfo != null && networkinfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // hasFocus is ignored, so the bars are hidden whether focus is gained or lost.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller == null) {
                // Fails fast if this window has no insets controller.
                throw new AssertionError();
            }
            controller.hide(WindowInsetsCompat.Type.statusBars());
            controller.hide(WindowInsetsCompat.Type.navigationBars());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    protected void onDestroy() {
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without this, the system would keep calling into a destroyed activity and its WebView.
        conMan.unregisterNetworkCallback(networkCallback);
        super.onDestroy();
    }
}
