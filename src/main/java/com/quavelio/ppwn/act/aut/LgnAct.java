/*
 * Login form that trades a user name and password for tokens. A click runs login, which first
 * marks every blank field, then checks the connection and disables the button while one request is
 * in flight. The request posts the trimmed user name, the password exactly as typed, and the
 * language. A reply without the error flag stores the user token and the bearer token through
 * PrefManager.setLogin, sets RESULT_OK and closes the screen. A flagged reply shows the server's
 * message, a network failure shows the connection error, and every reply re-enables the button.
 */
package com.quavelio.ppwn.act.aut;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login screen: posts the user name and password; on success keeps the user and bearer tokens
 * and returns RESULT_OK.
 */
public class LgnAct extends AppCompatActivity {
    private static final String TAG = LgnAct.class.getSimpleName();
    /**
     * Labels both the log lines and the queued request.
     */
    private static final String TAG_LOGIN = "login";
    private static final String TAG_USERNAME = "username";
    private static final String TAG_PASSWORD = "password";
    /**
     * Key of the second token in a successful reply, stored next to the user token.
     */
    private static final String TAG_BEARER_TOKEN = "bearer_token";

    private EditText usernameText;
    private EditText passwordText;
    private Button loginButton;
    private PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lists_activity_login);
        usernameText = findViewById(R.id.lists_username);
        passwordText = findViewById(R.id.lists_password);
        loginButton = findViewById(R.id.lists_login);
        prefManager = new PrefManager(this);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    /**
     * A field that is blank after trimming counts as empty, so "   " fails. The error text is
     * built from the field's label string.
     */
    private boolean isFilled(EditText field, int labelId) {
        if (field.getText().toString().trim().isEmpty()) {
            field.setError(getString(R.string.form_error_empty, getString(labelId)));
            return false;
        }
        return true;
    }

    private void login() {
        // The single bar evaluates both checks, so an empty user name and an empty password are
        // both marked at once. With a double bar, the password check would be skipped.
        if (!isFilled(usernameText, R.string.lists_username) | !isFilled(passwordText, R.string.lists_password)) return;
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled so that repeated taps cannot post several logins while one is pending.
        loginButton.setEnabled(false);
        StringRequest strReq = new StringRequest(Request.Method.POST, Utility.URL_LOGIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOGIN, Utility.TAG_LOG_RESPONSE, response));
                // Re-enabled before parsing, so the form stays usable after a server error or a
                // malformed reply.
                loginButton.setEnabled(true);
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getBoolean(Utility.TAG_ERROR)) {
                        Toast.makeText(LgnAct.this, jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // If either token key is missing, a JSONException skips storing, setting the
                    // result and finishing, and the screen stays open.
                    prefManager.setLogin(jObj.getString(Utility.TAG_TOKEN), jObj.getString(TAG_BEARER_TOKEN));
                    setResult(RESULT_OK);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOGIN, Utility.TAG_LOG_ERROR, error.getMessage()));
                loginButton.setEnabled(true);
                Toast.makeText(LgnAct.this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only the user name is trimmed; spaces in the password are sent as they are.
                params.put(TAG_USERNAME, usernameText.getText().toString().trim());
                params.put(TAG_PASSWORD, passwordText.getText().toString());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOGIN);
    }
}
