package com.quavelio.ppwn.act.mylistproductvariant;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The variant screen; its title comes from the manifest.
 */
public class MyListProductVariantUpdateActivity extends AppCompatActivity {
}
