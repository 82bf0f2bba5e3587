package com.quavelio.ppwn.act.act;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The wallet screen; its title comes from the manifest.
 */
public class AccountBalanceAct extends AppCompatActivity {
}
