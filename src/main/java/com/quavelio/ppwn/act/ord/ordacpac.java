package com.quavelio.ppwn.act.ord;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The order accepted screen; its title comes from the manifest.
 */
public class ordacpac extends AppCompatActivity {
}
