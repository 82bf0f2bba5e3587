/*
 * Checks that ordacpac shows the checknew notice for an accepted order. It also checks that
 * OrderDriverFindActivity keeps showing a driver search for a courier order until a driver takes
 * it. Users are switched with login: the customer opens both screens, and a driver takes the order
 * through ordetact with the driver flag. A push then updates the search screen that is still open.
 */
package com.quavelio.ppwn.act.ord;

import static com.quavelio.ppwn.act.ord.ordetactTest.drive;
import static com.quavelio.ppwn.act.ord.ordetactTest.open;
import static com.quavelio.ppwn.act.ord.ordetactTest.push;
import static com.quavelio.ppwn.act.ord.ordetactTest.text;
import static com.quavelio.ppwn.frg.at.AccountFragmentTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.frg.cart.checknew;
import com.quavelio.ppwn.hlp.Utility;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;

import java.util.Collections;

public class OrderDriverFindActivityTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent order(Class<?> screen, String orderId) {
        return new Intent(app, screen).putExtra(Utility.EXTRA_SELECTED_ORDER_ID, orderId);
    }

    @Test
    public void anAcceptedOrderShowsTheNoticeAndACourierOrderItsDriverSearchUntilADriverTakesIt() throws Exception {
        login("carol");
        ordacpac accepted = open(order(ordacpac.class, "drv-o3"));
        // The notice is a fragment placed in the container, so it is awaited by type before the
        // toolbar title is read.
        assertTrue(idleUntil(() -> accepted.getSupportFragmentManager().findFragmentById(R.id.container) instanceof checknew));
        assertEquals("Order placed", text(accepted, R.id.toolbar_title));

        OrderDriverFindActivity search = open(order(OrderDriverFindActivity.class, "drv-o2"));
        assertTrue(idleUntil(() -> text(search, R.id.order_no).equals("D-1002")));
        assertEquals("Looking for a driver…", text(search, R.id.order_driver));

        login("bob");
        // The driver flag opens ordetact for the driver. drive presses the take button and expects
        // the order status it is given.
        drive(open(order(ordetact.class, "drv-o2").putExtra(Utility.EXTRA_DRIVER_FLAG, 1)), R.id.order_driver_take, "Status: Sent");
        login("carol");
        // A recent task whose top activity is OrderDriverFindActivity is registered, so the app
        // reports that screen in front when the push below is handled.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = new ComponentName(app, OrderDriverFindActivity.class);
        shadowOf(task).setTaskInfo(info);
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));
        push("category", "4", "title", "Order", "message", "A driver took D-1002", "view_uid", "drv-o2");
        // The push carries the order's view_uid, drv-o2, and the search screen opened earlier then
        // shows the driver who took the order in the previous step.
        assertTrue(idleUntil(() -> text(search, R.id.order_driver).equals("Driver: Bob Reed (B 1234 XY)")));
    }
}
