/*
 * Drives LocationService under Robolectric with the driver logged in and a five-second period. It
 * checks that each fix reaches both the server store's drivers row and PrefManager, that the
 * service shows its foreground notification, and that nothing more is stored after destroy.
 */
package com.quavelio.ppwn.service;

import static com.quavelio.ppwn.act.driver.DriverTestSupport.at;
import static com.quavelio.ppwn.act.driver.DriverTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.hlp.PrefManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

public class LocationServiceTest extends AppTestBase {

    @Test
    public void keepsAndSendsThePositionEveryPeriodUntilStopped() {
        login("bob");
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        // Period in seconds: the later idles of 4 s and then 1 s sit on either side of it.
        prefs.setUpdateLocationDuration(5);
        JSONObject bob = server.store.find("drivers", "username", "bob");
        at(-6.5, 106.6);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        // The first fix is sent at start; poll until the server's row shows it before checking the
        // stored values.
        assertTrue(idleUntil(() -> "-6.5".equals(bob.optString("driver_lat"))));
        assertEquals("-6.5", prefs.getDriverLat());
        assertEquals("106.6", prefs.getDriverLng());
        assertTrue(prefs.getDriverLocationUpdateTime() > 0);
        assertEquals("Sending your position", shadowOf(service.get()).getLastForegroundNotification().extras.getString(android.app.Notification.EXTRA_TITLE));

        at(-6.6, 106.7);
        // Four seconds after the first fix the new position must not be stored yet; the fifth
        // second brings the next update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("-6.5", prefs.getDriverLat());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("-6.6", prefs.getDriverLat());
        assertTrue(idleUntil(() -> "-6.6".equals(bob.optString("driver_lat"))));

        // After destroy, ten idle seconds (two periods) must leave the last stored position
        // unchanged.
        service.destroy();
        at(-6.7, 106.8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("-6.6", prefs.getDriverLat());
    }
}
