package com.quavelio.ppwn.act.mylist;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The new product screen; its title comes from the manifest.
 */
public class MyListCreateActivity extends AppCompatActivity {
}
