/*
 * Drives the itdca discussion screen end to end under Robolectric. open builds the screen from an
 * intent and waits for an expected row count. row reads one rendered answer as "name: text", and
 * answer types into the reply field and presses send. One test reads and answers a thread as a
 * logged-in user. The other opens a thread by its discussion id alone and checks that sending is
 * refused without a login and with blank text.
 */
package com.quavelio.ppwn.act.itm;

import static com.quavelio.ppwn.frg.at.AccountFragmentTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class itdcaTest extends AppTestBase {

    /**
     * The item id is optional: with null, only the discussion id goes into the intent. Because the
     * row count is asserted here, every caller starts from a fully loaded thread instead of racing
     * the load.
     */
    private static itdca open(String item, String discussion, int rows) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), itdca.class)
                .putExtra(Utility.EXTRA_SELECTED_DISCSUSSION_VIEW_ID, discussion);
        if (item != null) intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, item);
        itdca activity = Robolectric.buildActivity(itdca.class, intent).setup().get();
        assertTrue("thread shown", idleUntil(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == rows));
        return activity;
    }

    private static ListView list(itdca activity) {
        return activity.findViewById(R.id.thread_list);
    }

    /** Name and text of the row shown at that position. */
    private static String row(itdca activity, int position) {
        // A null convertView has the adapter build the row from its data, so any position can be
        // read whether or not it is laid out on screen.
        View row = list(activity).getAdapter().getView(position, null, list(activity));
        return ((TextView) row.findViewById(R.id.name)).getText() + ": " + ((TextView) row.findViewById(R.id.comment)).getText();
    }

    private static void answer(itdca activity, String text) {
        ((EditText) activity.findViewById(R.id.thread_text)).setText(text);
        activity.findViewById(R.id.thread_send).performClick();
    }

    @Test
    public void openADiscussionAndAnswerIt() {
        login("alice");
        itdca activity = open("item_p1", "item_d1", 2);
        assertEquals("Carol Park: Is it organic?", row(activity, 0));
        assertEquals("Bob Reed: The label says so.", row(activity, 1));
        answer(activity, "Thanks, both.");
        // The new answer is appended after the two existing ones and carries the logged-in user's
        // name. The emptied field shows that a successful send clears the input.
        assertTrue(idleUntil(() -> list(activity).getAdapter().getCount() == 3));
        assertEquals("Alice Moss: Thanks, both.", row(activity, 2));
        assertEquals("", ((EditText) activity.findViewById(R.id.thread_text)).getText().toString());
    }

    @Test
    public void theAccountOpensItByTheDiscussionAloneAndAnAnswerNeedsALoginAndAText() {
        itdca activity = open(null, "acc-d2", 1);
        assertEquals("Alice Moss: When will it be back in stock?", row(activity, 0));
        answer(activity, "Any news?");
        assertTrue(idleUntil(() -> "Please log in first.".equals(ShadowToast.getTextOfLatestToast())));
        login("alice");
        // A single space is refused like no text at all, so whitespace alone does not count as an
        // answer.
        answer(activity, " ");
        assertTrue(idleUntil(() -> "Write your answer first.".equals(ShadowToast.getTextOfLatestToast())));
        // The answers table still holds one entry, so neither refused attempt reached the store.
        assertEquals(1, server.store.table("answers").length());
    }
}
