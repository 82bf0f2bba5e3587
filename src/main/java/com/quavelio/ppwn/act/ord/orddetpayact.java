package com.quavelio.ppwn.act.ord;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The payment detail screen; its title comes from the manifest.
 */
public class orddetpayact extends AppCompatActivity {
}
