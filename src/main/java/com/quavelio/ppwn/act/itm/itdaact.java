package com.quavelio.ppwn.act.itm;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The add a discussion screen; its title comes from the manifest.
 */
public class itdaact extends AppCompatActivity {
}
