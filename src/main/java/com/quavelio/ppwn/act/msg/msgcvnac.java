package com.quavelio.ppwn.act.msg;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The conversation screen; its title comes from the manifest.
 */
public class msgcvnac extends AppCompatActivity {
}
