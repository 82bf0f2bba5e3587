package com.quavelio.ppwn.act.act;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The account screen; its title comes from the manifest.
 */
public class AcAct extends AppCompatActivity {
}
