/*
 * Checks that itreact lists every review of the item named in its intent. A review for that item
 * is written to the server's store before launch, and the list must show it after the reviews
 * already there.
 */
package com.quavelio.ppwn.act.itm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class itreactTest extends AppTestBase {

    @Test
    public void readAllReviewsOfAnItem() throws Exception {
        // The list is expected to hold three rows with this review last, at position 2, so it
        // comes after the two rows already loaded for this item.
        server.store.table("reviews").put(new JSONObject().put("item_view_uid", "item_p1").put("photo", "carol.png")
                .put("name", "Carol Park").put("comment", "Good value.").put("rating", 4));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), itreact.class).putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, "item_p1");
        itreact activity = Robolectric.buildActivity(itreact.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.account_list);
        assertTrue(idleUntil(() -> list.getAdapter() != null));
        assertEquals(3, list.getAdapter().getCount());
        View last = list.getAdapter().getView(2, null, list);
        assertEquals("Carol Park", ((TextView) last.findViewById(R.id.name)).getText().toString());
        assertEquals("Good value.", ((TextView) last.findViewById(R.id.comment)).getText().toString());
    }
}
