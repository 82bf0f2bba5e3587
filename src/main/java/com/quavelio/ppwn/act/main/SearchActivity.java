/*
 * Holds the search text and label for the search tabs. onCreate fills the text from the intent,
 * sets up a pager of SearchAdapter pages and titles each tab from SearchTabEnum by position. The
 * search button asks each SearchProductFragment the fragment manager holds to search, and
 * getSearchText and getLabel expose the query.
 */
package com.quavelio.ppwn.act.main;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.adpt.app.SearchAdapter;
import com.quavelio.ppwn.frg.main.SearchProductFragment;
import com.quavelio.ppwn.hlp.Utility;

/**
 * The search screen (CTA 15): the search text, starting with the CTA's value, and one tab per
 * Utility.SearchTabEnum; the CTA's label narrows every search.
 */
public class SearchActivity extends AppCompatActivity {
    private EditText searchText;
    private String label;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lists_activity_search);
        searchText = findViewById(R.id.lists_search_text);
        searchText.setText(getIntent().getStringExtra(Utility.EXTRA_SELECTED_SEARCH_VALUE));
        label = getIntent().getStringExtra(Utility.EXTRA_SELECTED_SEARCH_LABEL);
        ViewPager pager = findViewById(R.id.lists_pager);
        pager.setAdapter(new SearchAdapter(getSupportFragmentManager()));
        TabLayout tabs = findViewById(R.id.lists_tabs);
        tabs.setupWithViewPager(pager);
        // Tab i takes the i-th SearchTabEnum title, so the enum needs at least as many constants
        // as the adapter has pages.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).setText(Utility.SearchTabEnum.values()[i].getTitleId());
        }
        findViewById(R.id.lists_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only fragments the manager holds at this moment are asked; other fragment types
                // are passed over by the instanceof check.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof SearchProductFragment) ((SearchProductFragment) fragment).search();
                }
            }
        });
    }

    public String getSearchText() {
        // Trimmed on each call, so surrounding spaces never reach a search.
        return searchText.getText().toString().trim();
    }

    public String getLabel() {
        // Null when the intent carried no label.
        return label;
    }
}
