package com.quavelio.ppwn.act.crt;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The checkout screen; its title comes from the manifest.
 */
public class ctact extends AppCompatActivity {
}
