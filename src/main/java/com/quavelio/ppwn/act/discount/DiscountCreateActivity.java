package com.quavelio.ppwn.act.discount;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The new discount screen; its title comes from the manifest.
 */
public class DiscountCreateActivity extends AppCompatActivity {
}
