package com.quavelio.ppwn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stubserver.AppServer;

/**
 * Runs a test against the server stand-in, started once for the JVM before any app class reads its
 * address, and with its seed data restored before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final AppServer server = AppServer.start();

    @Before
    public void resetServer() {
        server.store.reset();
    }

    @After
    public void clearFirebase() {
        // AppController initialises the default FirebaseApp for every test's application.
        FirebaseApp.clearInstancesForTest();
    }

    /** The records of the stand-in's table that belong to the user (the same objects, live). */
    protected static JSONArray rowsOf(String table, String username) {
        JSONArray all = server.store.table(table), rows = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (username.equals(all.optJSONObject(i).optString("username"))) rows.put(all.opt(i));
        }
        return rows;
    }

    /** Runs the main looper until cond holds or 10 s pass; returns cond. */
    protected static boolean idleUntil(BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return cond.getAsBoolean();
    }
}
