/*
 * Exercises both search screens from their entry points. fromHome clicks a home menu entry and
 * returns the intent it starts, results waits for a given result count and reads the laid-out
 * titles, and search or toggle change the query before reading again. Text search must ignore case
 * and open the chosen item, and a search CTA fills in the text and narrows by its label. In label
 * search, checked labels combine, so each added label narrows the list and each removed one widens
 * it. products counts what an empty query is expected to find.
 */
package com.quavelio.ppwn.act.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.ap.AppViewActivity;
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.CTAButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The search screens: by text (CTA 15) and by labels (CTA 12, near me).
 */
public class SearchActivityTest extends AppTestBase {

    /** The intent the home's menu entry at that position starts. */
    private Intent fromHome(int position) throws Exception {
        // The store is changed before the home is built, so the home loads app1 with layout 4, the
        // layout whose frame this helper searches for drawer_list.
        server.store.find("apps", "view_uid", "app1").put("layout", 4);
        AppViewActivity home = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        android.view.ViewGroup frame = home.findViewById(R.id.app_frame);
        // The frame is filled after setup, so the menu is looked up only once the frame has a
        // child.
        assertTrue(idleUntil(() -> frame.getChildCount() > 0));
        AbsListView menu = frame.findViewById(R.id.drawer_list);
        // Position and id are passed as the same index. The activity started by the click is what
        // callers inspect.
        menu.performItemClick(null, position, position);
        return shadowOf(home).getNextStartedActivity();
    }

    /** The titles of the shown results, once the search answered with that many. */
    private static List<String> results(Activity activity, int count) {
        AbsListView list = activity.findViewById(R.id.lists_results);
        assertTrue("results: " + count, idleUntil(() -> list.getAdapter().getCount() == count));
        // The adapter count can match before the list has laid out its rows, so the looper is
        // idled another 100 ms to let getChildAt return them. Only laid-out children are read, not
        // every adapter row.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    /** How many products the stand-in holds: an empty search finds them all. */
    private static int products() throws Exception {
        int products = 0;
        for (int i = 0; i < server.store.table("items").length(); i++) {
            // optInt returns 0 for a missing type, so items without a type also count as products.
            if (server.store.table("items").getJSONObject(i).optInt("type") == 0) products++;
        }
        return products;
    }

    private static void search(SearchActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.lists_search_text)).setText(text);
        activity.findViewById(R.id.lists_search_button).performClick();
    }

    @Test
    public void searchByTextListsMatchingProductsAndARowOpensTheItem() throws Exception {
        Intent intent = fromHome(5);
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        results(activity, products());

        // The upper-case query still finds "Brown bread", so matching ignores case. Clicking that
        // row must open the item with its list view id.
        search(activity, "BROWN");
        assertEquals(Arrays.asList("Brown bread"), results(activity, 1));
        AbsListView list = activity.findViewById(R.id.lists_results);
        assertEquals("USD 2", ((TextView) list.getChildAt(0).findViewById(R.id.price)).getText().toString());
        list.getChildAt(0).performClick();
        Intent item = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItmVActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("lists_i2", item.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));

        // A query nothing matches must leave the list empty rather than keep the previous result.
        search(activity, "caviar");
        results(activity, 0);
    }

    @Test
    public void searchCtaStartsWithItsValueAndItsLabelNarrows() throws Exception {
        Activity home = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        CTAButton cta = new CTAButton();
        cta.type = 15;
        cta.value = "e";
        cta.label = "drink";
        Utility.CTAOnClick(home, cta, new PrefManager(home), null, null);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("e", ((EditText) activity.findViewById(R.id.lists_search_text)).getText().toString());
        // "Red apples" and "Brown bread" also contain "e" but are missing from the result, so the
        // CTA's label filters the text matches down to these two.
        assertEquals(Arrays.asList("Green tea", "Orange juice"), results(activity, 2));
    }

    /** Toggles the label of that name and waits for the products found with the new choice. */
    private static List<String> toggle(SearchLabelActivity activity, String name, int count) {
        RecyclerView labels = activity.findViewById(R.id.lists_labels);
        for (int i = 0; i < labels.getChildCount(); i++) {
            // Only laid-out checkboxes are searched by text, so callers must let the label list
            // fill before toggling a label.
            if (((CheckBox) labels.getChildAt(i)).getText().toString().equals(name)) labels.getChildAt(i).performClick();
        }
        return results(activity, count);
    }

    private static List<String> checked(SearchLabelActivity activity) {
        RecyclerView labels = activity.findViewById(R.id.lists_labels);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < labels.getChildCount(); i++) {
            CheckBox label = (CheckBox) labels.getChildAt(i);
            if (label.isChecked()) names.add(label.getText().toString());
        }
        return names;
    }

    @Test
    public void nearMeListsTheLabelsProductsAndEachToggleSearchesAgain() throws Exception {
        Intent intent = fromHome(6);
        assertEquals("food", intent.getStringExtra(Utility.EXTRA_SELECTED_SEARCH_LABEL));
        SearchLabelActivity activity = Robolectric.buildActivity(SearchLabelActivity.class, intent).setup().get();
        // The label passed from the home starts checked and finds four products; only the first
        // three titles are compared.
        assertEquals(Arrays.asList("Red apples", "Brown bread", "Wild honey"), results(activity, 4).subList(0, 3));
        RecyclerView labels = activity.findViewById(R.id.lists_labels);
        assertTrue(idleUntil(() -> labels.getChildCount() > 0));
        assertEquals(Arrays.asList("food"), checked(activity));

        // Checked labels narrow together: food alone gives four products, adding fresh gives
        // three, and adding fruit leaves only "Red apples". Unchecking food then widens the list
        // to two.
        assertEquals(Arrays.asList("Red apples", "Brown bread", "Cheese box"), toggle(activity, "fresh", 3));
        assertEquals(Arrays.asList("Red apples"), toggle(activity, "fruit", 1));
        assertEquals(Arrays.asList("Red apples", "Orange juice"), toggle(activity, "food", 2));
        // The remaining checks are read in display order, fresh then fruit.
        assertEquals(Arrays.asList("fresh", "fruit"), checked(activity));
    }

    @Test
    public void aLabelNoItemCarriesFindsNothingUntilUnchecked() throws Exception {
        Intent intent = new Intent(Robolectric.buildActivity(AppViewActivity.class).get(), SearchLabelActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_SEARCH_LABEL, "toys");
        SearchLabelActivity activity = Robolectric.buildActivity(SearchLabelActivity.class, intent).setup().get();
        // No item carries this label, so the first search finds nothing, yet the label still
        // appears checked among the seven shown.
        results(activity, 0);
        RecyclerView labels = activity.findViewById(R.id.lists_labels);
        assertTrue(idleUntil(() -> labels.getChildCount() == 7));
        assertEquals(Arrays.asList("toys"), checked(activity));
        // With no label checked the search is unfiltered and finds every product, the same count
        // an empty text search gives.
        toggle(activity, "toys", products());
        assertEquals(0, checked(activity).size());
    }
}
