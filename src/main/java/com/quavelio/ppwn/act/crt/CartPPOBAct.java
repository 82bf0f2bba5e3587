package com.quavelio.ppwn.act.crt;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.frg.cart.PaymentTypeFragment;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.CartSupplier;

/**
 * The payment point purchase screen: the payment type picker for the seller given by Utility.EXTRA_SELECTED_APP_VIEW_ID;
 * the choice is kept in getCart().
 */
public class CartPPOBAct extends AppCompatActivity {
    private final CartSupplier cart = new CartSupplier();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart_host);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        cart.supplier_view_uid = getIntent().getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID);
        cart.payment_type_id = -1;
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PaymentTypeFragment()).commit();
        }
    }

    public CartSupplier getCart() {
        return cart;
    }
}
