/*
 * Prepares what the driver screens read when they start, namely a stored token pair, location
 * permissions and a last known GPS fix, then builds DriverInfoActivity and reads back its
 * fragments and map. The tests call login, and position if needed, before open, because setup()
 * takes the activity through creation straight away.
 */
package com.quavelio.ppwn.act.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.quavelio.ppwn.hlp.PrefManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** What the driver tests share: a logged-in user, location access and a position, the screen. */
public final class DriverTestSupport {
    private DriverTestSupport() {
    }

    public static void login(String user) {
        // For "bob" this stores "tok-bob" and "bearer-bob", the same pattern the other tests use
        // for their logins.
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-" + user, "bearer-" + user);
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Location access and this last known position. */
    public static void at(double lat, double lng) {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix is stamped with the current time rather than left at 0.
        location.setTime(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    public static DriverInfoActivity open() {
        return Robolectric.buildActivity(DriverInfoActivity.class).setup().get();
    }

    public static <T extends Fragment> T fragment(DriverInfoActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only fragments that have a view count, so one that has been added but has no view
            // yet is skipped. getFragments covers only this activity's own manager, not child
            // fragments, and null is returned when nothing matches.
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        }
        return null;
    }

    /** Where the map's camera points (the marker's place; 0, 0 before any). */
    public static LatLng camera(MapView mapView) {
        AtomicReference<LatLng> target = new AtomicReference<>();
        // getMapAsync hands over the map through a callback, so the main looper is idled before
        // the reference is read. If the callback has not run by then, the reference still holds
        // null.
        mapView.getMapAsync(map -> target.set(map.getCameraPosition().target));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return target.get();
    }

    /** How many markers the map shows. */
    public static int markers(MapView mapView) {
        AtomicReference<Integer> count = new AtomicReference<>();
        mapView.getMapAsync(map -> count.set(map.getMarkers().size()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return count.get();
    }
}
