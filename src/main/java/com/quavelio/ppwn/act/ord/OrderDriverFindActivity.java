package com.quavelio.ppwn.act.ord;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The finding a driver screen; its title comes from the manifest.
 */
public class OrderDriverFindActivity extends AppCompatActivity {
}
