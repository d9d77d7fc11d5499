/*
 * Shows the shop site in a WebView inside a pull-to-refresh container, picking the start page from
 * the launch intent's data URI, else its "notificationUrl" extra (set by the messaging service's
 * notifications), else appUrl. loadWeb first shows a bundled loader page; when that finishes, the
 * page client loads the chosen URL and then clears history, so Back does not return to the loader.
 * Links with another scheme or host leave the WebView through an ACTION_VIEW intent. A
 * connectivity receiver, live from onCreate until onDestroy, swaps in a bundled offline page when
 * no network is active. webView and swipe are set only in loadWeb, which onCreate calls before the
 * receiver, the saved-state callbacks or back handling use them.
 */
package com.teldaren.petromartindia;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends AppCompatActivity {
    /**
     * onCreate sets this to whether the launch intent carried a data URI.
     */
    public boolean hasDeeplink = true;
    private final String TAG = "PMI";
    Context main;
    SwipeRefreshLayout swipe;
    WebView webView;
    private final String appUrl = "https://shop.example/";
    private final String loaderUrl = "file:///android_asset/loader.html";
    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            checkConnection();
        }
        /**
         * A null NetworkInfo means there is no default network. Only the offline case acts; coming
         * back online does not reload the site.
         */
        public void checkConnection() {
            ConnectivityManager conManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                Log.d(TAG,"Device is offline!");
                webView.loadUrl("file:///android_asset/offline.html");
            }
        }
    }
    public class WebViewInterface{
        private MainActivity activity;
        public WebViewInterface(MainActivity activity){
            this.activity = activity;
        }
        @JavascriptInterface
        public void setOpenedInApp(boolean value){
        }
    }
    private String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE
    };
    /**
     * Returns false at the first permission not granted; otherwise true, including for a null
     * context, a null array or an empty array.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Requests only the missing case; onCreate passes request code 111.
     */
    public void checkPermission(String[] permissions, int requestCode) {
        boolean isGranted = MainActivity.hasPermissions(this, permissions);
        if (!isGranted) {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }
    /**
     * Loads loaderUrl, not url; the client switches to url once the loader finishes. Each call
     * looks up swipe and webView again and installs a new client.
     */
    public void loadWeb(String url){
        WebViewInterface webViewInterface = new WebViewInterface(this);
        swipe = findViewById(R.id.swipeContainer);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        webView = findViewById(R.id.webview);
        // Kept final so the anonymous client can still read it after loadWeb returns.
        final String startUrl = url;
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String requestedUrl = request.getUrl().toString();
                Uri requestedUri = request.getUrl();
                // The scheme is tested first, so a mailto: link or an http link to the site's own
                // host counts as outside, because appUrl is https; only same-scheme, same-host
                // links stay in the WebView.
                Uri appUri = Uri.parse(appUrl);
                // Links outside the site are handed to another app
                if(!appUri.getScheme().equalsIgnoreCase(requestedUri.getScheme())
                        || !appUri.getHost().equalsIgnoreCase(requestedUri.getHost())){
                    final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(requestedUrl));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "No app opens " + requestedUrl, e);
                    }
                    // Returning true stops the WebView from loading the external link itself.
                    return true;
                }
                view.loadUrl(requestedUrl);
                return super.shouldOverrideUrlLoading(view, request);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url){
                // Stops the refresh spinner after any page load, including a pull-to-refresh
                // reload.
                swipe.setRefreshing(false);
                if(url.equals(loaderUrl)){
                    view.loadUrl(startUrl);
                }
                // The history would otherwise still hold the loader page. Clearing is posted so it
                // runs after this callback returns.
                if(url.equals(appUrl) || url.equals(startUrl)){
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.clearHistory();
                        }
                    });
                }
                super.onPageFinished(view, url);
            }
        });
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Page script finds the interface object under this name.
        webView.addJavascriptInterface(webViewInterface,"isOpenedInApp");
        webView.loadUrl(loaderUrl);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        );
        // Asks for the missing permissions from PERMISSIONS with request code 111.
        checkPermission(PERMISSIONS,111);
        Intent intent = getIntent();
        // A deep link wins over a notification extra; notification launches carry no data URI, so
        // they reach the second branch.
        hasDeeplink = intent != null && intent.getData() != null;
        if(hasDeeplink){
            String deeplinkUrl = intent.getData().toString();
            loadWeb(deeplinkUrl);
            Log.d(TAG, "Opening from manifest "+deeplinkUrl);
        } else if(getIntent().hasExtra("notificationUrl")) {
            String notificationUrl = getIntent().getStringExtra("notificationUrl");
            loadWeb(notificationUrl);
            Log.d(TAG, "Opening from notification "+notificationUrl);
        } else {
            Log.d(TAG, "Opening normal "+appUrl);
            loadWeb(appUrl);
        }
        main = this;
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }
                });
        // Connectivity broadcasts then run checkConnection on each change.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, filter);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkChangeReceiver);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back/forward state with the activity, so a recreated activity can
        // restore it in onRestoreInstanceState.
        webView.saveState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }
    @Override
    public void onBackPressed() {
        // Back walks the WebView history first. Since history is cleared at the start page, Back
        // there falls through and closes the activity.
        if(webView.canGoBack()){
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
