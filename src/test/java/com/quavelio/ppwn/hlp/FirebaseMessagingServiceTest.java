/*
 * Robolectric tests for FirebaseMessagingService. Data messages are pushed straight into
 * onMessageReceived, and the tests then read back the posted notifications and what each one
 * starts when its pending intent is sent. They also check any activity started at once and the
 * refresh broadcasts. The category field selects the route: conversations, sold orders, orders,
 * discussions, new items, driver orders, balance and points each have their own target screen and
 * replacement rule. Malformed numbers drop the message entirely. A separate test checks that
 * onNewToken sends the token to the server for the logged-in user.
 */
package com.quavelio.ppwn.hlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.act.act.AcAct;
import com.quavelio.ppwn.act.act.AccountBalanceAct;
import com.quavelio.ppwn.act.ap.AppViewActivity;
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.act.itm.itdca;
import com.quavelio.ppwn.act.msg.msgcvnac;
import com.quavelio.ppwn.act.ord.OrderDriverFindActivity;
import com.quavelio.ppwn.act.ord.ordcpact;
import com.quavelio.ppwn.act.ord.ordetact;
import com.quavelio.ppwn.act.ordersell.OrderSellDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseMessagingServiceTest extends AppTestBase {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance for every test, so each test gets its own service;
     * create() runs its onCreate.
     */
    private final FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();

    /** Delivers a data message of key/value pairs, as the push server would. */
    private void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read as key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        // RemoteMessage.Builder requires a destination; everything the tests vary is in the data
        // map.
        service.onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com").setData(data).build());
    }

    private List<Notification> notifications() {
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The only notification whose text is given. */
    private Notification shown(String text) {
        Notification found = null;
        for (Notification n : notifications()) {
            // String.valueOf turns a missing text into "null" instead of throwing.
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                // A second match fails the test, so a replaced notification that was left behind
                // would be caught.
                assertNull("one notification says " + text, found);
                found = n;
            }
        }
        assertNotNull("a notification says " + text, found);
        return found;
    }

    /** What tapping the notification opens. */
    private Intent tap(Notification n) throws Exception {
        // Sending the content PendingIntent records the launch on the application shadow.
        // getNextStartedActivity removes it from there, so each tap reads only its own start.
        n.contentIntent.send();
        Intent started = shadowOf((Application) ctx).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private void onTop(Class<?> activity) {
        // The shadowed ActivityManager reports a single task whose top activity is the given
        // class. Each call replaces the earlier list, so only the latest call counts.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = new ComponentName(ctx, activity);
        shadowOf(task).setTaskInfo(info);
        shadowOf(ctx.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Actions are collected in the order they were sent, which the broadcast test compares
        // against.
        for (Intent i : shadowOf((Application) ctx).getBroadcastIntents()) actions.add(i.getAction());
        return actions;
    }

    @Test
    public void messageOpensItsConversationAndReplacesOnlyItsOwnNotification() throws Exception {
        // admin_flag 1 travels through to the conversation intent. The later pushes leave it out.
        push("category", "0", "title", "Bob", "message", "Is it fresh?", "from_type", "0", "from_view_uid", "u-bob",
                "to_type", "1", "to_view_uid", "u-alice", "admin_flag", "1");
        Notification first = shown("Is it fresh?");
        assertEquals("Bob", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("CUSTOM", first.getChannelId());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, first.sound);
        assertEquals(1, tap(first).getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, -1));

        push("category", "0", "title", "Bob", "message", "Still there?", "from_type", "0", "from_view_uid", "u-bob",
                "to_type", "1", "to_view_uid", "u-alice");
        push("category", "0", "title", "Carl", "message", "Hello", "from_type", "0", "from_view_uid", "u-carl",
                "to_type", "1", "to_view_uid", "u-alice");
        // Three pushes give two notifications: Bob's second message replaced his first, and Carl's
        // added a new one.
        assertEquals("the same conversation replaces, another one adds", 2, notifications().size());

        // The replies go back to the sender: the sides are swapped.
        Intent bob = tap(shown("Still there?"));
        assertEquals(msgcvnac.class.getName(), bob.getComponent().getClassName());
        assertEquals(1, bob.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, -1));
        assertEquals("u-alice", bob.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID));
        assertEquals(0, bob.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, -1));
        assertEquals("u-bob", bob.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID));
        assertTrue((bob.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Carl's notification targets u-carl, so each notification keeps its own intent after
        // another one was replaced.
        assertEquals("u-carl", tap(shown("Hello")).getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID));
    }

    @Test
    public void orderNotificationsOpenTheirOwnOrderScreen() throws Exception {
        push("category", "2", "title", "Sold", "message", "Order S-1 sold", "view_uid", "o-11");
        push("category", "4", "title", "Order", "message", "Pay order 21", "view_uid", "o-21", "order_status", "1");
        push("category", "4", "title", "Order", "message", "Order 22 sent", "view_uid", "o-22", "order_status", "3");
        push("category", "4", "title", "Order", "message", "Order 23 new", "view_uid", "o-23");
        assertEquals(4, notifications().size());

        Intent sold = tap(shown("Order S-1 sold"));
        assertEquals(OrderSellDetailActivity.class.getName(), sold.getComponent().getClassName());
        assertEquals("o-11", sold.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        // Status 1 (waiting for payment) opens the payment screen, any other the order screen.
        Intent pay = tap(shown("Pay order 21"));
        assertEquals(ordcpact.class.getName(), pay.getComponent().getClassName());
        assertEquals("o-21", pay.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        Intent sent = tap(shown("Order 22 sent"));
        assertEquals(ordetact.class.getName(), sent.getComponent().getClassName());
        assertEquals("o-22", sent.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        // With no order_status, the intent still carries its order id o-23.
        assertEquals("o-23", tap(shown("Order 23 new")).getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));

        // A second push for o-22, now with status 4, replaces its earlier notification. The count
        // stays at 4, and shown would fail if the old text remained alongside.
        push("category", "4", "title", "Order", "message", "Order 22 done", "view_uid", "o-22", "order_status", "4");
        assertEquals(4, notifications().size());
        assertEquals("o-22", tap(shown("Order 22 done")).getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
    }

    @Test
    public void itemBalanceAndPointsNotificationsOpenTheirScreens() throws Exception {
        push("category", "6", "title", "Discussion", "message", "New reply", "view_uid", "d-1", "list_view_uid", "i-1");
        push("category", "6", "title", "Discussion", "message", "Another reply", "view_uid", "d-2", "list_view_uid", "i-1");
        push("category", "7", "title", "New", "message", "Fresh rye", "view_uid", "i-2");
        push("category", "10", "title", "Wallet", "message", "Top-up received");
        push("category", "11", "title", "Points", "message", "You earned 5 points");
        // Five pushes give four notifications: the two category 6 replies share list_view_uid i-1,
        // and the later one replaces the earlier.
        assertEquals("replies on one item share a notification", 4, notifications().size());

        Intent discussion = tap(shown("Another reply"));
        assertEquals(itdca.class.getName(), discussion.getComponent().getClassName());
        assertEquals("i-1", discussion.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
        assertEquals("d-2", discussion.getStringExtra(Utility.EXTRA_SELECTED_DISCSUSSION_VIEW_ID));
        Intent item = tap(shown("Fresh rye"));
        assertEquals(ItmVActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("i-2", item.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
        assertEquals(AccountBalanceAct.class.getName(), tap(shown("Top-up received")).getComponent().getClassName());
        assertEquals(AcAct.class.getName(), tap(shown("You earned 5 points")).getComponent().getClassName());
        assertEquals("Points", shown("You earned 5 points").extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void driverOrderRingsTheDriverSoundAndOpensTheOrderInDriverMode() throws Exception {
        // The stored driver sound URI becomes the notification's sound and also ends its channel
        // id. Its last path segment "42" gives "CUSTOM_DRIVER_42".
        new PrefManager(ctx).setDriverNotificationUri("content://media/internal/audio/media/42");
        push("category", "9", "title", "Driver", "message", "Pick up o-31", "view_uid", "o-31");
        push("category", "9", "title", "Driver", "message", "Pick up o-31", "view_uid", "o-31");
        assertEquals("driver alerts are never replaced", 2, notifications().size());

        Notification n = notifications().get(0);
        assertEquals("CUSTOM_DRIVER_42", n.getChannelId());
        assertEquals(Uri.parse("content://media/internal/audio/media/42"), n.sound);
        Intent order = tap(n);
        assertEquals(ordetact.class.getName(), order.getComponent().getClassName());
        assertEquals(1, order.getIntExtra(Utility.EXTRA_DRIVER_FLAG, 0));
        assertEquals("o-31", order.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        // The driver intent also carries a positive start time, the notification id and
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(order.getLongExtra(Utility.EXTRA_SELECTED_NOTIFICATION_START, 0) > 0);
        assertTrue(order.hasExtra(Utility.EXTRA_SELECTED_NOTIFICATION_ID));
        assertTrue((order.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void timedDriverOrderOpensTheOrderInDriverModeAtOnce() {
        // When a duration is given, the order screen starts at once with a duration extra of 30,
        // without waiting for a tap.
        push("category", "9", "title", "Driver", "message", "Accept o-32 within 30 s", "view_uid", "o-32", "duration", "30");

        Intent order = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(ordetact.class.getName(), order.getComponent().getClassName());
        assertEquals(1, order.getIntExtra(Utility.EXTRA_DRIVER_FLAG, 0));
        assertEquals(30, order.getIntExtra(Utility.EXTRA_SELECTED_DRIVER_DURATION, 0));
        // The notification itself opens nothing: the order screen is already open.
        Notification n = shown("Accept o-32 within 30 s");
        // With no stored driver sound, the channel id falls back to the last path segment of the
        // system default notification URI.
        assertEquals("CUSTOM_DRIVER_" + Settings.System.DEFAULT_NOTIFICATION_URI.getLastPathSegment(), n.getChannelId());
        // The saved intent has no component, so tapping the notification opens nothing.
        assertNull(shadowOf(n.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void refreshBroadcastsGoOnlyToTheMatchingScreenOnTop() {
        // Each onTop call sets the top screen just before the next push. A broadcast goes out only
        // when that screen matches the category: the conversation for 0, the sale detail for 2,
        // and the order or driver-find screen for 4.
        onTop(msgcvnac.class);
        push("category", "0", "title", "Bob", "message", "Hi", "from_type", "0", "from_view_uid", "u-bob", "to_type", "1", "to_view_uid", "u-alice");
        onTop(OrderSellDetailActivity.class);
        push("category", "2", "title", "Sold", "message", "Sold", "view_uid", "o-11");
        onTop(ordetact.class);
        push("category", "4", "title", "Order", "message", "Sent", "view_uid", "o-22");
        onTop(OrderDriverFindActivity.class);
        push("category", "4", "title", "Order", "message", "Driver found", "view_uid", "o-22");
        // With AppViewActivity on top, the last three pushes, one for each category, send no
        // broadcast.
        onTop(AppViewActivity.class);
        push("category", "4", "title", "Order", "message", "Done", "view_uid", "o-22");
        push("category", "2", "title", "Sold", "message", "Sold again", "view_uid", "o-11");
        push("category", "0", "title", "Bob", "message", "Bye", "from_type", "0", "from_view_uid", "u-bob", "to_type", "1", "to_view_uid", "u-alice");

        assertEquals(Arrays.asList(Utility.BROADCAST_FILTER_MESSAGE, Utility.BROADCAST_FILTER_ORDER_SELL,
                Utility.BROADCAST_FILTER_ORDER, Utility.BROADCAST_FILTER_DRIVER_FIND), broadcasts());
        Intent message = shadowOf((Application) ctx).getBroadcastIntents().get(0);
        // The message broadcast carries the swapped recipient u-bob, just as the tap intent does.
        assertEquals("u-bob", message.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID));
        assertEquals("o-22", shadowOf((Application) ctx).getBroadcastIntents().get(3).getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
    }

    @Test
    public void numbersThatAreNotNumbersDropTheMessage() {
        // Each push breaks a different input: a non-numeric category, a non-numeric from_type, a
        // non-numeric duration, a missing category, and category 5. None of them may post a
        // notification or start an activity.
        push("category", "sold", "title", "T", "message", "M");
        push("category", "0", "title", "T", "message", "M", "from_type", "x", "to_type", "0");
        push("category", "9", "title", "T", "message", "M", "view_uid", "o-1", "duration", "soon");
        push("title", "T", "message", "M");
        push("category", "5", "title", "T", "message", "M");
        assertEquals(0, notifications().size());
        assertNull(shadowOf((Application) ctx).getNextStartedActivity());
    }

    @Test
    public void newTokenReachesTheServerForTheLoggedInUser() throws Exception {
        // setLogin stores the tokens the request is sent with; the server resolves them to alice,
        // as the later lookup shows.
        new PrefManager(ctx).setLogin("tok-alice", "bearer-alice");
        service.onNewToken("fcm-1");
        assertTrue(idleUntil(() -> server.store.find("firebase_tokens", "firebase_token", "fcm-1") != null));
        // A second token for the same user updates that user's one record instead of adding
        // another. The table ends with one row holding fcm-2 and app uid app1.
        service.onNewToken("fcm-2");
        assertTrue(idleUntil(() -> server.store.find("firebase_tokens", "firebase_token", "fcm-2") != null));
        JSONObject record = server.store.find("firebase_tokens", "username", "alice");
        assertEquals("fcm-2", record.getString("firebase_token"));
        assertEquals("app1", record.getString("app_uid"));
        assertEquals(1, server.store.table("firebase_tokens").length());
    }
}
