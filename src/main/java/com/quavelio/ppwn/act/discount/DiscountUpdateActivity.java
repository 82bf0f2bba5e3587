package com.quavelio.ppwn.act.discount;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The discount screen; its title comes from the manifest.
 */
public class DiscountUpdateActivity extends AppCompatActivity {
}
