package com.quavelio.ppwn.act.aut;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The login screen; its title comes from the manifest.
 */
public class LgnAct extends AppCompatActivity {
}
