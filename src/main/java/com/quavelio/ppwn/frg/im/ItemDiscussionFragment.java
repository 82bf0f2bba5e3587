/*
 * Shows the discussions for one item view. The view uid comes from the host activity's intent, and
 * a POST request fetches the discussions for it. The parsed list either fills the ListView through
 * ItemDiscussionAdapter or is swapped for an empty-state text. The add button opens itdaact for a
 * result, but only when the user is logged in, and a RESULT_OK coming back starts a fresh fetch.
 * The pending request is kept in strReq so it can be cancelled when the view is torn down.
 */
package com.quavelio.ppwn.frg.im;

import android.app.Activity;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.itm.itdaact;
import com.quavelio.ppwn.adpt.itm.ItemDiscussionAdapter;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Discussion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDiscussionFragment extends Fragment {
    private static final String TAG = ItemDiscussionFragment.class.getSimpleName();
    /**
     * Used both as the log prefix and as the tag this fragment's request is queued under.
     */
    private static final String TAG_ITEM_DISCUSSION = "item_discussion";
    /**
     * The JSON array key read inside the TAG_DISCUSSION object.
     */
    private static final String TAG_DISCUSSIONS = "discussions";
    private static final String TAG_DISCUSSION = "discussion";
    /**
     * The POST parameter name that carries view_uid to the server.
     */
    private static final String TAG_VIEW_UID = "view_uid";

    private View rootView;
    private StringRequest strReq;
    private ViewHolder viewHolder;
    /**
     * Stays null if the host intent has no EXTRA_SELECTED_LIST_VIEW_ID. It is then sent as is,
     * both in the request parameters and in the add intent.
     */
    private String view_uid;
    private PrefManager prefManager;
    /**
     * Replaced as a whole on each successful response, never appended to, so a refetch after
     * adding shows only the server's current list.
     */
    private ArrayList<Discussion> discussions;

    /**
     * Caches the views once per inflated layout. The toolbar title belongs to the host activity's
     * layout rather than this fragment's, so it is looked up through the activity.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView noDiscussionText;
        public final ListView discussionList;
        public final FloatingActionButton addFab;

        public ViewHolder(final View rootView, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            noDiscussionText = rootView.findViewById(R.id.no_discussion_text);
            discussionList = rootView.findViewById(R.id.discussion_list);
            addFab = rootView.findViewById(R.id.add_discussion_fab);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_itm_dsc, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        // Read before init and the first fetch, because both the add button's intent and the
        // request parameters use this value.
        view_uid = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID);

        // init wires the views before the fetch starts. Each newly built view therefore triggers
        // its own network request.
        init();
        getDiscussion();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request code used when itdaact is launched is handled. A cancelled add, or any
        // other result code, leaves the current list untouched.
        if(requestCode == Utility.REQUEST_ITEM_DISCUSSION_ADD) {
            if(resultCode == Activity.RESULT_OK) {
                getDiscussion();
            }
        }
    }

    private void init() {
        prefManager = new PrefManager(getActivity());

        viewHolder.toolbarText.setText(getString(R.string.item_discussion_title));

        viewHolder.addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is checked when the button is tapped rather than when it is wired up, so a
                // later login takes effect without rebuilding the view.
                if(prefManager.isLoggedIn()) {
                    Intent intent = new Intent(getContext(), itdaact.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, view_uid);
                    startActivityForResult(intent, Utility.REQUEST_ITEM_DISCUSSION_ADD);
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        Utility.changeBackgroundTintColor(getContext(), viewHolder.addFab);

        // When this preference is set, the button's default icon is swapped for the black plus
        // drawable.
        if (prefManager.getLayoutColorIcon()) {
            viewHolder.addFab.setImageResource(R.drawable.plus_black);
        }
    }

    private void getDiscussion() {
        // When offline, only a toast is shown and no request is made. strReq then stays as it was,
        // which may be null.
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());

            getDiscussionOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void getDiscussionOnline() {
        // The POST body is built by getParams at send time, so it uses the prefManager and
        // view_uid values current at that moment.
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ITEM_DISCUSSION, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ITEM_DISCUSSION, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (!jsonObject.getBoolean(Utility.TAG_ERROR)) {
                        // A null discussion object closes the whole screen with RESULT_OK instead
                        // of showing the empty-state text. The empty text is only used when the
                        // array itself has no entries.
                        if (!jsonObject.isNull(TAG_DISCUSSION)) {
                            JSONObject dscObj = jsonObject.getJSONObject(TAG_DISCUSSION);

                            // get the list of discussions
                            JSONArray dscArr = dscObj.getJSONArray(TAG_DISCUSSIONS);
                            discussions = Discussion.fromItemDiscussion(dscArr);

                            loadItemDiscussion();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // Error in return. Get the error message
                        String errorMsg = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ITEM_DISCUSSION, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A malformed response is only printed. The list and empty text keep whatever
                    // state they had before.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is only logged. Unlike the server error branch, the user sees
                // no toast.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ITEM_DISCUSSION, Utility.TAG_LOG_ERROR, error.getMessage()));
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // The token is sent only for logged-in users. The language and the view uid are
                // always sent.
                if (prefManager.isLoggedIn())
                    params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, view_uid);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_ITEM_DISCUSSION);
    }

    private void loadItemDiscussion() {
        // A fresh adapter is set on every load, so the list always reflects the latest discussions
        // array. Zero entries hide the list and show the empty-state text instead.
        if (discussions.size() > 0) {
            viewHolder.discussionList.setVisibility(View.VISIBLE);
            viewHolder.noDiscussionText.setVisibility(View.GONE);
            viewHolder.discussionList.setAdapter(new ItemDiscussionAdapter(getContext(),
                    R.layout.liid, discussions, view_uid));
        } else {
            viewHolder.discussionList.setVisibility(View.GONE);
            viewHolder.noDiscussionText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // strReq is null if no request was ever sent, for example when the device was offline at
        // creation.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onDestroyView();
    }
}
