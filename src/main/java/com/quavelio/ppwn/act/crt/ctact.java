package com.quavelio.ppwn.act.crt;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.frg.cart.CartFragment;
import com.quavelio.ppwn.model.CartSupplier;

/**
 * The checkout screen: hosts CartFragment and, in the same container, its courier, service and
 * payment pickers, which share the cart through getCart().
 */
public class ctact extends AppCompatActivity {
    private CartSupplier cart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart_host);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new CartFragment()).commit();
        }
    }

    public CartSupplier getCart() {
        return cart;
    }

    public void setCart(CartSupplier cart) {
        this.cart = cart;
    }
}
