package com.teldaren.petromartindia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part of launching the app, as Android does, with Robolectric as the host.
 * Run it with: mvn test -Dtest=Start [-Dlink=URL | -DnotificationUrl=URL]
 * Its name keeps it out of the normal test run; the tests use its launch and finishPage.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class Start {

    /** Creates the Firebase init provider as Android does when the process starts, then launches MainActivity. */
    static ActivityController<MainActivity> launch(Intent intent) {
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.teldaren.petromartindia.firebaseinitprovider");
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
    }

    /** The WebView's part: the page that it was asked for enters its history and finishes loading. */
    static String finishPage(WebView webView) {
        String url = webView.getUrl();
        shadowOf(webView).pushEntryToHistory(url);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return url;
    }

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("link") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link"))).addCategory(Intent.CATEGORY_BROWSABLE);
        } else if (System.getProperty("notificationUrl") != null) {
            intent.putExtra("notificationUrl", System.getProperty("notificationUrl"));
        }
        WebView webView = launch(intent).get().findViewById(R.id.webview);
        String shown;
        do {
            shown = finishPage(webView);
        } while (!shown.equals(webView.getUrl()));
        System.out.println("The WebView shows " + shown);
    }
}
