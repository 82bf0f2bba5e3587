package com.quavelio.ppwn.act.crt;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The cart screen; its title comes from the manifest.
 */
public class chact extends AppCompatActivity {
}
