package com.quavelio.ppwn.frg.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * The messages tab; it shows nothing of its own yet.
 */
public class MessageHeaderFragment extends Fragment {
    public static MessageHeaderFragment newInstance() {
        return new MessageHeaderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
