package com.quavelio.ppwn.act.main;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The labels screen; its title comes from the manifest.
 */
public class SearchLabelActivity extends AppCompatActivity {
}
