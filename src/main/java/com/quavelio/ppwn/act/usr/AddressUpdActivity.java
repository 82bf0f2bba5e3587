package com.quavelio.ppwn.act.usr;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The address screen; its title comes from the manifest.
 */
public class AddressUpdActivity extends AppCompatActivity {
}
