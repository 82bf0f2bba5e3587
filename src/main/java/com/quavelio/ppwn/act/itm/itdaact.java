/*
 * Sends one new comment for an item and closes on success. The send button checks the connection
 * and calls addDiscussion, which disables the button, posts the token, language, item id and
 * comment, and re-enables the button on any reply or error. A reply with a false error flag sets
 * RESULT_OK and finishes; a true flag shows the server's message and keeps the form open.
 */
package com.quavelio.ppwn.act.itm;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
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
 * Adds a discussion to the item of Utility.EXTRA_SELECTED_LIST_VIEW_ID; RESULT_OK once the server
 * took it.
 */
public class itdaact extends AppCompatActivity {
    private static final String TAG = itdaact.class.getSimpleName();
    private static final String TAG_ADD_DISCUSSION = "add_discussion";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_COMMENT = "comment";

    private PrefManager prefManager;
    /**
     * The last request sent, cancelled in onDestroy.
     */
    private StringRequest strReq;
    private EditText commentText;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_discussion_add);
        prefManager = new PrefManager(this);
        commentText = findViewById(R.id.item_comment);
        sendButton = findViewById(R.id.item_send);
        Utility.changeBackgroundColor(this, sendButton);
        sendButton.setOnClickListener(v -> {
            // The connection is checked at tap time, so an offline tap shows a toast and leaves
            // the button enabled.
            if (Utility.isOnline(this))
                addDiscussion();
            else
                Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        });
    }

    private void addDiscussion() {
        // Disabled while the request is out, so the same comment is not sent twice.
        sendButton.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_DISCUSSION_ADD, response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_ADD_DISCUSSION, Utility.TAG_LOG_RESPONSE, response));
            // Re-enabled before parsing, so a reply that is not valid JSON, which is only printed,
            // leaves the form usable.
            sendButton.setEnabled(true);
            try {
                JSONObject jObj = new JSONObject(response);
                if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                    setResult(RESULT_OK);
                    finish();
                } else
                    Toast.makeText(this, jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_DISCUSSION, Utility.TAG_LOG_ERROR, error.getMessage()));
            // A network error only logs and restores the button; the form stays as typed.
            sendButton.setEnabled(true);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // Parameters are read when Volley builds the body: the item id comes from the
                // intent then, and the comment is the field's text at that moment, sent untrimmed.
                params.put(TAG_VIEW_UID, getIntent().getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
                params.put(TAG_COMMENT, commentText.getText().toString());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_ADD_DISCUSSION);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (strReq != null)
            strReq.cancel();
    }
}
