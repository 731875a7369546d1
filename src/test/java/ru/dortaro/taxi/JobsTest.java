package ru.dortaro.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    ActivityController<MainActivity> controller;

    @Before public void up() throws Exception { Stand.up(); }

    @After public void down() { if (controller != null) controller.pause().stop().destroy(); }

    static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8791" + path).openConnection();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test public void start() throws Exception {
        System.out.println("time " + System.currentTimeMillis() + " " + SystemClock.elapsedRealtime() + " " + java.time.Instant.now());
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        System.out.println("focus " + controller.get().hasWindowFocus());
        assertTrue(get("/index.html").contains("Позывной"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
