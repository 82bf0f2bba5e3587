package com.quavelio.ppwn.act.itm;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The reviews screen; its title comes from the manifest.
 */
public class itreact extends AppCompatActivity {
}
