package com.galnera.ride;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start here, with Robolectric as its host: the README's start command runs it, its
 * test command does not. It goes online on MainActivity as a driver would, plays the system's part
 * for RequestWatchService and prints each notification as it is posted. -Dapi, -Dtoken and
 * -Dpolls (the polls after the first) set the run. The tests share its host steps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private final Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test
    public void run() throws InterruptedException {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<RequestWatchService> service = goOnline(screen,
            System.getProperty("api", "http://127.0.0.1:8080"), System.getProperty("token", "secret"));
        // The driver puts the phone away.
        screen.pause();
        print(service.get());
        boolean stopped = stopped(service.get());
        for (int left = Integer.getInteger("polls", 8); left > 0 && !stopped; left--) {
            Thread.sleep(15_000);
            nextPoll();
            print(service.get());
            stopped = stopped(service.get());
        }
        if (stopped) System.out.println("The service stopped itself: token rejected or missing");
        screen.get().findViewById(R.id.online).performClick();
        service.destroy();
        System.out.println("Offline: the service has stopped");
    }

    /** Types the API base and token, turns Online on and starts the service from the intent sent. */
    static ServiceController<RequestWatchService> goOnline(ActivityController<MainActivity> screen,
            String api, String token) {
        MainActivity a = screen.get();
        ((EditText) a.findViewById(R.id.api_base)).setText(api);
        ((EditText) a.findViewById(R.id.token)).setText(token);
        a.findViewById(R.id.online).performClick();
        ServiceController<RequestWatchService> service = Robolectric.buildService(
            RequestWatchService.class, shadowOf(a.getApplication()).getNextStartedService());
        service.create().startCommand(0, 1);
        idleWatch();
        return service;
    }

    /** Lets one poll interval pass on the app's clock and waits for that poll to finish. */
    static void nextPoll() {
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        idleWatch();
    }

    private static void idleWatch() {
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l.getThread().getName().equals("metsaku-watch")) shadowOf(l).idle();
        }
    }

    private static boolean stopped(RequestWatchService s) {
        return shadowOf(s).isStoppedBySelf() || shadowOf(s.getApplication()).getNextStoppedService() != null;
    }

    private void print(Context ctx) {
        for (Notification n : shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (printed.add(n)) {
                System.out.println(n.extras.getString("android.title") + ": " + n.extras.getString("android.text"));
            }
        }
    }
}
