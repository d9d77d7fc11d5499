/*
 * Robolectric tests of MainActivity, each launched through Start.launch, which registers the
 * Firebase init provider and sets up the activity. Robolectric's WebView loads nothing, so each
 * test moves the page forward itself: Start.finishPage pushes the URL the WebView was last asked
 * for into its history and reports it finished to the app's client. A launch finishes the bundled
 * loader page first and the shop page second. Link taps reach the client's
 * shouldOverrideUrlLoading directly through tap, and follow chains taps with finishes to build a
 * history.
 */
package com.teldaren.petromartindia;

import static com.teldaren.petromartindia.Start.finishPage;
import static com.teldaren.petromartindia.Start.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String HOME = "https://shop.example/";
    static final String LOADER = "file:///android_asset/loader.html";

    /**
     * Two finishes: the first completes the loader, whose finish sends the WebView to HOME, and
     * the second completes HOME.
     */
    static ActivityController<MainActivity> home() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        finishPage(controller.get().webView);
        finishPage(controller.get().webView);
        return controller;
    }

    /** A tap on a link in the page: the WebView asks the app's client whether it handles it. */
    static boolean tap(WebView webView, String url) {
        // The proxy answers every call with the parsed Uri, so the request carries only its URL,
        // which the client reads through getUrl.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // True means the app handled the URL itself; false means the WebView keeps it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    /**
     * Each link is tapped and then finished, so the links enter the history in the order given.
     */
    static void follow(WebView webView, String... links) {
        for (String link : links) {
            tap(webView, link);
            finishPage(webView);
        }
    }

    @Test
    public void startShowsTheLoaderThenTheShop() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(activity.findViewById(R.id.swipeContainer) instanceof SwipeRefreshLayout);
        // open throws IOException, failing the test, if loader.html is not packaged in the assets.
        activity.getAssets().open("loader.html").close();
        assertEquals(LOADER, finishPage(webView));
        assertEquals(HOME, finishPage(webView));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("isOpenedInApp"));
        // The last permission request must include both storage permissions, whatever else it asks
        // for.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
    }

    @Test
    public void aTappedLinkOrNotificationOpensItsPage() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "product/7")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest's filters must route a browsable shop link to MainActivity.
        assertEquals(MainActivity.class.getName(), link.resolveActivity(
                org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
        WebView webView = launch(link).get().webView;
        // This finish completes the loader, after which the WebView must be on the linked page.
        finishPage(webView);
        assertEquals(HOME + "product/7", finishPage(webView));

        // This intent has no action; only the notificationUrl extra chooses the page shown after
        // the loader.
        webView = launch(new Intent().putExtra("notificationUrl", HOME + "offers")).get().webView;
        finishPage(webView);
        assertEquals(HOME + "offers", webView.getUrl());
    }

    @Test
    public void linksOnTheSiteStayInTheAppAndOthersGoToAnotherApp() {
        MainActivity activity = home().get();
        // Robolectric's WebView changes its URL only on loadUrl, so the next check passes only if
        // the client loads a same-site URL itself and returns false.
        assertFalse(tap(activity.webView, HOME + "cart"));
        assertEquals(HOME + "cart", activity.webView.getUrl());
        // An off-site page and a tel: number must both leave as ACTION_VIEW intents carrying the
        // exact URL.
        for (String url : new String[] {"https://other.example/page", "tel:+911234567890"}) {
            assertTrue(tap(activity.webView, url));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        assertEquals(HOME + "cart", activity.webView.getUrl());
        // With this set, startActivity throws ActivityNotFoundException when nothing resolves the
        // intent, so the next tap checks that the app survives a scheme no app handles.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(tap(activity.webView, "unknown-scheme:page"));
        assertFalse(activity.isFinishing());
        assertEquals(HOME + "cart", activity.webView.getUrl());
    }

    @Test
    public void pullToRefreshReloadsAndAFinishedPageStopsTheSpinner() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // SwipeRefreshLayout has no getter for its listener, so reflection reads the private field
        // to fire a pull by hand.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipe)).onRefresh();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        activity.swipe.setRefreshing(true);
        finishPage(activity.webView);
        assertFalse(activity.swipe.isRefreshing());
        // History is not cleared when the loader finishes; it is cleared on the second finish, the
        // shop page, so back never returns to the loader.
        assertFalse(shadowOf(activity.webView).wasClearHistoryCalled());
        finishPage(activity.webView);
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());
    }

    @Test
    public void backGoesBackInTheWebViewElseCloses() {
        MainActivity activity = home().get();
        follow(activity.webView, HOME + "a", HOME + "b");
        // After home and the links a and b, the history holds only a and b, so one back reaches a
        // and the next finds nothing left and closes the activity.
        activity.onBackPressed();
        assertEquals(HOME + "a", activity.webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void losingTheConnectionShowsTheOfflinePage() throws Exception {
        MainActivity activity = home().get();
        // Robolectric starts with a connected network, so this broadcast must leave the page
        // alone.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME, activity.webView.getUrl());
        // No active network makes the next broadcast load the bundled offline page.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/offline.html", activity.webView.getUrl());
        activity.getAssets().open("offline.html").close();
    }

    @Test
    public void recreationKeepsTheHistory() {
        ActivityController<MainActivity> controller = home();
        follow(controller.get().webView, HOME + "a", HOME + "b");
        // recreate saves state, destroys the activity and builds a new one, so the restored
        // WebView must still be on b with a behind it.
        WebView webView = controller.recreate().get().webView;
        assertEquals(HOME + "b", webView.getUrl());
        webView.goBack();
        assertEquals(HOME + "a", webView.getUrl());
    }
}
