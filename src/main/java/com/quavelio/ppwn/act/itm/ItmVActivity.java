package com.quavelio.ppwn.act.itm;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The item screen; its title comes from the manifest.
 */
public class ItmVActivity extends AppCompatActivity {

    /**
     * Closes the page whose fragment is done (a dialog opened from it was closed).
     */
    public void finishFragment() {
        finish();
    }
}
