package com.quavelio.ppwn.act.act;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.frg.at.AccountFragment;

/**
 * The account screen: hosts AccountFragment under a toolbar whose title the fragment sets.
 */
public class AcAct extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.account_container, AccountFragment.newInstance()).commit();
        }
    }
}
