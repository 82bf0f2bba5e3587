package com.quavelio.ppwn.act.itm;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The discussion screen; its title comes from the manifest.
 */
public class itdca extends AppCompatActivity {
}
