/*
 * Follows messages through msgcvnac from several entry points: an item page, the partner screen's
 * message headers, an admin contact intent and a broadcast push. open waits only for an adapter,
 * so callers assert counts themselves, while send waits for the row count that proves the message
 * arrived. login switches the current user between steps while the same intents are reused. This
 * checks each side of one conversation against the shared server store.
 */
package com.quavelio.ppwn.act.msg;

import static com.quavelio.ppwn.frg.at.AccountFragmentTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.aut.LgnAct;
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.act.itm.ItmVActivityTest;
import com.quavelio.ppwn.act.partner.PartnerInfoActivity;
import com.quavelio.ppwn.frg.main.MessageHeaderFragment;
import com.quavelio.ppwn.frg.partner.PartnerInfoFragmentTest;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class msgcvnacTest extends AppTestBase {

    /** The conversation screen of the intent, once its messages are shown. */
    private static msgcvnac open(Intent intent) {
        msgcvnac activity = Robolectric.buildActivity(msgcvnac.class, intent).setup().get();
        assertTrue("messages shown", idleUntil(() -> list(activity).getAdapter() != null));
        return activity;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.thread_list);
    }

    /** Name and text of the row shown at that position. */
    private static String row(ListView list, int position) {
        android.view.View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.name)).getText() + ": " + ((TextView) row.findViewById(R.id.comment)).getText();
    }

    private static void send(msgcvnac activity, String text, int rows) {
        ((EditText) activity.findViewById(R.id.thread_text)).setText(text);
        activity.findViewById(R.id.thread_send).performClick();
        assertTrue("sent", idleUntil(() -> list(activity).getAdapter().getCount() == rows));
    }

    /**
     * The sender type is fixed at 2, the value the stored admin message's from_type shows for the
     * logged-in user. toType and the view id choose the other end.
     */
    private static Intent conversation(int toType, String to) {
        return new Intent(RuntimeEnvironment.getApplication(), msgcvnac.class).putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2)
                .putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, toType).putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, to);
    }

    @Test
    public void messageASellerFromTheItemPageAndReplyFromTheMessagesTab() {
        login("bob");
        ItmVActivity item = ItmVActivityTest.launch("acc-pi1");
        // The message button starts the conversation. started returns that intent, so the same
        // conversation can be reopened later for the buyer.
        item.findViewById(R.id.button_message).performClick();
        Intent fromItem = ItmVActivityTest.started(item);
        msgcvnac bobs = open(fromItem);
        EditText text = bobs.findViewById(R.id.thread_text);
        // The field is prefilled with text whose first line names the item, so sending at once
        // without typing is accepted and yields one row.
        assertTrue(text.getText().toString().startsWith("Pancakes\n"));
        bobs.findViewById(R.id.thread_send).performClick();
        assertTrue(idleUntil(() -> list(bobs).getAdapter().getCount() == 1));
        // A successful send clears the field.
        assertEquals("", text.getText().toString());

        login("alice");
        // The account flags are set for the newly logged-in user before the partner screen is
        // built; tab 2 of that screen holds the message headers.
        new PrefManager(RuntimeEnvironment.getApplication()).setAccountFlags(0, 0, 1);
        PartnerInfoActivity partner = PartnerInfoFragmentTest.partner();
        PartnerInfoFragmentTest.selectTab(partner, 2);
        ListView headers = PartnerInfoFragmentTest.page(partner, MessageHeaderFragment.class).findViewById(R.id.account_list);
        assertTrue(idleUntil(() -> headers.getAdapter() != null));
        // The buyer's message just sent comes first, above a header already in the store.
        assertEquals(2, headers.getAdapter().getCount());
        assertTrue(row(headers, 0).startsWith("Bob Reed: Pancakes\n"));
        assertEquals("Carol Park: Yes, until noon.", row(headers, 1));
        // Clicking a header opens its conversation, which holds only the buyer's message until the
        // reply makes two.
        headers.performItemClick(headers.getAdapter().getView(0, null, headers), 0, 0);
        msgcvnac alices = open(shadowOf(partner).getNextStartedActivity());
        assertEquals(1, list(alices).getAdapter().getCount());
        send(alices, "Yes, we have them.", 2);

        login("bob");
        // Reopening the buyer's original intent shows both sides. The reply appears under the
        // shop's name, not the replying user's, because it was sent from the partner side.
        ListView both = list(open(fromItem));
        assertEquals(2, both.getAdapter().getCount());
        assertTrue(row(both, 0).startsWith("Bob Reed: Pancakes\n"));
        assertEquals("Alice's Kitchen: Yes, we have them.", row(both, 1));
    }

    @Test
    public void contactTheAdminAndAnEmptyMessageIsRefused() throws Exception {
        login("bob");
        msgcvnac activity = open(new Intent(RuntimeEnvironment.getApplication(), msgcvnac.class)
                .putExtra(Utility.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 1));
        // Sending with an empty field shows a toast and stores nothing, so the messages table
        // keeps its two entries.
        activity.findViewById(R.id.thread_send).performClick();
        assertTrue(idleUntil(() -> "Write a message first.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(2, server.store.table("messages").length());
        send(activity, "Do you open on Sundays?", 1);
        // Index 2 is the entry just added after the existing two. The admin flag routes it from
        // the user, type 2, to app1, type 1.
        JSONObject sent = server.store.table("messages").getJSONObject(2);
        assertEquals("bob 2 -> app1 1", sent.get("from_view_uid") + " " + sent.get("from_type") + " -> " + sent.get("to_view_uid") + " " + sent.get("to_type"));
    }

    @Test
    public void loginIsAskedFirst() {
        // Without a login the screen first asks LgnAct for a result, and a cancelled login makes
        // it finish.
        msgcvnac cancelled = Robolectric.buildActivity(msgcvnac.class, conversation(0, "item_partner1")).setup().get();
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());

        msgcvnac activity = Robolectric.buildActivity(msgcvnac.class, conversation(0, "item_partner1")).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LgnAct.class.getName(), request.intent.getComponent().getClassName());
        login("bob");
        // After a successful login the same screen instance goes on to load its messages without
        // being rebuilt.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(idleUntil(() -> list(activity).getAdapter() != null));
    }

    @Test
    public void aPushAboutTheOpenConversationReloadsIt() throws Exception {
        login("carol");
        msgcvnac activity = open(conversation(1, "acc-app-alice"));
        assertEquals(2, list(activity).getAdapter().getCount());
        // The message is written straight to the store, so the open screen shows it only after a
        // reload.
        server.store.table("messages").put(new JSONObject().put("from_type", 1).put("from_view_uid", "acc-app-alice")
                .put("to_type", 2).put("to_view_uid", "carol").put("message", "Open today too.").put("creation_date", "2024-03-16 08:00:00"));
        // As FirebaseMessagingService sends it: the sender is the "to" end.
        Intent push = new Intent(Utility.BROADCAST_FILTER_MESSAGE).putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2)
                .putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, "carol").putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
        // A copy of push is sent, so push itself gets no to-view id yet. This copy names a
        // different conversation.
        activity.sendBroadcast(new Intent(push).putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, "item_app2"));
        // A reload that should not happen cannot be awaited, so the test idles half a second of
        // wall time and ignores the result before checking that the count is unchanged.
        long waited = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > waited);
        assertEquals(2, list(activity).getAdapter().getCount());
        // The same push now names the open conversation's other end, so the screen reloads and
        // shows the third message under the shop's name.
        activity.sendBroadcast(push.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, "acc-app-alice"));
        assertTrue(idleUntil(() -> list(activity).getAdapter().getCount() == 3));
        assertEquals("Alice's Kitchen: Open today too.", row(list(activity), 2));
    }
}
