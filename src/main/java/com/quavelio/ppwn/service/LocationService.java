/*
 * A foreground service that repeats one task on the main looper until it is destroyed. Each tick
 * asks the fused provider for the last known location; when there is one, it stores latitude,
 * longitude and the current time in PrefManager and, for a logged-in user, posts the coordinates
 * with the user's token, language and app uid through the shared Volley queue. The tick
 * reschedules itself, and onDestroy removes it and cancels the latest request.
 */
package com.quavelio.ppwn.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs while the driver takes orders (the dashboard starts and stops it). Every
 * PrefManager.getUpdateLocationDuration() seconds it reads the last location, keeps it with the
 * time in PrefManager, where the dashboard's marker follows it, and posts it to the server. It runs
 * in the foreground (with its notification), so that it goes on while the app is in the background.
 */
public class LocationService extends Service {
    private static final String TAG = "LocationService";
    private static final String TAG_DRIVER_LAT = "driver_lat";
    private static final String TAG_DRIVER_LNG = "driver_lng";
    private static final String TAG_UPDATE_ACCOUNT_DRIVER_LOCATION = "update_account_driver_location";
    private static final String CHANNEL_ID = "driver_location";
    private static final int NOTIFICATION_ID = 16;

    /**
     * Bound to the main looper, so ticks and location callbacks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PrefManager prefManager;
    private FusedLocationProviderClient mFusedLocationClient;
    private StringRequest strReq;

    /**
     * Each run reschedules itself, so one post in onCreate keeps the loop going until onDestroy
     * removes it.
     */
    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            // The lookup is asynchronous; the listener fires later, and a failed lookup simply
            // skips this tick's store and post.
            mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // The last known location can be null, for example before any fix exists; then
                    // nothing is stored or sent.
                    if (location != null) {
                        prefManager.setDriverLocation(String.valueOf(location.getLatitude()),
                                String.valueOf(location.getLongitude()), System.currentTimeMillis());
                        updateLocationOnline(location);
                    }
                }
            });
            // The delay is read again on every tick, so a changed setting takes effect from the
            // next one; a setting of 30 gives 30000 ms.
            handler.postDelayed(this, 1000L * prefManager.getUpdateLocationDuration());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O on; startForeground needs this channel
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.driver_location_notification), NotificationManager.IMPORTANCE_LOW));
        }
        // Called in onCreate, before anything else runs, so the service runs as a foreground
        // service with its notification from the start.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.driver_location_notification)).build());
        prefManager = new PrefManager(this);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // The first tick runs as soon as the main looper is free, not after one interval.
        handler.post(update);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it kills it; onCreate then starts the loop
        // again.
        return START_STICKY;
    }

    private void updateLocationOnline(final Location location) {
        // A logged-out user still has the location stored locally; only the upload is skipped.
        if (!prefManager.isLoggedIn()) {
            return;
        }
        // Each tick replaces strReq, so onDestroy can cancel only the most recent request.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_DRIVER_UPDATE_LOCATION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_LOCATION, Utility.TAG_LOG_RESPONSE, response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_LOCATION, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            // Volley calls this when it sends the request, and it sends the token and language
            // saved at that moment.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                params.put(TAG_DRIVER_LAT, String.valueOf(location.getLatitude()));
                params.put(TAG_DRIVER_LNG, String.valueOf(location.getLongitude()));
                return params;
            }
        };
        // The tag groups these requests in the shared queue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_ACCOUNT_DRIVER_LOCATION);
    }

    @Override
    public void onDestroy() {
        // Stops future ticks; a location lookup already in flight can still deliver its result.
        handler.removeCallbacks(update);
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
