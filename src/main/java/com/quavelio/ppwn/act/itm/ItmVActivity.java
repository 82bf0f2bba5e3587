package com.quavelio.ppwn.act.itm;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The item screen; its title comes from the manifest.
 */
public class ItmVActivity extends AppCompatActivity {
}
