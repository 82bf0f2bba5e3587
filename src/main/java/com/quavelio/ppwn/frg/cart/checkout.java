/*
 * Shows payment instructions for a checked-out order and lets the user open its payment details or
 * go on to confirm payment. onCreateView reads the selected order id from the activity intent,
 * styles and wires the buttons in init, and on the first view creation takes the Order from a
 * chcact host and fills the total, confirmation code, bank account and warning texts. Both buttons
 * start an order activity with the same order id extra; confirming also finishes this activity so
 * Back does not return here. isFirst limits the order load to the first view of the fragment
 * instance and is reset in onDestroy.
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
import com.quavelio.ppwn.act.ord.ordconpayac;
import com.quavelio.ppwn.act.ord.orddetpayact;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Order;

import java.text.NumberFormat;
import java.util.Locale;

public class checkout extends Fragment {

    private static final String TAG = checkout.class.getSimpleName();

    private static final String TAG_VIEW_CHECKOUT = "view_checkout";

    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_ORDER = "order";

    private String unique_id;
    /**
     * Guards the one-time order load in onCreateView; reset in onDestroy.
     */
    private Boolean isFirst = true;
    private Order order;
    private PrefManager prefManager;
    private ViewHolder viewHolder;
    private View rootView;
    private StringRequest strReq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_check, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());

        rootView.setTag(viewHolder);

        Intent i = getActivity().getIntent();
        // Passed unchanged to both activities started from the buttons.
        unique_id = i.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);

        init();

        // Runs after init, so the views loadOrder fills are already set up.
        if (isFirst) {
            isFirst = false;
            if (getActivity() instanceof chcact) {
                // order must be set before loadOrder, which reads its fields directly.
                order = ((chcact) getActivity()).getOrder();
            }
            loadOrder();
        }

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());
        viewHolder.toolbarText.setText(getString(R.string.cart_checkout_title));

        Utility.changeTextColor(getContext(), viewHolder.totalPaymentLabelView);
        Utility.changeTextColor(getContext(), viewHolder.detailButton);
        Utility.changeTextColor(getContext(), viewHolder.paymentMethodLabelView);
        Utility.changeBackgroundColor(getContext(), viewHolder.confirmButton);

        viewHolder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), orddetpayact.class);
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, unique_id);
                // The detail screen opens on top of this one, which stays on the back stack.
                startActivity(intent);
            }
        });

        viewHolder.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), ordconpayac.class);
                i.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, unique_id);
                startActivity(i);
                // Finishing after starting ordconpayac removes this screen, so Back skips it.
                getActivity().finish();
            }
        });
    }

    private void loadOrder() {
        // Currency, a space, then the total with the locale's digit grouping; under an English
        // locale a currency C and total 150000 give "C 150,000".
        viewHolder.totalPaymentView.setText(String.format(Locale.getDefault(), "%s %s",
                order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price)));

        // The resource string is a format pattern filled with the confirmation code.
        viewHolder.informationView.setText(String.format(Locale.getDefault(), getString(R.string.checkout_information),
                order.confirmation_code));


        // The account number and name fill the pattern in that order.
        viewHolder.bcaAccountView.setText(String.format(Locale.getDefault(), getString(R.string.checkout_bank_account),
                order.bca_account_number, order.bca_account_name));

        // reject_day and reject_date fill the warning pattern in that order.
        viewHolder.warningView.setText(String.format(Locale.getDefault(), getString(R.string.checkout_warning),
                order.reject_day, order.reject_date));
    }

    @Override
    public void onStop() {
        // A request still held is cancelled when the fragment stops.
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
        public final TextView totalPaymentLabelView;
        public final TextView totalPaymentView;
        public final TextView paymentMethodLabelView;
        public final TextView informationView;
        public final TextView warningView;
        public final TextView bcaAccountView;
        public final Button detailButton;
        public final Button confirmButton;

        public ViewHolder(View v, Activity a) {
            // The toolbar title is found in the activity layout; every other view comes from the
            // fragment's root.
            toolbarText = a.findViewById(R.id.toolbar_title);
            totalPaymentLabelView = v.findViewById(R.id.total_payment_label);
            totalPaymentView = v.findViewById(R.id.total_payment);
            paymentMethodLabelView = v.findViewById(R.id.payment_method_label);
            informationView = v.findViewById(R.id.information);
            warningView = v.findViewById(R.id.warning);
            bcaAccountView = v.findViewById(R.id.payment_method_bca_account);
            detailButton = v.findViewById(R.id.view_detail);
            confirmButton = v.findViewById(R.id.button_confirm);
        }
    }

}
