package com.quavelio.ppwn.act.form;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.frg.form.FormViewFragment;
import com.quavelio.ppwn.hlp.Utility;

/**
 * The form a web page links to (Utility.EXTRA_SELECTED_FORM_ID), shown by FormViewFragment as the
 * driver registration shows its form; send saves the answers, which closes the screen.
 */
public class FormViewActivity extends AppCompatActivity {
    private FormViewFragment formViewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_activity);
        if (savedInstanceState == null) {
            formViewFragment = FormViewFragment.newInstance(0, getIntent().getStringExtra(Utility.EXTRA_SELECTED_FORM_ID));
            getSupportFragmentManager().beginTransaction().add(R.id.container_form, formViewFragment).commit();
        } else {
            formViewFragment = (FormViewFragment) getSupportFragmentManager().findFragmentById(R.id.container_form);
        }
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (formViewFragment.validate()) formViewFragment.saveOnline();
            }
        });
    }
}
