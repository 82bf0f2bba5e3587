/*
 * Shows a three-column grid of labels above a product-search fragment placed in lists_frame, and
 * keeps the label list that both rely on. setLabels fills that list and refreshes the grid.
 * getLabels turns the list into the filter string, and search forwards a new search to the
 * fragment when it is the one in the frame. Before the first setLabels call, the filter is the
 * single label from the launch intent.
 */
package com.quavelio.ppwn.act.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.adpt.app.SearchLabelAdapter;
import com.quavelio.ppwn.frg.main.SearchProductFragment;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Label;

import java.util.ArrayList;

/**
 * The labels screen (CTA 12, near me): the labels as toggles and the products carrying every
 * checked label, starting with the CTA's label.
 */
public class SearchLabelActivity extends AppCompatActivity {
    /**
     * The grid's adapter is built on this list object, which is why setLabels clears and refills
     * it instead of assigning a new list.
     */
    private final ArrayList<Label> labels = new ArrayList<>();
    private SearchLabelAdapter labelAdapter;
    private String label;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lists_activity_search_label);
        label = getIntent().getStringExtra(Utility.EXTRA_SELECTED_SEARCH_LABEL);
        RecyclerView labelList = findViewById(R.id.lists_labels);
        labelList.setLayoutManager(new GridLayoutManager(this, 3));
        labelAdapter = new SearchLabelAdapter(labels);
        labelList.setAdapter(labelAdapter);
        // Only on first creation: after a recreation the fragment manager restores the fragment
        // itself, and replacing it again would discard its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.lists_frame, new SearchProductFragment()).commit();
        }
    }

    /**
     * Searches again with the checked labels.
     */
    public void search() {
        // This is null, or another fragment, while nothing suitable is in the frame; the
        // instanceof check then makes the call do nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.lists_frame);
        if (fragment instanceof SearchProductFragment) ((SearchProductFragment) fragment).search();
    }

    /**
     * The checked labels' names, comma-separated; the opening label until the server lists them.
     */
    public String getLabels() {
        // The list stays empty until setLabels has run, so the intent's label is returned as it
        // is, possibly null.
        if (labels.isEmpty()) return label;
        StringBuilder names = new StringBuilder();
        for (Label l : labels) {
            // Only labels with status 1 count, and a comma goes before every name but the first:
            // with A and C checked out of A, B, C the result is "A,C". With none checked the
            // result is an empty string.
            if (l.status == 1) names.append(names.length() > 0 ? "," : "").append(l.name);
        }
        return names.toString();
    }

    public void setLabels(ArrayList<Label> found) {
        labels.clear();
        labels.addAll(found);
        labelAdapter.notifyDataSetChanged();
    }
}
