/*
 * Hosts MyListFormFragment alone in a FrameLayout built in code, not inflated from a layout file.
 */
package com.quavelio.ppwn.act.mylist;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.frg.mylist.MyListFormFragment;

/**
 * The product form for a new product in the component of Utility.EXTRA_SELECTED_COMPONENT_ID;
 * RESULT_OK once saved.
 */
public class MyListCreateActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The container needs an id so the transaction can target it and so the fragment is
        // restored into it after a recreation.
        container.setId(R.id.account_container);
        setContentView(container);
        // Only on first creation; after a recreation the fragment manager re-adds the saved
        // fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.account_container, new MyListFormFragment()).commit();
        }
    }
}
