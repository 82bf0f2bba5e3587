package com.quavelio.ppwn.act.ord;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The order screen; its title comes from the manifest.
 */
public class ordetact extends AppCompatActivity {
}
