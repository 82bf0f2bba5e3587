package com.quavelio.ppwn.act.mylist;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The product screen; its title comes from the manifest.
 */
public class MyListUpdateActivity extends AppCompatActivity {
}
