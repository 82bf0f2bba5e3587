package com.quavelio.ppwn.act.crt;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The service screen; its title comes from the manifest.
 */
public class csact extends AppCompatActivity {
}
