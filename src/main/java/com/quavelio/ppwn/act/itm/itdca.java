/*
 * Shows one discussion thread and posts answers to it. onCreate wires the send button and loads
 * the thread; loadDiscussion puts the discussion first and its answers after it into one list for
 * ItemDiscussionAnswerAdapter. answerDiscussion posts the typed answer and, on success, clears the
 * box and loads the whole thread again, so the new answer appears as the server returns it. Both
 * requests build their parameters through params and share the strReq field.
 */
package com.quavelio.ppwn.act.itm;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.adpt.itm.ItemDiscussionAnswerAdapter;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Discussion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The discussion of Utility.EXTRA_SELECTED_DISCSUSSION_VIEW_ID (on the item of
 * EXTRA_SELECTED_LIST_VIEW_ID, when given) followed by its answers, and a box to answer it.
 */
public class itdca extends AppCompatActivity {
    private static final String TAG = itdca.class.getSimpleName();
    private static final String TAG_VIEW_DISCUSSION = "view_discussion";
    private static final String TAG_ANSWER_DISCUSSION = "answer_discussion";
    private static final String TAG_DISCUSSION = "discussion";
    private static final String TAG_ANSWER = "answer";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_DISCUSSION_VIEW_UID = "discussion_view_uid";
    private static final String TAG_COMMENT = "comment";

    private PrefManager prefManager;
    /**
     * Shared by loading and answering; each new request replaces it, so onDestroy cancels only the
     * latest.
     */
    private StringRequest strReq;
    private ListView answerList;
    private EditText answerText;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_thread);
        answerList = findViewById(R.id.thread_list);
        answerText = findViewById(R.id.thread_text);
        sendButton = findViewById(R.id.thread_send);
        prefManager = new PrefManager(this);
        Utility.changeBackgroundColor(this, sendButton);
        sendButton.setOnClickListener(v -> {
            if (Utility.isOnline(this))
                answerDiscussion();
            else
                Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        });
        loadDiscussion();
    }

    /** The request's parameters: the user when logged in, the discussion and the given ones. */
    private Map<String, String> params(String... keyValues) {
        // Built anew for each request; the token is added only for a logged-in user.
        Map<String, String> params = new HashMap<>();
        if (prefManager.isLoggedIn())
            params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
        params.put(Utility.TAG_HL, prefManager.getLanguage());
        // The discussion id goes into every request, load and answer alike.
        params.put(TAG_DISCUSSION_VIEW_UID, getIntent().getStringExtra(Utility.EXTRA_SELECTED_DISCSUSSION_VIEW_ID));
        // keyValues holds key, value pairs at even and odd indexes, so its length must be even; a
        // pair whose value is null is skipped. E.g. params("view_uid", null) gives only token,
        // language and discussion id, while params("comment", "ok") adds comment=ok.
        for (int i = 0; i < keyValues.length; i += 2)
            if (keyValues[i + 1] != null)
                params.put(keyValues[i], keyValues[i + 1]);
        return params;
    }

    private void loadDiscussion() {
        // Offline, the list keeps what it showed before; after a sent answer this means the list
        // is not refreshed.
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_DISCUSSION_VIEW, response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DISCUSSION, Utility.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jObj = new JSONObject(response);
                if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                    // The opening message comes first so the adapter shows it at the top, followed
                    // by the answers in the order of the answer array.
                    ArrayList<Discussion> thread = new ArrayList<>();
                    thread.add(new Discussion(jObj.getJSONObject(TAG_DISCUSSION), Discussion.FROM_ITEM_DISCUSSION));
                    thread.addAll(Discussion.fromItemDiscussion(jObj.getJSONArray(TAG_ANSWER)));
                    // A new adapter replaces the old one on each load, so a reload shows the whole
                    // thread afresh rather than appending to it.
                    answerList.setAdapter(new ItemDiscussionAnswerAdapter(this, R.layout.list_message, thread));
                } else
                    Toast.makeText(this, jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DISCUSSION, Utility.TAG_LOG_ERROR, error.getMessage()))) {
            @Override
            protected Map<String, String> getParams() {
                // The item id is optional: when the intent has none, params skips it.
                return params(TAG_VIEW_UID, getIntent().getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DISCUSSION);
    }

    private void answerDiscussion() {
        // Disabled until the answer's reply or error arrives, so one answer is not sent twice.
        sendButton.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_DISCUSSION_ANSWER, response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_ANSWER_DISCUSSION, Utility.TAG_LOG_RESPONSE, response));
            sendButton.setEnabled(true);
            try {
                JSONObject jObj = new JSONObject(response);
                if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                    // On success the box is cleared and the whole thread is fetched again, which
                    // replaces strReq with the load request.
                    answerText.setText("");
                    loadDiscussion();
                } else
                    Toast.makeText(this, jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            Log.e(TAG, String.format("[%s][%s] %s", TAG_ANSWER_DISCUSSION, Utility.TAG_LOG_ERROR, error.getMessage()));
            sendButton.setEnabled(true);
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The answer is sent as typed, untrimmed, with the discussion id from params but
                // without the item id.
                return params(TAG_COMMENT, answerText.getText().toString());
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_ANSWER_DISCUSSION);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (strReq != null)
            strReq.cancel();
    }
}
