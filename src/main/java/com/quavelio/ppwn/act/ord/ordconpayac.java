package com.quavelio.ppwn.act.ord;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The payment confirmation screen; its title comes from the manifest.
 */
public class ordconpayac extends AppCompatActivity {
}
