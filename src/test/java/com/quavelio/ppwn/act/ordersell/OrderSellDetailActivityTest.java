/*
 * Robolectric tests of OrderSellDetailActivity, the seller's view of a sold order loaded by the id
 * in EXTRA_SELECTED_ORDER_ID. Tests log in through PrefManager tokens, edit rows of the fake
 * server store, open the screen and wait for its lines and tracks lists to fill. rowText binds a
 * fresh row through the adapter and yields null for a hidden view, so a test can assert that a
 * field is not shown. pushSold drives the messaging service to cover the notification path and a
 * reload while the screen is on top. The last test covers the error toasts.
 */
package com.quavelio.ppwn.act.ordersell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.FirebaseMessagingService;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OrderSellDetailActivityTest extends AppTestBase {
    /**
     * The Robolectric application is the context for intents, preferences and system services in
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the screen as the partner's sales list does. */
    private OrderSellDetailActivity open(Intent intent) {
        return Robolectric.buildActivity(OrderSellDetailActivity.class, intent).setup().get();
    }

    private OrderSellDetailActivity open(String orderId) {
        // Only the order id is passed, as the sales list does.
        return open(new Intent(app, OrderSellDetailActivity.class).putExtra(Utility.EXTRA_SELECTED_ORDER_ID, orderId));
    }

    private ListView list(OrderSellDetailActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** The text of a row's view as the list binds it, or null when the view is hidden. */
    private String rowText(ListView list, int position, int id) {
        ListAdapter adapter = list.getAdapter();
        TextView text = adapter.getView(position, null, list).findViewById(id);
        // INVISIBLE and GONE both give null, so a null expectation means "not shown" rather than
        // empty text.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private String text(OrderSellDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void pushSold(FirebaseMessagingService service, String orderId) {
        // The push is data only. view_uid carries the order id that the opened screen loads.
        Map<String, String> data = new HashMap<>();
        data.put("category", "2");
        data.put("title", "Sold");
        data.put("message", "Order sold");
        data.put("view_uid", orderId);
        service.onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com").setData(data).build());
    }

    @Test
    public void soldOrderShowsItsLinesAndTracks() throws Exception {
        // Alice's tokens are used because the third test shows that Bob gets "Order not found."
        // for this order.
        new PrefManager(app).setLogin("tok-alice", "bearer-alice");
        // a line price beyond int range
        server.store.find("orders", "unique_id", "notify_o1").getJSONArray("lines").getJSONObject(0).put("price", 2750000000L);
        OrderSellDetailActivity activity = open("notify_o1");
        ListView lines = list(activity, R.id.notify_order_lines);
        ListView tracks = list(activity, R.id.notify_order_tracks);
        // Loading is asynchronous, so the test waits for all three lines before reading any view.
        assertTrue(idleUntil(() -> lines.getAdapter().getCount() == 3));

        assertEquals("S-1001", text(activity, R.id.notify_order_no));
        assertEquals("Buyer: Bob Reed", text(activity, R.id.notify_order_customer));
        assertEquals("Total: USD 26", text(activity, R.id.notify_order_total));
        // A product shows its price and quantity, a service its price only, a place neither.
        assertEquals("Sourdough loaf", rowText(lines, 0, R.id.title));
        // A price above Integer.MAX_VALUE prints in full with grouping, so the price is not cut to
        // int range.
        assertEquals("USD 2,750,000,000", rowText(lines, 0, R.id.price));
        assertEquals("4 loaves", rowText(lines, 0, R.id.quantity));
        assertEquals("USD 2", rowText(lines, 1, R.id.price));
        assertEquals(null, rowText(lines, 1, R.id.quantity));
        assertEquals("Pick-up counter", rowText(lines, 2, R.id.title));
        assertEquals(null, rowText(lines, 2, R.id.price));
        assertEquals(null, rowText(lines, 2, R.id.quantity));

        assertEquals(2, tracks.getAdapter().getCount());
        assertEquals("Parcel handed to the courier", rowText(tracks, 0, R.id.description));
        // Track date and time are shown together as day, month name, year and hours:minutes.
        assertEquals("5 March 2024 14:10", rowText(tracks, 0, R.id.date));
        assertEquals("6 March 2024 08:45", rowText(tracks, 1, R.id.date));
    }

    @Test
    public void soldOrderNotificationOpensTheOrderAndAPushAboutItReloadsIt() throws Exception {
        new PrefManager(app).setLogin("tok-alice", "bearer-alice");
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        pushSold(service, "notify_o1");
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // Sending the notification's PendingIntent records the start on the application, where the
        // next line picks it up.
        n.contentIntent.send();
        OrderSellDetailActivity activity = open(shadowOf(app).getNextStartedActivity());
        ListView tracks = list(activity, R.id.notify_order_tracks);
        assertTrue(idleUntil(() -> tracks.getAdapter().getCount() == 2));
        assertEquals(3, list(activity, R.id.notify_order_lines).getAdapter().getCount());

        // The courier reports a delivery; the seller's screen is on top when the push arrives.
        server.store.find("orders", "unique_id", "notify_o1").getJSONArray("tracks")
                .put(new JSONObject().put("description", "Delivered").put("date", "2024-03-06").put("time", "11:02:00"));
        // A fake app task whose top activity is this screen makes ActivityManager's task list
        // report the seller's screen as shown.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = new ComponentName(app, OrderSellDetailActivity.class);
        shadowOf(task).setTaskInfo(info);
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));
        pushSold(service, "notify_o1");
        // The already open activity's tracks list grows to three, so this push reloads the open
        // screen rather than starting a new one.
        assertTrue(idleUntil(() -> tracks.getAdapter().getCount() == 3));
        assertEquals("Delivered", rowText(tracks, 2, R.id.description));
    }

    @Test
    public void otherSellersOrdersLoggedOutAndOfflineShowTheirMessage() {
        new PrefManager(app).setLogin("tok-bob", "bearer-bob");
        OrderSellDetailActivity activity = open("notify_o1");
        // The order belongs to another seller, so a toast appears and the lines list stays empty.
        assertTrue(idleUntil(() -> "Order not found.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, list(activity, R.id.notify_order_lines).getAdapter().getCount());

        // Null tokens stand for a logged-out user.
        new PrefManager(app).setLogin(null, null);
        open("notify_o1");
        assertTrue(idleUntil(() -> "Please log in first.".equals(ShadowToast.getTextOfLatestToast())));

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open("notify_o1");
        // With no active network the toast is read without waiting, so the connection check
        // happens while the screen is being created.
        assertEquals(app.getString(R.string.no_connection_error), ShadowToast.getTextOfLatestToast());
    }
}
