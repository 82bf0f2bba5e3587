package com.quavelio.ppwn.act.ord;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The payment screen; its title comes from the manifest.
 */
public class ordcpact extends AppCompatActivity {
}
