/*
 * Hosts ItemDiscussionFragment in the item layout's container, under a toolbar whose title is
 * hidden.
 */
package com.quavelio.ppwn.act.itm;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.frg.im.ItemDiscussionFragment;

/**
 * The discussions of the item of Utility.EXTRA_SELECTED_LIST_VIEW_ID.
 */
public class itdact extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_act);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Added only on first creation; after recreation the fragment manager restores the
        // existing fragment, and adding again would stack a second one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new ItemDiscussionFragment()).commit();
    }
}
