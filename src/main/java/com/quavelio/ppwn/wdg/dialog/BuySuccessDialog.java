/*
 * Shows a purchase-success dialog with two buttons whose click handlers come from the caller;
 * setListener stores them and onCreateView attaches them, so setListener must run before the view
 * is built.
 */
package com.quavelio.ppwn.wdg.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.Utility;

public class BuySuccessDialog extends DialogFragment {

    private static final String TAG = "BuySuccessDialog";

    private View.OnClickListener continueListener;
    private View.OnClickListener cartListener;

    /**
     * Either listener may be null, which leaves that button with no action; a copy the system
     * recreates has both null, since nothing here restores them.
     */
    public void setListener(View.OnClickListener continueListener,
                            View.OnClickListener cartListener) {
        this.continueListener = continueListener;
        this.cartListener = cartListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_buy_success, container);
        // The title bar is removed while the dialog is built, before its content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Find UI components
        Button continueButton = v.findViewById(R.id.dialog_continue);
        Button cartButton = v.findViewById(R.id.dialog_cart);

        // Change text color
        Utility.changeTextColor(getContext(), continueButton);
        Utility.changeTextColor(getContext(), cartButton);

        // Set onClick listener
        continueButton.setOnClickListener(continueListener);
        // Neither click closes this dialog by itself, so a listener that should close it has to
        // call dismiss.
        cartButton.setOnClickListener(cartListener);

        return v;
    }
}
