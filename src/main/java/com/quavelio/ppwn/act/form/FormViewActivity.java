package com.quavelio.ppwn.act.form;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The form screen; its title comes from the manifest.
 */
public class FormViewActivity extends AppCompatActivity {
}
