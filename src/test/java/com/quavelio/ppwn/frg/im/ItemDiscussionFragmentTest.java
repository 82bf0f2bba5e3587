/*
 * Robolectric tests for the itdact discussion list of an item, run against the fixture server from
 * AppTestBase. Each test builds the screen from an intent carrying an item uid and then checks the
 * rendered list, the notice for an empty list, and which intent the screen starts. The last test
 * goes the whole way round. The list starts itdaact for a result, the form posts a question, the
 * new row is read back from server.store, and RESULT_OK is handed to the list, which then shows
 * one more row. The tests wait on the conditions passed to idleUntil, because the data arrives
 * from a request.
 */
package com.quavelio.ppwn.frg.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.itm.itdaact;
import com.quavelio.ppwn.act.itm.itdact;
import com.quavelio.ppwn.act.itm.itdca;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ItemDiscussionFragmentTest extends AppTestBase {

    /**
     * Every screen here reads the item uid from EXTRA_SELECTED_LIST_VIEW_ID, so this one helper
     * builds both the list intent and the intents compared later.
     */
    private static Intent intent(Class<?> type, String uid) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, uid);
    }

    private static itdact launch(String uid) {
        // setup() takes the activity through create, start and resume, so its views can be looked
        // up at once, though the discussions may not have arrived yet.
        return Robolectric.buildActivity(itdact.class, intent(itdact.class, uid)).setup().get();
    }

    private static int rows(itdact activity) {
        ListView list = activity.findViewById(R.id.discussion_list);
        // Returning -1 while no adapter is attached keeps a condition such as rows == 2 false,
        // instead of throwing, until the list has been filled.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    @Test
    public void listsTheDiscussionsAndOpensAThread() {
        itdact activity = launch("item_p1");
        assertTrue(idleUntil(() -> rows(activity) == 2));
        assertEquals("Discussions", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        ListView list = activity.findViewById(R.id.discussion_list);
        // Asking the adapter for position 1 builds the second row directly, whether or not the
        // ListView has laid that row out as a child.
        View reply = list.getAdapter().getView(1, null, list);
        assertEquals("Market Hall", ((TextView) reply.findViewById(R.id.name)).getText().toString());
        assertEquals("Yes, certified.", ((TextView) reply.findViewById(R.id.comment)).getText().toString());
        assertEquals("2024-03-01 10:30:00", ((TextView) reply.findViewById(R.id.date)).getText().toString());
        // The thread intent has to carry both ids: the item uid passed in at launch and item_d2,
        // the uid of the row that was clicked.
        reply.findViewById(R.id.view_discussion).performClick();
        Intent thread = shadowOf(activity).getNextStartedActivity();
        assertEquals(itdca.class.getName(), thread.getComponent().getClassName());
        assertEquals("item_p1", thread.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
        assertEquals("item_d2", thread.getStringExtra(Utility.EXTRA_SELECTED_DISCSUSSION_VIEW_ID));
    }

    @Test
    public void leavingBeforeTheDiscussionsArriveStillShowsThem() {
        ActivityController<itdact> controller;
        // Holding the store keeps the server from answering until the screen is stopped.
        synchronized (server.store) {
            controller = Robolectric.buildActivity(itdact.class, intent(itdact.class, "item_p1")).setup();
            // The screen is stopped while the answer is held back, so the discussions can only
            // arrive after onStop, and the restart must still show both rows.
            controller.pause().stop();
        }
        controller.start().resume();
        assertTrue(idleUntil(() -> rows(controller.get()) == 2));
    }

    @Test
    public void anEmptyListShowsItsNoticeAndAddingNeedsALogin() {
        itdact activity = launch("item_v1");
        // item_v1 has no discussions, so the notice becomes visible and the list is set to GONE
        // rather than left empty.
        assertTrue(idleUntil(() -> activity.findViewById(R.id.no_discussion_text).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, activity.findViewById(R.id.discussion_list).getVisibility());
        // No login is stored in this test, so the add button gives the not_login_error toast and
        // starts nothing, which is why the next started activity is null.
        activity.findViewById(R.id.add_discussion_fab).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_login_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void addingADiscussionReloadsTheList() {
        // The login is stored before launch, so the add button goes to the form instead of the
        // login toast.
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-alice", "bearer-alice");
        itdact activity = launch("item_p1");
        assertTrue(idleUntil(() -> rows(activity) == 2));
        activity.findViewById(R.id.add_discussion_fab).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(itdaact.class.getName(), request.intent.getComponent().getClassName());

        // Building the form from the request intent hands it the same item uid that the list was
        // opened with.
        itdaact form = Robolectric.buildActivity(itdaact.class, request.intent).setup().get();
        // An empty comment is refused with a toast and the form stays open; the assertion that the
        // form finishes comes only after text is entered.
        form.findViewById(R.id.item_send).performClick();
        assertTrue(idleUntil(() -> "Write your question first.".equals(ShadowToast.getTextOfLatestToast())));
        ((TextView) form.findViewById(R.id.item_comment)).setText("Does it come in 500g?");
        form.findViewById(R.id.item_send).performClick();
        assertTrue(idleUntil(form::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JSONArray discussions = server.store.table("discussions");
        // The newly posted discussion is the last element of the discussions table, stored with
        // the comment text and with the username alice that belongs to the tok-alice login.
        assertEquals("Does it come in 500g?", discussions.optJSONObject(discussions.length() - 1).optString("comment"));
        assertEquals("alice", discussions.optJSONObject(discussions.length() - 1).optString("username"));

        // Delivering RESULT_OK with the original request intent is what makes the list reload,
        // taking it from 2 rows to 3.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertTrue(idleUntil(() -> rows(activity) == 3));
    }
}
