/*
 * Shows one component in a fragment whose entire view comes from componentgenerator.generateView,
 * fed with the component, header and app handed to newInstance.
 */
package com.quavelio.ppwn.frg.cmpt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quavelio.ppwn.hlp.componentgenerator;
import com.quavelio.ppwn.model.App;
import com.quavelio.ppwn.model.Component;

/**
 * A component's page, opened from the list, grid and flex menus.
 */
public class ComponentViewFragment extends Fragment {
    private Component component;
    private int header;
    private App app;

    /**
     * The three values are kept only in fields, not in the arguments Bundle, so only the instance
     * built here has them.
     */
    public static ComponentViewFragment newInstance(Component component, int header, App app) {
        ComponentViewFragment fragment = new ComponentViewFragment();
        fragment.component = component;
        fragment.header = header;
        fragment.app = app;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last argument passed to generateView is null; the container is handed over as the
        // view's parent.
        return componentgenerator.generateView(getContext(), container, component, header, app, null);
    }
}
