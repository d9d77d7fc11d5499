/*
 * Tests of MyFirebaseMessagingService that feed handleIntent a raw receive intent, built as FCM
 * delivers it, and read back what was posted to NotificationManager. deliver builds each message
 * and clears earlier notifications, and tapUrl reads the URL that tapping a notification passes to
 * MainActivity. A local HTTP server supplies a notification picture, and the last test polls the
 * log until the token request made at launch has reported its failure.
 */
package com.teldaren.petromartindia;

import static com.teldaren.petromartindia.MainActivityTest.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * Counts deliveries so each intent gets its own google.message_id, "m1", "m2" and so on.
     */
    static int messages;

    /** Delivers a message as FCM does, with a notification part when title is given, and returns what it posted. */
    static List<Notification> deliver(String title, String body, String... extras) {
        // The gcm.n.e and gcm.notification keys added below are the ones the FCM library reads as
        // a notification part; without a title the message carries data only.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "000000000000").putExtra("google.message_id", "m" + ++messages);
        if (title != null) {
            intent.putExtra("gcm.n.e", "1").putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", body);
        }
        // Extras come as key, value pairs: ("url", X) adds url=X, and an odd count runs past the
        // array's end.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager notificationManager = service.getSystemService(NotificationManager.class);
        // Cleared first so the returned list holds only what this message posted.
        notificationManager.cancelAll();
        service.handleIntent(intent);
        return shadowOf(notificationManager).getAllNotifications();
    }

    static String tapUrl(Notification notification) {
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        return tap.getStringExtra("notificationUrl");
    }

    @Test
    public void aNotificationOpensItsUrlOrTheShop() {
        // A data-only message must post nothing, even when it has a url.
        assertTrue(deliver(null, null, "url", HOME + "offers").isEmpty());
        Notification sale = deliver("Sale", "20% off", "url", HOME + "offers").get(0);
        assertEquals("fcm_default_channel", sale.getChannelId());
        assertEquals("Sale", sale.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("20% off", sale.extras.getString(Notification.EXTRA_TEXT));
        // The mask isolates the auto-cancel bit, which must be set whatever other flags are.
        assertEquals(Notification.FLAG_AUTO_CANCEL, sale.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(R.mipmap.ic_launcher, sale.getSmallIcon().getResId());
        assertEquals(HOME + "offers", tapUrl(sale));
        // Without a url extra, the tap must open the shop home.
        assertEquals(HOME, tapUrl(deliver("News", "New stock").get(0)));
    }

    @Test
    public void aNotificationShowsItsPictureWhenItCanBeFetched() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
        // Port 0 lets the system pick a free port; the handler serves the icon only at /sale.png,
        // and any other path gets 404 with length -1, meaning no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/sale.png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            exchange.getResponseBody().write(found ? png : new byte[0]);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Notification withPicture = deliver("Sale", "See it", "gcm.notification.image", base + "/sale.png").get(0);
            // The picture must be the icon decoded from the server's reply, at a width of 48.
            assertEquals(48, ((Bitmap) withPicture.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
            // A failed fetch must still post the notification with its text, only without a
            // picture.
            Notification without = deliver("Sale", "Gone", "gcm.notification.image", base + "/gone.png").get(0);
            assertEquals("Gone", without.extras.getString(Notification.EXTRA_TEXT));
            assertNull(without.extras.getParcelable(Notification.EXTRA_PICTURE));
        } finally {
            // Runs even when an assertion fails, so the server and its port are released.
            server.stop(0);
        }
    }

    static List<ShadowLog.LogItem> failures() {
        // Only entries with tag PMI and this exact message count.
        return ShadowLog.getLogsForTag("PMI").stream().filter(log -> log.msg.equals("Fetching FCM registration token failed")).toList();
    }

    @Test
    public void aFailedTokenRequestAtStartIsLoggedAndTheAppRuns() throws Exception {
        MainActivity activity = Start.launch(new Intent(Intent.ACTION_MAIN)).get();
        // the request runs on Firebase's own threads, then reports on the main thread
        for (int i = 0; i < 100 && failures().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // get(0) throws, failing the test, if no failure was logged before the polling ended.
        assertTrue(failures().get(0).throwable instanceof IllegalArgumentException);
        assertFalse(activity.isFinishing());
    }
}
