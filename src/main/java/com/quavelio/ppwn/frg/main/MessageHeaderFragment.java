/*
 * Fetches the user's conversation headers from the server each time the fragment resumes and lists
 * them, showing an empty notice when there are none. onCreateView sets up the view holder,
 * preference manager and row-click handler before any request, so viewHeaders can rely on them. A
 * successful reply replaces the headers list and installs a new adapter built on it. A tap reads
 * the same list by position and passes both ends' type and view id to the conversation screen.
 * onStop cancels the last queued request so its reply is not delivered while stopped.
 */
package com.quavelio.ppwn.frg.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.msg.msgcvnac;
import com.quavelio.ppwn.adpt.msg.MessageAdapter;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The partner's Messages tab: a row per conversation of the partner's shop, showing the other end
 * and the last message; a row opens the conversation. Reloads whenever it comes back.
 */
public class MessageHeaderFragment extends Fragment {
    private static final String TAG = MessageHeaderFragment.class.getSimpleName();
    /**
     * Used as the Volley queue tag and as the prefix of this request's log lines.
     */
    private static final String TAG_VIEW_MESSAGE_HEADER = "view_message_header";
    /**
     * JSON key of the header array in a successful reply.
     */
    private static final String TAG_HEADER = "header";

    private PrefManager prefManager;
    private ViewHolder viewHolder;
    /**
     * Only the latest request is kept, which is the one onStop cancels.
     */
    private StringRequest strReq;
    /**
     * Replaced as a whole by each successful load; the click handler indexes it by row position,
     * so it must stay the list the current adapter was built from.
     */
    private ArrayList<Message> headers = new ArrayList<>();

    public static MessageHeaderFragment newInstance() {
        return new MessageHeaderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.account_list, container, false);
        viewHolder = new ViewHolder(rootView);
        // The text is set once here; only its visibility changes after each load.
        viewHolder.emptyText.setText(R.string.message_no_message);
        prefManager = new PrefManager(getActivity());
        viewHolder.list.setOnItemClickListener((parent, view, position, id) -> {
            // The row position maps straight onto headers because the adapter shows that same list
            // in order.
            Message header = headers.get(position);
            Intent intent = new Intent(getContext(), msgcvnac.class);
            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, header.from_type);
            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, header.from_view_uid);
            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, header.to_type);
            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, header.to_view_uid);
            startActivity(intent);
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the last messages after returning from a
        // conversation.
        viewHeaders();
    }

    private void viewHeaders() {
        // When offline, only a toast is shown and whatever list is already on screen stays.
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        strReq = new StringRequest(Request.Method.POST, Utility.URL_MESSAGE_HEADER, response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MESSAGE_HEADER, Utility.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jObj = new JSONObject(response);
                if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                    // The new headers replace the old ones rather than being appended.
                    headers = Message.fromHeader(jObj.getJSONArray(TAG_HEADER));
                    viewHolder.list.setAdapter(new MessageAdapter(getActivity(), R.layout.list_message, headers));
                    // The empty notice appears only when the server returned zero headers.
                    viewHolder.emptyText.setVisibility(headers.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    Toast.makeText(getActivity(), jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // On malformed JSON the stack trace is printed and the previous list and adapter
                // stay.
                e.printStackTrace();
            }
        }, error -> Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MESSAGE_HEADER, Utility.TAG_LOG_ERROR, error.getMessage()))) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it builds the POST body, so the token and language
                // are read at send time.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MESSAGE_HEADER);
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            // A cancelled Volley request delivers neither its response nor its error callback.
            strReq.cancel();
        }
        super.onStop();
    }

    public static class ViewHolder {
        public final ListView list;
        public final TextView emptyText;

        public ViewHolder(View view) {
            list = view.findViewById(R.id.account_list);
            emptyText = view.findViewById(R.id.account_list_empty);
        }
    }
}
