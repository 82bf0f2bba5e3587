/*
 * A tab bar with one tab per component of an App, each tab a custom TextView showing the
 * component's name. createTabs rebuilds every tab each time it is called.
 */
package com.quavelio.ppwn.wdg.tl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.model.App;
import com.quavelio.ppwn.model.Component;

/**
 * The app's tab bar: one tab per component, named after it.
 */
public class avtl extends TabLayout {
    public avtl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void createTabs(App app) {
        // Clears the old tabs first, so a second call does not add duplicates.
        removeAllTabs();
        for (Component component : app.components) {
            TextView text = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.tab_app_view, this, false);
            text.setText(component.name);
            // The one-argument addTab selects the tab when the bar is empty, so the first
            // component starts selected.
            addTab(newTab().setCustomView(text));
        }
    }
}
