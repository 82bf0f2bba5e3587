/*
 * Puts PartnerInfoFragment into the account container of the account layout, once per fresh start.
 */
package com.quavelio.ppwn.act.partner;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.frg.partner.PartnerInfoFragment;

/**
 * The partner screen: hosts PartnerInfoFragment under a toolbar whose title the fragment sets.
 */
public class PartnerInfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity);
        // After recreation, the fragment manager restores the fragment, so replacing it again
        // would discard that instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.account_container, PartnerInfoFragment.newInstance()).commit();
        }
    }
}
