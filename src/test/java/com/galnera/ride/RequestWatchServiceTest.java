package com.galnera.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The service's jobs as the app runs them, its polls answered by a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RequestWatchServiceTest {

    private HttpServer server;
    private volatile int status = 200;
    private volatile String requests = "[]";
    private ActivityController<MainActivity> screen;
    private final List<ServiceController<RequestWatchService>> started = new ArrayList<>();

    @Before
    public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/driver/requests", ex -> {
            byte[] body = requests.getBytes(StandardCharsets.UTF_8);
            boolean known = "Bearer secret".equals(ex.getRequestHeaders().getFirst("Authorization"));
            ex.sendResponseHeaders(known ? status : 401, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void end() {
        started.forEach(ServiceController::destroy);
        server.stop(0);
        RequestWatchService.appVisible = false;
    }

    private RequestWatchService online(boolean appInFront) {
        ServiceController<RequestWatchService> service =
            AppHost.goOnline(screen, "http://127.0.0.1:" + server.getAddress().getPort(), "secret");
        started.add(service);
        if (!appInFront) screen.pause();
        return service.get();
    }

    /** Answers the next poll with body; gives the alert it rang as "title / text", or null. */
    private String poll(String body) {
        requests = body;
        nm().cancel(42);
        AppHost.nextPoll();
        Notification n = shadowOf(nm()).getNotification(42);
        return n == null ? null : n.extras.getString("android.title") + " / " + n.extras.getString("android.text");
    }

    private static NotificationManager nm() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(RequestWatchService.PREFS, Context.MODE_PRIVATE);
    }

    @Test
    public void goingOnlineRingsOnlyForRequestsThatAppearLater() {
        requests = "[{\"id\": 1, \"pickup_label\": \"Old Town\"}]";
        RequestWatchService service = online(false);
        assertEquals("Online, waiting for requests",
            shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        assertNull(shadowOf(nm()).getNotification(42));
        assertEquals("New ride request / Pickup: Main St",
            poll("[{\"id\": 1}, {\"id\": 2, \"type\": \"ride\", \"pickup_label\": \"Main St\"}]"));
    }

    @Test
    public void noAlertWhileTheAppIsInFront() {
        online(true);
        assertNull(poll("[{\"id\": 2, \"pickup_label\": \"Main St\"}]"));
    }

    @Test
    public void notificationsOpenTheApp() {
        online(false);
        poll("[{\"id\": 2}]");
        for (int id : new int[]{41, 42}) {
            assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(nm()).getNotification(id).contentIntent)
                .getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void rejectedTokenEndsWatching() {
        for (int code : new int[]{401, 403}) {
            status = code;
            screen = Robolectric.buildActivity(MainActivity.class).setup();
            online(false);
            assertNull(prefs().getString("token", null));
            assertEquals(RequestWatchService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
        }
    }

    @Test
    public void alertWords() {
        online(false);
        assertEquals("3 new requests / Pickup: Dock 4",
            poll("[{\"id\": 1, \"pickup_label\": \"Dock 4\"}, {\"id\": 2}, {\"id\": 3}]"));
        assertEquals("New delivery request / Open the app to accept it",
            poll("[{\"id\": 4, \"type\": \"delivery\", \"pickup_label\": \"\"}]"));
        assertEquals("New ride request / Open the app to accept it", poll("[{\"id\": 5, \"pickup_label\": null}]"));
    }

    @Test
    public void answerShapes() {
        status = 500;
        online(false);
        status = 200;
        // A failed first poll learns nothing: the next answer is still only learnt.
        assertNull(poll("{\"data\": [{\"id\": 1}]}"));
        assertEquals("New ride request / Open the app to accept it", poll("{\"data\": [{\"id\": 1}, {\"id\": 2}]}"));
        status = 500;
        assertNull(poll("[]"));
        status = 200;
        assertNull(poll("[{\"id\": 1}, {\"id\": 2}]"));
        // An id that drops out and comes back is new again.
        assertNull(poll("[{\"id\": 1}]"));
        assertEquals("New ride request / Open the app to accept it", poll("[{\"id\": 1}, {\"id\": 2}]"));
    }

    @Test
    public void startWhileOfflineOrWithoutTokenStops() {
        for (boolean on : new boolean[]{false, true}) {
            prefs().edit().putBoolean("on", on).putString("token", on ? "" : "secret").putString("api", "x").commit();
            RequestWatchService s = Robolectric.buildService(RequestWatchService.class).create().get();
            assertEquals(Service.START_NOT_STICKY, s.onStartCommand(null, 0, 1));
            assertTrue(shadowOf(s).isStoppedBySelf());
            assertNull(shadowOf(s).getLastForegroundNotification());
        }
    }
}
