package com.quavelio.ppwn.act.partner;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The partner screen; its title comes from the manifest.
 */
public class PartnerInfoActivity extends AppCompatActivity {
}
