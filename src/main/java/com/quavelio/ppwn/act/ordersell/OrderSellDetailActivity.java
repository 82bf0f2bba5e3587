package com.quavelio.ppwn.act.ordersell;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The sold order screen; its title comes from the manifest.
 */
public class OrderSellDetailActivity extends AppCompatActivity {
}
