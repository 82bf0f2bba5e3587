/*
 * Shows a fixed message for a newly placed order and closes the activity when the user confirms.
 * onCreateView inflates the layout, reads the selected order id from the activity's intent, sets
 * the toolbar title and confirm button in init, and on the first view creation takes the Order
 * from a chcact host and sets the content text. isFirst is cleared after that one-time setup and
 * set back in onDestroy.
 */
package com.quavelio.ppwn.frg.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.crt.chcact;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Order;

public class checknew extends Fragment {

    private static final String TAG = checknew.class.getSimpleName();

    private String unique_id;
    /**
     * True until the first onCreateView runs its one-time setup; onDestroy resets it for a later
     * instance lifecycle.
     */
    private Boolean isFirst = true;
    private Order order;
    private ViewHolder viewHolder;
    private View rootView;
    private StringRequest strReq;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_chk_nw, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());

        rootView.setTag(viewHolder);

        Intent i = getActivity().getIntent();
        // Null when the intent carries no such extra.
        unique_id = i.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);

        init();

        if (isFirst) {
            isFirst = false;
            if (getActivity() instanceof chcact) {
                // order stays null when the host is not a chcact.
                order = ((chcact) getActivity()).getOrder();
            }
            viewHolder.contentText.setText(getString(R.string.cart_checkout_new_content));
        }

        return rootView;
    }

    private void init() {
        viewHolder.toolbarText.setText(getString(R.string.cart_checkout_new_title));
        viewHolder.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming only finishes the host activity; nothing is sent.
                getActivity().finish();
            }
        });

        Utility.changeBackgroundColor(getContext(), viewHolder.confirmButton);
    }

    @Override
    public void onStop() {
        // Any request still held is cancelled once the fragment stops.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirst = true;
    }

    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView contentText;
        public final Button confirmButton;

        public ViewHolder(View v, Activity a) {
            // The toolbar title lives in the activity layout, the content and button in this
            // fragment's view.
            toolbarText = a.findViewById(R.id.toolbar_title);
            contentText = v.findViewById(R.id.content);
            confirmButton = v.findViewById(R.id.button_confirm);
        }
    }

}
