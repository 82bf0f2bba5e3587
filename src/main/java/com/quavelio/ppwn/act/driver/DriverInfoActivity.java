package com.quavelio.ppwn.act.driver;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The driver screen; its title comes from the manifest.
 */
public class DriverInfoActivity extends AppCompatActivity {
}
