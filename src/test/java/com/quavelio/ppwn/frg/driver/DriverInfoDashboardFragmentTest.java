/*
 * Robolectric tests for the driver dashboard of DriverInfoActivity, run for a driver whose record
 * sits in the server store. The DriverTestSupport helpers log the driver in, fake the device
 * position with at, grant permissions and open the activity. openLoaded waits until the map is
 * visible, which the tests take as the sign that loading and the first position post are done.
 * pass moves the main looper's clock forward so that delayed work runs without real waiting.
 * Checks read the driver's row from the store, the map camera, toasts, and the intents and
 * services the activity started or stopped.
 */
package com.quavelio.ppwn.frg.driver;

import static com.quavelio.ppwn.act.driver.DriverTestSupport.at;
import static com.quavelio.ppwn.act.driver.DriverTestSupport.camera;
import static com.quavelio.ppwn.act.driver.DriverTestSupport.fragment;
import static com.quavelio.ppwn.act.driver.DriverTestSupport.grant;
import static com.quavelio.ppwn.act.driver.DriverTestSupport.login;
import static com.quavelio.ppwn.act.driver.DriverTestSupport.markers;
import static com.quavelio.ppwn.act.driver.DriverTestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.driver.DriverInfoActivity;
import com.quavelio.ppwn.act.ord.ordetact;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.service.LocationService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

public class DriverInfoDashboardFragmentTest extends AppTestBase {
    private DriverInfoActivity activity;

    @Before
    public void bob() {
        login("bob");
    }

    private JSONObject bobRecord() {
        // The store is re-read on each call, so the result reflects whatever the screen has posted
        // so far.
        return server.store.find("drivers", "username", "bob");
    }

    /** Opens bob's dashboard and waits until it has sent his position (the map shows it). */
    private DriverInfoActivity openLoaded() {
        activity = open();
        // Both null and visibility are checked because the map view may not be inflated yet when
        // polling begins.
        assertTrue(idleUntil(() -> activity.findViewById(R.id.map_view) != null
                && activity.findViewById(R.id.map_view).getVisibility() == View.VISIBLE));
        return activity;
    }

    private static void pass(Duration time) {
        // idleFor advances the looper's clock and runs every task that falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void dashboardShowsTheDriverAndSendsHisPosition() throws Exception {
        // The position must be faked before opening, because the dashboard sends it while loading.
        at(-6.25, 106.85);
        openLoaded();
        assertEquals("Honda Jazz (B 1234 XY)", ((TextView) activity.findViewById(R.id.driver_model)).getText().toString());
        assertEquals("Car", ((TextView) activity.findViewById(R.id.driver_type)).getText().toString());
        assertEquals("Driver", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        // Coordinates are stored as strings, so the comparison is textual.
        assertEquals("-6.25", bobRecord().optString("driver_lat"));
        assertEquals("106.85", bobRecord().optString("driver_lng"));
        // The camera target must match the same faked point that was posted.
        LatLng marker = camera(activity.findViewById(R.id.map_view));
        assertEquals(-6.25, marker.latitude, 1e-9);
        assertEquals(106.85, marker.longitude, 1e-9);
        // After loading, the preferences hold an update interval of 10.
        assertEquals(10, new PrefManager(activity).getUpdateLocationDuration());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.driver_order).getVisibility());
    }

    @Test
    public void availabilitySwitchPostsItAndStartsOrStopsTheService() throws Exception {
        at(-6.25, 106.85);
        // Granting FOREGROUND_SERVICE up front lets turning availability on start LocationService
        // without a permission prompt.
        grant(Manifest.permission.FOREGROUND_SERVICE);
        openLoaded();
        Switch order = activity.findViewById(R.id.driver_order);
        assertEquals("Not taking orders", order.getText().toString());
        // Two seconds are passed before the switch is expected to be enabled; the same pause comes
        // before the second click.
        pass(Duration.ofSeconds(2));
        assertTrue(order.isEnabled());

        order.performClick();
        assertFalse("disabled while posting", order.isEnabled());
        assertTrue(idleUntil(() -> "You are taking orders.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, bobRecord().getInt("driver_order"));
        assertEquals("Taking orders", order.getText().toString());
        // Robolectric records the startService call on the application, so it can be read here.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());

        // The shadow ActivityManager is given a running entry for the started service, so that
        // Utility.isMyServiceRunning reports it and turning off has a service to stop.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        assertTrue(Utility.isMyServiceRunning(activity, LocationService.class));
        pass(Duration.ofSeconds(2));
        order.performClick();
        assertTrue(idleUntil(() -> "You are not taking orders.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, bobRecord().getInt("driver_order"));
        assertEquals(LocationService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void markerFollowsTheStoredPositionAndRefreshSendsANewOne() throws Exception {
        at(-6.25, 106.85);
        openLoaded();
        MapView map = activity.findViewById(R.id.map_view);
        // The stored location is changed directly, then ten seconds are passed, the same number as
        // the stored interval; the camera must then show the stored point.
        new PrefManager(activity).setDriverLocation("-6.3", "106.9", System.currentTimeMillis());
        pass(Duration.ofSeconds(10));
        assertEquals(-6.3, camera(map).latitude, 1e-9);
        assertEquals(106.9, camera(map).longitude, 1e-9);

        // A new fake position is set first, so a marker at -6.4 can only come from a fresh reading
        // made by the refresh.
        at(-6.4, 107.0);
        View refresh = activity.findViewById(R.id.button_update);
        assertTrue(idleUntil(() -> refresh.getVisibility() == View.VISIBLE));
        refresh.performClick();
        assertTrue(idleUntil(() -> camera(map).latitude == -6.4));
        assertEquals("-6.4", bobRecord().getString("driver_lat"));
        // Refreshing replaces the marker rather than adding a second one.
        assertEquals(1, markers(map));
    }

    @Test
    public void soundPickerKeepsTheChosenSound() throws Exception {
        at(-6.25, 106.85);
        openLoaded();
        activity.findViewById(R.id.driver_notification).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is asked for notification sounds with the silent entry hidden.
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        assertFalse(picker.intent.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true));

        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Registers media info for the URI (a 500 ms duration with no preparation delay) so the
        // shadow media player can load the picked sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sound.toString(), new PrefManager(activity).getDriverNotificationUri());
        assertEquals("Order alert sound saved.", ShadowToast.getTextOfLatestToast());
        // The label ends up as 7, the URI's last segment.
        assertEquals("7", ((TextView) activity.findViewById(R.id.driver_notification_text)).getText().toString());
    }

    @Test
    public void helpLinkOnlyWhenTheServerGivesOne() throws Exception {
        at(-6.25, 106.85);
        openLoaded();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The help item appears only after the settings load, so its presence is awaited.
        assertTrue(idleUntil(() -> toolbar.getMenu().findItem(R.id.help) != null));
        shadowOf(activity).clickMenuItem(R.id.help);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link is the server base followed by the configured page path.
        assertEquals(server.base + "pages/driver-guide", view.getDataString());

        // An empty guide_link on the same settings row makes a freshly opened dashboard leave the
        // help item out.
        server.store.find("driver_settings", "app_view_uid", "app1").put("guide_link", "");
        DriverInfoActivity other = open();
        idleUntil(() -> other.findViewById(R.id.map_view) != null && other.findViewById(R.id.map_view).getVisibility() == View.VISIBLE);
        assertNull(((Toolbar) other.findViewById(R.id.toolbar)).getMenu().findItem(R.id.help));
    }

    @Test
    public void activeOrderOpensInDriverModeAndTheDashboardReloadsOnReturn() throws Exception {
        at(-6.25, 106.85);
        openLoaded();
        LinearLayout orders = activity.findViewById(R.id.driver_order_layout);
        // One active order yields exactly one button in the order layout.
        assertEquals(1, orders.getChildCount());
        Button button = orders.findViewById(R.id.order_button);
        assertEquals("Active order D-1001", button.getText().toString());
        button.performClick();
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ordetact.class.getName(), detail.intent.getComponent().getClassName());
        // EXTRA_DRIVER_FLAG of 1 opens the order detail in driver mode.
        assertEquals(1, detail.intent.getIntExtra(Utility.EXTRA_DRIVER_FLAG, 0));
        assertEquals("drv-o1", detail.intent.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));

        // The order's status is changed to 4 before the result arrives, and the reload that
        // follows hides the order layout.
        server.store.find("orders", "unique_id", "drv-o1").put("status", 4);
        shadowOf(activity).receiveResult(detail.intent, Activity.RESULT_OK, null);
        assertTrue(idleUntil(() -> orders.getVisibility() == View.INVISIBLE));
    }

    @Test
    public void deniedPermissionsGiveTheirMessagesAndAGrantReachesTheDashboard() throws Exception {
        // Opened before any at call, so location is unavailable; the dashboard asks for access
        // with a toast and keeps the map hidden.
        activity = open();
        assertTrue(idleUntil(() -> "Allow location access so that your position can be sent.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(View.GONE, activity.findViewById(R.id.map_view).getVisibility());

        // Available, with location but without the foreground service: asked, then started on the grant.
        bobRecord().put("driver_order", 1);
        at(-6.25, 106.85);
        openLoaded();
        assertEquals("Allow the location service so that your position keeps being sent.", ShadowToast.getTextOfLatestToast());
        // Without FOREGROUND_SERVICE granted, no service is started yet.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        // The grant is delivered directly with the request code the activity uses, and that alone
        // starts the service.
        activity.onRequestPermissionsResult(Utility.REQUEST_PERMISSION_FOREGROUND_SERVICE,
                new String[]{Manifest.permission.FOREGROUND_SERVICE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(LocationService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void anAvailableDriverIsPostedOnceAsTheSwitchIsSetOnLoad() throws Exception {
        // Because the driver starts as available, loading sets the switch on; the toast count
        // shows that this sends exactly one post.
        bobRecord().put("driver_order", 1);
        at(-6.25, 106.85);
        grant(Manifest.permission.FOREGROUND_SERVICE);
        openLoaded();
        // Three seconds let any delayed post or answer run before counting.
        pass(Duration.ofSeconds(3));
        Switch order = activity.findViewById(R.id.driver_order);
        assertTrue(order.isChecked());
        assertEquals("Taking orders", order.getText().toString());
        // one post, one answer
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("You are taking orders.", ShadowToast.getTextOfLatestToast());
    }
}
