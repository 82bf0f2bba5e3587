package com.quavelio.ppwn.act.itm;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The discussions screen; its title comes from the manifest.
 */
public class itdact extends AppCompatActivity {
}
