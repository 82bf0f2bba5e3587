package com.quavelio.ppwn.act.crt;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The payment point screen; its title comes from the manifest.
 */
public class CartPPOBAct extends AppCompatActivity {
}
