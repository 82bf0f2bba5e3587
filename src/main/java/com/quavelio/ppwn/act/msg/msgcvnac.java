/*
 * Shows a message thread between two ends and lets the user post to it. The ends are read once
 * from the launch intent, and params builds the POST body that both the load and the send share
 * from them. Nothing loads before a login: the login screen is started instead, and the thread
 * loads on RESULT_OK or the screen closes. A successful send clears the box and reloads, and while
 * the screen is resumed a message broadcast for the same recipient also triggers a reload.
 */
package com.quavelio.ppwn.act.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.aut.LgnAct;
import com.quavelio.ppwn.adpt.msg.MessageAdapter;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Message;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversation between the two ends of its extras (Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE /
 * _FROM_VIEW_ID, the user when not given, and _TO_TYPE / _TO_VIEW_ID; with
 * EXTRA_SELECTED_MESSAGE_ADMIN_FLAG 1 and no other end, the shop's admin): its messages oldest first
 * and a box, prefilled with EXTRA_SELECTED_MESSAGE_CONTENT, to write one. It asks for a login first,
 * and reloads when a push about it arrives while it is on top.
 */
public class msgcvnac extends AppCompatActivity {
    private static final String TAG = msgcvnac.class.getSimpleName();
    private static final String TAG_VIEW_MESSAGE = "view_message";
    private static final String TAG_SEND_MESSAGE = "send_message";
    /**
     * Key of the reply's message array, which Message.fromConversation turns into the list's rows.
     */
    private static final String TAG_MESSAGES = "messages";
    /**
     * Request parameter names for the two ends, filled in by params.
     */
    private static final String TAG_FROM_TYPE = "from_type";
    private static final String TAG_FROM_VIEW_UID = "from_view_uid";
    private static final String TAG_TO_TYPE = "to_type";
    private static final String TAG_TO_VIEW_UID = "to_view_uid";
    /** End types: 0 a partner, 1 an app (the shop), 2 a user. */
    private static final int TYPE_APP = 1;
    /**
     * Default sender type when the intent gives none.
     */
    private static final int TYPE_USER = 2;

    /**
     * Set only in onCreate; every request body and the broadcast match read them afterwards.
     */
    private int fromType, toType;
    private String fromViewUid, toViewUid;
    private PrefManager prefManager;
    /**
     * Holds only the latest request, so onDestroy cancels that one; the load started from a send's
     * reply replaces the send here.
     */
    private StringRequest strReq;
    private ListView messageList;
    private EditText messageText;
    private Button sendButton;

    /**
     * Registered only between onResume and onPause, so pushes that arrive while the screen is not
     * in front are not acted on.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the recipient type and the recipient id must match this thread. A missing type
            // extra reads as -1, which is none of the three end types, and TextUtils.equals treats
            // two nulls as equal.
            if (intent.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, -1) == toType
                    && TextUtils.equals(toViewUid, intent.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID))) {
                loadMessages();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_thread);
        messageList = findViewById(R.id.thread_list);
        messageText = findViewById(R.id.thread_text);
        sendButton = findViewById(R.id.thread_send);
        prefManager = new PrefManager(this);

        Intent intent = getIntent();
        // Missing extras fall back to the user as the sender and the shop as the recipient.
        fromType = intent.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, TYPE_USER);
        fromViewUid = intent.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID);
        toType = intent.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, TYPE_APP);
        toViewUid = intent.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID);
        // The admin flag supplies the recipient only when no recipient id was passed; an explicit
        // id always wins.
        if (toViewUid == null && intent.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 0) == 1) {
            toViewUid = getString(R.string.app_view_uid);
        }
        // A missing content extra leaves the box empty.
        messageText.setText(intent.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_CONTENT));

        Utility.changeBackgroundColor(this, sendButton);
        sendButton.setOnClickListener(v -> {
            // Connectivity is checked on each tap, so an offline tap shows a toast instead of
            // queueing a request.
            if (Utility.isOnline(this))
                sendMessage();
            else
                Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        });

        // The thread is never loaded without a login; otherwise onActivityResult decides what
        // happens after the login screen.
        if (prefManager.isLoggedIn())
            loadMessages();
        else
            startActivityForResult(new Intent(this, LgnAct.class), Utility.REQUEST_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Utility.REQUEST_LOGIN) {
            // Leaving the login screen without success closes the conversation, since no request
            // can be made without a token.
            if (resultCode == RESULT_OK)
                loadMessages();
            else
                finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; unregistering a receiver that was never
        // registered throws, so both calls must stay in these two callbacks.
        registerReceiver(messageReceiver, new IntentFilter(Utility.BROADCAST_FILTER_MESSAGE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(messageReceiver);
    }

    /** The request's parameters: the user, the two ends and the given ones. */
    private Map<String, String> params(String... keyValues) {
        // keyValues is read in pairs of key then value, so it must hold an even number of strings:
        // params(TAG_MESSAGE, "hi") adds one entry.
        Map<String, String> params = new HashMap<>();
        params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
        params.put(Utility.TAG_HL, prefManager.getLanguage());
        params.put(TAG_FROM_TYPE, String.valueOf(fromType));
        // The sender id is left out when the intent had none, while the recipient id is always
        // put.
        if (fromViewUid != null)
            params.put(TAG_FROM_VIEW_UID, fromViewUid);
        params.put(TAG_TO_TYPE, String.valueOf(toType));
        params.put(TAG_TO_VIEW_UID, toViewUid);
        // The given pairs are put last, so they override a shared entry with the same key.
        for (int i = 0; i < keyValues.length; i += 2)
            params.put(keyValues[i], keyValues[i + 1]);
        return params;
    }

    private void loadMessages() {
        // Offline, nothing is sent and the list keeps its current rows.
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        strReq = new StringRequest(Request.Method.POST, Utility.URL_MESSAGE_VIEW, response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MESSAGE, Utility.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jObj = new JSONObject(response);
                if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                    // Each load sets a new adapter instead of updating the old one, so the rows
                    // always mirror the latest reply.
                    messageList.setAdapter(new MessageAdapter(this, R.layout.list_message, Message.fromConversation(jObj.getJSONArray(TAG_MESSAGES))));
                    // Scrolls to the last row, which holds the newest message because the thread
                    // is oldest first.
                    messageList.setSelection(messageList.getCount() - 1);
                } else
                    Toast.makeText(this, jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                // A malformed reply is only logged, and the screen keeps its previous rows.
                e.printStackTrace();
            }
        }, error -> Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MESSAGE, Utility.TAG_LOG_ERROR, error.getMessage()))) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the body, so the shared parameters are read at
                // send time.
                return params();
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MESSAGE);
    }

    private void sendMessage() {
        // Stays disabled until one of the two listeners runs, so a second tap cannot post the same
        // text twice.
        sendButton.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_MESSAGE_SEND, response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_SEND_MESSAGE, Utility.TAG_LOG_RESPONSE, response));
            sendButton.setEnabled(true);
            try {
                JSONObject jObj = new JSONObject(response);
                if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                    // The box is cleared only after the server accepts the message, so after a
                    // failed send the text is still there to try again.
                    messageText.setText("");
                    loadMessages();
                } else
                    Toast.makeText(this, jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            Log.e(TAG, String.format("[%s][%s] %s", TAG_SEND_MESSAGE, Utility.TAG_LOG_ERROR, error.getMessage()));
            sendButton.setEnabled(true);
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The text is read when Volley builds the body, not at the tap, and it is sent
                // untrimmed.
                return params(Utility.TAG_MESSAGE, messageText.getText().toString());
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_SEND_MESSAGE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only the request last stored in strReq, so its reply never reaches views that
        // are gone.
        if (strReq != null)
            strReq.cancel();
    }
}
