package com.quavelio.ppwn.act.crt;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The order placed screen; its title comes from the manifest.
 */
public class chcact extends AppCompatActivity {
}
