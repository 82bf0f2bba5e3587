/*
 * Receives Firebase data messages, reads a numeric category from the payload and turns each
 * category it handles into a system notification whose tap opens a matching screen.
 * showNotification picks the target activity and extras, derives a notification id from the hash
 * of a key string, and passes both to sendNotification, which creates a channel on Android O and
 * later and posts the notification. For the chat, sold-order and order categories it also sends a
 * broadcast with the same ids when the top activity reported by getComponentName is one of the
 * screens that shows them. When Firebase issues a new token, it is posted to the server through
 * AppController's shared Volley queue.
 */
package com.quavelio.ppwn.hlp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.RemoteMessage;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.act.AcAct;
import com.quavelio.ppwn.act.act.AccountBalanceAct;
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.act.itm.itdca;
import com.quavelio.ppwn.act.msg.msgcvnac;
import com.quavelio.ppwn.act.ord.OrderDriverFindActivity;
import com.quavelio.ppwn.act.ord.ordcpact;
import com.quavelio.ppwn.act.ord.ordetact;
import com.quavelio.ppwn.act.ordersell.OrderSellDetailActivity;
import com.quavelio.ppwn.model.Order;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    private static final String TAG = "FirebaseMessagingService";

    /**
     * Used as the Volley request tag and log prefix for the token upload, not as a payload key.
     */
    private static final String TAG_REFRESH_TOKEN     = "refresh_token";
    /**
     * Keys of the data map sent with each message; every value arrives as a string, so the numeric
     * ones are parsed with Integer.parseInt.
     */
    private static final String TAG_VIEW_UID          = "view_uid";
    private static final String TAG_TITLE             = "title";
    private static final String TAG_CATEGORY          = "category";
    private static final String TAG_MESSAGE           = "message";
    private static final String TAG_FROM_TYPE         = "from_type";
    private static final String TAG_TO_TYPE           = "to_type";
    private static final String TAG_FROM_VIEW_UID     = "from_view_uid";
    private static final String TAG_TO_VIEW_UID       = "to_view_uid";
    private static final String TAG_LIST_VIEW_UID     = "list_view_uid";
    private static final String TAG_FIREBASE_TOKEN    = "firebase_token";
    private static final String TAG_PACKAGE_NAME      = "package_name";
    private static final String TAG_DURATION          = "duration";
    private static final String TAG_ADMIN_FLAG        = "admin_flag";
    private static final String TAG_ORDER_STATUS      = "order_status";

    /**
     * Values of the category key; a message whose category matches none of the branches in
     * showNotification, such as 5 or 99, is dropped without a notification.
     */
    private static final int    CATEGORY_MESSAGE            = 0;
    private static final int    CATEGORY_ORDER_SELL         = 2;
    private static final int    CATEGORY_ORDER              = 4;
    private static final int    CATEGORY_PUBLISH_PLAYSTORE  = 5;
    private static final int    CATEGORY_ITEM_DISCUSSION    = 6;
    private static final int    CATEGORY_ITEM_NEW           = 7;
    private static final int    CATEGORY_BALANCE            = 10;
    private static final int    CATEGORY_DRIVER_POINTS      = 11;
    private static final int    CATEGORY_ORDER_DRIVER       = 9;
    private static final int    CATEGORY_INFORMATION        = 99;

    /**
     * Set in refreshTokenOnServer and read later by getParams when Volley builds the request body.
     */
    private PrefManager prefManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only NumberFormatException is caught: a missing or non-numeric category, type or
        // duration is logged and the message is dropped; other exceptions are not caught here.
        try {
            showNotification(remoteMessage.getData());
        } catch (NumberFormatException e) {
            Log.e(TAG, String.format("[%s] %s", Utility.TAG_LOG_ERROR, e.getMessage()));
        }
    }

    private void showNotification(Map<String, String> data) {
        // Integer.parseInt throws NumberFormatException on a null value too, so a payload without
        // a category ends up in the catch of onMessageReceived.
        int category = Integer.parseInt(data.get(TAG_CATEGORY));

        if (category == CATEGORY_MESSAGE) {
            String    title           = data.get(TAG_TITLE);
            String    message         = data.get(TAG_MESSAGE);
            int       fromType        = Integer.parseInt(data.get(TAG_FROM_TYPE));
            String    fromViewUid     = data.get(TAG_FROM_VIEW_UID);
            int       toType          = Integer.parseInt(data.get(TAG_TO_TYPE));
            String    toViewUid       = data.get(TAG_TO_VIEW_UID);

            // From and to are swapped so the chat opens from the receiver's side: the sender's
            // from_type is put in the screen's to-type extra, and the receiver's to_view_uid in
            // its from-view extra.
            Intent intent = new Intent(this, msgcvnac.class);
            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, toType);
            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, toViewUid);
            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, fromViewUid);
            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, fromType);
            // Only the presence of admin_flag counts; its value is never read and the extra is
            // always 1.
            if (data.get(TAG_ADMIN_FLAG) != null) {
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 1);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The key joins category and both parties, e.g. 0|1|abc|2|xyz, so a later message in
            // the same conversation hashes to the same id and replaces the earlier notification
            // instead of stacking.
            String id = category + "|" + fromType + "|" + fromViewUid + "|" + toType + "|" + toViewUid;

            // The notification id as request code gives each notification its own PendingIntent;
            // FLAG_UPDATE_CURRENT renews the extras only of the one it replaces.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, getNotificationId(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Default notification tone, and driverFlag 0 selects the shared CUSTOM channel.
            sendNotification(getNotificationId(id), resultPendingIntent, title, message, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 0);

            // If the chat screen is on top, a broadcast with the same swapped ids lets it react
            // while open; the notification is posted either way.
            ComponentName componentName = getComponentName();
            if (componentName != null && componentName.getClassName().equals(msgcvnac.class.getName())) {
                Intent broadcastIntent = new Intent(Utility.BROADCAST_FILTER_MESSAGE);
                broadcastIntent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, toType);
                broadcastIntent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, toViewUid);
                broadcastIntent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, fromViewUid);
                broadcastIntent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, fromType);
                sendBroadcast(broadcastIntent);
            }
        } /* End of CATEGORY_MESSAGE */
        else if (category == CATEGORY_ORDER_SELL) {
            String    title         = data.get(TAG_TITLE);
            String    message       = data.get(TAG_MESSAGE);
            String    viewUid       = data.get(TAG_VIEW_UID);

            Intent    intent        = new Intent(this, OrderSellDetailActivity.class);

            intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, viewUid);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // One notification per sold order: a repeat for the same view_uid replaces the earlier
            // one.
            String id = category + "|" + viewUid;

            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, getNotificationId(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            sendNotification(getNotificationId(id), resultPendingIntent, title, message, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 0);

            ComponentName componentName = getComponentName();
            if (componentName != null && componentName.getClassName().equals(OrderSellDetailActivity.class.getName())) {
                Intent broadcastIntent = new Intent(Utility.BROADCAST_FILTER_ORDER_SELL);
                broadcastIntent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, viewUid);
                sendBroadcast(broadcastIntent);
            }
        } /* End of CATEGORY_ORDER_SELL */
        else if (category == CATEGORY_ORDER) {
            String    title         = data.get(TAG_TITLE);
            String    message       = data.get(TAG_MESSAGE);
            String    viewUid       = data.get(TAG_VIEW_UID);
            Intent    intent;

            // The status is compared as text with the decimal form of
            // Order.STATUS_WAITING_PAYMENT; a missing status or any other value opens the order
            // detail screen instead.
            if (data.get(TAG_ORDER_STATUS) != null && data.get(TAG_ORDER_STATUS).equals((String.valueOf(Order.STATUS_WAITING_PAYMENT)))) {
                intent = new Intent(this, ordcpact.class);
            } else {
                intent = new Intent(this, ordetact.class);
            }

            intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, viewUid);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String id = category + "|" + viewUid;

            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, getNotificationId(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            sendNotification(getNotificationId(id), resultPendingIntent, title, message, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 0);

            ComponentName componentName = getComponentName();
            // The two checks are independent; the detail screen and the driver-finding screen each
            // get their own broadcast action carrying the order id.
            if (componentName != null) {
                if (componentName.getClassName().equals(ordetact.class.getName())) {
                    Intent    broadcastIntent   = new Intent(Utility.BROADCAST_FILTER_ORDER);

                    broadcastIntent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, viewUid);
                    sendBroadcast(broadcastIntent);
                }
                if (componentName.getClassName().equals(OrderDriverFindActivity.class.getName())) {
                    Intent    broadcastIntent   = new Intent(Utility.BROADCAST_FILTER_DRIVER_FIND);

                    broadcastIntent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, viewUid);
                    sendBroadcast(broadcastIntent);
                }
            }
        } /* End of CATEGORY_ORDER */
        else if (category == CATEGORY_ITEM_DISCUSSION) {
            String    title         = data.get(TAG_TITLE);
            String    message       = data.get(TAG_MESSAGE);
            String    viewUid       = data.get(TAG_VIEW_UID);
            String    listViewUid   = data.get(TAG_LIST_VIEW_UID);

            Intent    intent        = new Intent(this, itdca.class);

            intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, listViewUid);
            intent.putExtra(Utility.EXTRA_SELECTED_DISCSUSSION_VIEW_ID, viewUid);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Keyed by the list item rather than the discussion, so new discussion notices on one
            // item replace each other.
            String id = category + "|" + listViewUid;

            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, getNotificationId(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            sendNotification(getNotificationId(id), resultPendingIntent, title, message, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 0);
        } /* End of CATEGORY_ITEM_DISCUSSION */
        else if (category == CATEGORY_ITEM_NEW) {
            String    title         = data.get(TAG_TITLE);
            String    message       = data.get(TAG_MESSAGE);
            String    viewUid       = data.get(TAG_VIEW_UID);

            Intent    intent        = new Intent(this, ItmVActivity.class);

            // The item's view_uid travels in the EXTRA_SELECTED_LIST_VIEW_ID extra.
            intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, viewUid);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String id = category + "|" + viewUid;

            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, getNotificationId(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            sendNotification(getNotificationId(id), resultPendingIntent, title, message, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 0);
        } /* End of CATEGORY_ITEM_NEW */
        else if (category == CATEGORY_BALANCE) {
            String    title         = data.get(TAG_TITLE);
            String    message       = data.get(TAG_MESSAGE);

            Intent    intent        = new Intent(this, AccountBalanceAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Keyed by the message text, so only an identical balance message replaces an earlier
            // one; different texts appear as separate notifications.
            String id = category + "|" + message;

            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, getNotificationId(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            sendNotification(getNotificationId(id), resultPendingIntent, title, message, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 0);
        } /* End of CATEGORY_BALANCE */
        else if (category == CATEGORY_DRIVER_POINTS) {
            String    title         = data.get(TAG_TITLE);
            String    message       = data.get(TAG_MESSAGE);

            Intent    intent        = new Intent(this, AcAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Same text-based key as the balance branch, with category 11 keeping the two apart.
            String id = category + "|" + message;

            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, getNotificationId(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            sendNotification(getNotificationId(id), resultPendingIntent, title, message, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 0);
        } /* End of CATEGORY_DRIVER_POINTS */
        else if (category == CATEGORY_ORDER_DRIVER) {
            String    title         = data.get(TAG_TITLE);
            String    message       = data.get(TAG_MESSAGE);
            String    viewUid       = data.get(TAG_VIEW_UID);

            // Appending Math.random() makes each driver alert's key, and so its id, differ from
            // the last, so alerts normally do not replace each other; the screen gets the id in an
            // extra.
            int notificationId = getNotificationId(category + "|" + viewUid + Math.random());

            Intent    intent        = new Intent(this, ordetact.class);
            intent.putExtra(Utility.EXTRA_DRIVER_FLAG, 1);
            intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, viewUid);
            intent.putExtra(Utility.EXTRA_SELECTED_NOTIFICATION_ID, notificationId);
            intent.putExtra(Utility.EXTRA_SELECTED_NOTIFICATION_START, System.currentTimeMillis());
            // NEW_TASK is needed because startActivity below is called from a service, which has
            // no activity task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // A sound URI saved in preferences takes the place of the default tone; its last path
            // segment also names the driver channel in sendNotification.
            String driverNotificationUri = new PrefManager(this).getDriverNotificationUri();

            Uri notificationUri;
            if (driverNotificationUri != null) {
                notificationUri = Uri.parse(driverNotificationUri);
            } else {
                notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            // Without a duration the alert is only a notification that opens the detail screen
            // when tapped; with one, the screen is started at once and the notification is posted
            // as well.
            if (data.get(TAG_DURATION) == null) {
                PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                sendNotification(notificationId, pendingIntent, title, message, notificationUri, 1);
            } else {
                // A non-numeric duration throws here, before any wake lock, screen or
                // notification, so the alert is dropped.
                int duration = Integer.parseInt(data.get(TAG_DURATION));

                intent.putExtra(Utility.EXTRA_SELECTED_DRIVER_DURATION, duration);

                // Request code 0 with an empty Intent, rather than the detail screen, which
                // startActivity opens directly below.
                PendingIntent blankPendingIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                boolean screenIsOff;
                // isInteractive exists from API 20; older versions fall back to isScreenOn.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    screenIsOff = !powerManager.isInteractive();
                } else {
                    screenIsOff = !powerManager.isScreenOn();
                }

                // Wake the screen for the duration of the driver alert
                if (screenIsOff) {
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock");
                    // The payload duration is in seconds: 30 gives acquire(30000), and the lock is
                    // released by that timeout.
                    wakeLock.acquire(duration*1000);
                }

                startActivity(intent);

                Notification.Builder notificationBuilder = sendNotification(notificationId, blankPendingIntent, title, message, notificationUri, 1);
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            }
        } /* End of CATEGORY_ORDER_DRIVER */
    }

    /**
     * Posts one notification and returns its builder; driverFlag 1 selects a driver channel named
     * after the sound, and any other value selects the shared CUSTOM channel.
     */
    public Notification.Builder sendNotification(int    notificationId,
                                                 PendingIntent pendingIntent,
                                                 String title,
                                                 String message,
                                                 Uri notificationUri,
                                                 int    driverFlag) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID;
            CharSequence CHANNEL_NAME;
            String CHANNEL_DESCRIPTION;

            if (driverFlag == 1) {
                // A channel's sound cannot be changed once it exists on O and later, so each sound
                // URI gets its own channel id, e.g. a URI ending in tone7 gives
                // CUSTOM_DRIVER_tone7.
                CHANNEL_ID          = "CUSTOM_DRIVER_" + notificationUri.getLastPathSegment();
                CHANNEL_NAME        = "Custom DRIVER Name";
                CHANNEL_DESCRIPTION = "Custom DRIVER Channel";
            } else {
                CHANNEL_ID          = "CUSTOM";
                CHANNEL_NAME        = "Custom Name";
                CHANNEL_DESCRIPTION = "Custom Channel";
            }

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(CHANNEL_DESCRIPTION);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimary));
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(notificationUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());

            // Creating a channel whose id already exists only updates its name and description, so
            // lights, vibration and sound from the first creation stay.
            notificationManager.createNotificationChannel(notificationChannel);

            if (driverFlag == 1) {
                notificationBuilder = new Notification.Builder(this, "CUSTOM_DRIVER_" + notificationUri.getLastPathSegment());
            } else {
                notificationBuilder = new Notification.Builder(this, "CUSTOM");
            }
        } else {
            // Before O there is no channel, so the sound and priority set below apply to the
            // notification itself.
            notificationBuilder = new Notification.Builder(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setVibrate(new long[0]);
            }
        }

        notificationBuilder.setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.icon)
                .setSound(notificationUri)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH);

        // If no NotificationManager is returned, nothing is posted but the builder is still
        // returned to the caller.
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        return notificationBuilder;
    }

    /**
     * The key's String hash, so the same key gives the same id; ids may be negative.
     */
    private int getNotificationId(String key) {
        return key.hashCode();
    }

    /**
     * Returns the top activity of the first task listed, or null when none is listed; from M it
     * uses getAppTasks, on older versions the most recent running task.
     */
    public ComponentName getComponentName() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ComponentName componentName = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<ActivityManager.AppTask> taskInfoList = activityManager.getAppTasks();
            if (taskInfoList.size() > 0) {
                componentName = taskInfoList.get(0).getTaskInfo().topActivity;
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager.getRunningTasks(1);
            if (taskInfoList.size() > 0) {
                componentName = taskInfoList.get(0).topActivity;
            }
        }

        return componentName;
    }

    /**
     * Firebase calls this when the token changes; the new token is sent to the server at once.
     */
    @Override
    public void onNewToken(String firebaseToken) {
        super.onNewToken(firebaseToken);
        registerToken(firebaseToken);
    }

    private void registerToken(final String firebaseToken) {
        refreshTokenOnServer(firebaseToken);
    }

    private void refreshTokenOnServer(final String firebaseToken) {
        // Must be set before the request is queued, because Volley calls getParams later, on its
        // own thread, when it builds the body.
        prefManager = new PrefManager(this);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                Utility.URL_FIREBASE_REFRESH_TOKEN, new Response.Listener<String>() {
            // The server's reply is ignored; only failures are logged.
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_REFRESH_TOKEN, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Form body: user token and language from preferences, the new Firebase token, and
                // the app's id from string resources.
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_FIREBASE_TOKEN, firebaseToken);
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        // Goes through the 60 s policy that never resends, under the refresh_token tag.
        AppController.getInstance().addToRequestQueue(strReq, TAG_REFRESH_TOKEN);
    }
}
