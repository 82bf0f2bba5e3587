/*
 * Robolectric tests of the order screen ordetact, reached from the account's shopping tab, from
 * the driver dashboard's waiting list and active-order buttons, and from a timed driver push. The
 * static helpers open whatever activity an intent names, read view and list-row texts, wait for a
 * started activity, deliver a data push, and click a button then wait for the status text. Each
 * test edits rows of the fake server's store (server.store) before opening screens, and uses
 * idleUntil to let loads finish before asserting.
 */
package com.quavelio.ppwn.act.ord;

import static com.quavelio.ppwn.frg.at.AccountFragmentTest.firstRow;
import static com.quavelio.ppwn.frg.at.AccountFragmentTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.act.AcAct;
import com.quavelio.ppwn.act.driver.DriverInfoActivity;
import com.quavelio.ppwn.act.driver.DriverTestSupport;
import com.quavelio.ppwn.frg.driver.DriverInfoHistoryFragment;
import com.quavelio.ppwn.frg.driver.DriverInfoWaitingFragment;
import com.quavelio.ppwn.hlp.FirebaseMessagingService;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.wdg.tl.AccountTabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

public class ordetactTest extends AppTestBase {

    /** Opens the screen the intent names, as the app would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        // The class is loaded by the name in the intent's component, so the cast to T is
        // unchecked. setup() carries the activity through create, start and resume, so its views
        // exist on return.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    static String text(Activity activity, int id) {
        // The view under that id is cast to TextView, so any other view type throws
        // ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a view of the list's row, as the list binds it. */
    static String row(Activity activity, int list, int position, int id) {
        ListView view = activity.findViewById(list);
        // The adapter is asked for a fresh row with no convertView, so this reads the bound value
        // even when the ListView has not laid out that child.
        return ((TextView) view.getAdapter().getView(position, null, view).findViewById(id)).getText().toString();
    }

    static int shown(Activity activity, int id) {
        // Returns one of the View.VISIBLE, INVISIBLE or GONE constants.
        return activity.findViewById(id).getVisibility();
    }

    /** The started activity, once the activity has started it. */
    static Intent started(Activity activity) {
        // It peeks while waiting so nothing is consumed. Only then does it take the intent, which
        // removes it from the shadow's queue, so a second call sees the next start.
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity();
    }

    static void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments pair up as key then value; push("category", "9", "title", "Driver") gives
        // {category=9, title=Driver}. An odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        // A new service is built and created for each push.
        Robolectric.buildService(FirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com").setData(data).build());
    }

    /** Drives the button of the order screen and waits until it shows that status. */
    static void drive(ordetact order, int button, String status) {
        // The driver buttons appear only once the order has loaded, so clicking earlier would hit
        // a hidden view.
        assertTrue(idleUntil(() -> shown(order, button) == View.VISIBLE));
        order.findViewById(button).performClick();
        assertTrue(idleUntil(() -> text(order, R.id.order_status).equals(status)));
    }

    private static ListView driverList(DriverInfoActivity activity, Class<? extends Fragment> page) {
        // The pager creates the page fragment lazily and its list fills after a load, so both the
        // fragment's existence and a non-empty list are awaited.
        assertTrue(idleUntil(() -> DriverTestSupport.fragment(activity, page) != null
                && ((ListView) DriverTestSupport.fragment(activity, page).getView().findViewById(R.id.driver_list)).getCount() > 0));
        return DriverTestSupport.fragment(activity, page).getView().findViewById(R.id.driver_list);
    }

    @Test
    public void anOrderOfTheShoppingTabShowsItsLinesTracksAndTotal() throws Exception {
        login("alice");
        // a line that can't be read whole (no image) is left out, not shown half read
        server.store.find("orders", "unique_id", "acc-o2").getJSONArray("lines")
                .put(new JSONObject("{type:0, view_uid:x, title:'Old tea', currency:USD, price:5, qty:1}"));
        // Tab 1 is the shopping tab, and row 2 of its list is the order with unique id acc-o2.
        AcAct account = Robolectric.buildActivity(AcAct.class).setup().get();
        ((AccountTabLayout) account.findViewById(R.id.account_tab)).getTabAt(1).select();
        firstRow(account.findViewById(R.id.account_list), 2).performClick();
        ordetact order = open(shadowOf(account).getNextStartedActivity());
        // A count of 1 shows that the added line without an image was dropped, leaving only the
        // original line.
        assertTrue(idleUntil(() -> ((ListView) order.findViewById(R.id.notify_order_lines)).getCount() == 1));
        assertEquals("ORD-2001", text(order, R.id.notify_order_no));
        assertEquals("Status: Sent", text(order, R.id.order_status));
        // The total is printed with a thousands separator.
        assertEquals("Total: USD 2,400", text(order, R.id.notify_order_total));
        assertEquals("Green tea", row(order, R.id.notify_order_lines, 0, R.id.title));
        assertEquals("Qty 2", row(order, R.id.notify_order_lines, 0, R.id.quantity));
        assertEquals("Parcel handed to the courier", row(order, R.id.notify_order_tracks, 0, R.id.description));
        // An order opened from the shopping tab shows neither driver button.
        assertEquals(View.GONE, shown(order, R.id.order_driver_take));
        assertEquals(View.GONE, shown(order, R.id.order_driver_deliver));
    }

    @Test
    public void aDriverTakesAWaitingOrderThenDeliversItFromTheDashboard() throws Exception {
        DriverTestSupport.login("bob");
        DriverInfoActivity drivers = DriverTestSupport.open();
        ListView waiting = driverList(drivers, DriverInfoWaitingFragment.class);
        waiting.getAdapter().getView(0, null, waiting).findViewById(R.id.detail_text).performClick();
        // The dashboard opens the order for a result, so the intent is kept to hand the result
        // back later.
        ShadowActivity.IntentForResult detail = shadowOf(drivers).getNextStartedActivityForResult();
        ordetact order = open(detail.intent);
        // Taking the order leaves its status at Sent and adds a track naming the driver.
        drive(order, R.id.order_driver_take, "Status: Sent");
        assertEquals("Taken by the driver Bob Reed", row(order, R.id.notify_order_tracks, 0, R.id.description));
        assertEquals(View.GONE, shown(order, R.id.order_driver_take));
        assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
        // Handing RESULT_OK back to the dashboard makes it reload, after which the waiting list
        // holds one order.
        shadowOf(drivers).receiveResult(detail.intent, Activity.RESULT_OK, null);
        assertTrue(idleUntil(() -> waiting.getCount() == 1));

        // A fresh dashboard shows the taken order as the second child of driver_order_layout.
        DriverInfoActivity again = DriverTestSupport.open();
        assertTrue(idleUntil(() -> again.findViewById(R.id.driver_order_layout) != null
                && ((LinearLayout) again.findViewById(R.id.driver_order_layout)).getChildCount() == 2));
        LinearLayout active = again.findViewById(R.id.driver_order_layout);
        assertEquals("Active order D-1002", ((TextView) active.getChildAt(1).findViewById(R.id.order_button)).getText().toString());
        active.getChildAt(1).findViewById(R.id.order_button).performClick();
        detail = shadowOf(again).getNextStartedActivityForResult();
        // Delivering moves the status to Done. The same request intent is then answered so the
        // dashboard drops its active-order child.
        drive(open(detail.intent), R.id.order_driver_deliver, "Status: Done");
        shadowOf(again).receiveResult(detail.intent, Activity.RESULT_OK, null);
        assertTrue(idleUntil(() -> active.getChildCount() == 1));
        ((ViewPager) again.findViewById(R.id.driver_pager)).setCurrentItem(2);
        assertEquals(3, driverList(again, DriverInfoHistoryFragment.class).getCount());
    }

    @Test
    public void aTimedAlertsOrderCanNoLongerBeTakenOnceItsDurationHasPassed() throws Exception {
        DriverTestSupport.login("bob");
        // Category 9 with a duration of 30 makes the push a timed alert for order drv-o3.
        push("category", "9", "title", "Driver", "message", "Take D-1003 within 30 s", "view_uid", "drv-o3", "duration", "30");
        // The push starts its screen on the application and posts one notification.
        Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());
        // 31 seconds after the alert
        alert.putExtra(Utility.EXTRA_SELECTED_NOTIFICATION_START, alert.getLongExtra(Utility.EXTRA_SELECTED_NOTIFICATION_START, 0) - 31000);
        ordetact order = open(alert);
        assertTrue(idleUntil(() -> shown(order, R.id.order_driver_take) == View.VISIBLE));
        // The button is still shown, so the expiry is checked on the click itself: it shows a
        // toast, hides the button and cancels the notification. The server order gets no driver.
        order.findViewById(R.id.order_driver_take).performClick();
        assertEquals("The time to take this order has passed.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, shown(order, R.id.order_driver_take));
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(server.store.find("orders", "unique_id", "drv-o3").isNull("driver_username"));
    }
}
