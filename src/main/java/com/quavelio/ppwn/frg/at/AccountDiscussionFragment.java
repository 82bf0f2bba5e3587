/*
 * Lists the signed-in user's discussions. onCreateView builds the views and immediately posts the
 * stored token and language to the discussion endpoint. The JSON reply becomes Discussion items
 * shown through AccountDiscussionAdapter, or the empty text when there are none. The first visible
 * row is saved in the instance state and in listPosition, then re-applied after the next list
 * load, so a rebuilt view scrolls back near where the user was. A result for
 * REQUEST_ACCOUNT_VIEW_ORDER_DISCUSSION triggers a fresh fetch, and the pending request is
 * cancelled when the view is destroyed.
 */
package com.quavelio.ppwn.frg.at;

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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.adpt.cta.AccountDiscussionAdapter;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Discussion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountDiscussionFragment extends Fragment {
    private static final String TAG = AccountDiscussionFragment.class.getSimpleName();

    private static final String TAG_DISCUSSION = "discussion";
    private static final String TAG_VIEW_ACCOUNT_DISCUSSION = "view_account_discussion";

    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    private PrefManager prefManager;
    private View rootView;
    private ViewHolder viewHolder;
    private ArrayList<Discussion> discussions;
    private StringRequest strReq;
    /**
     * Index of the first visible row to restore. 0 means "nothing to restore", since
     * loadDiscussions only scrolls for a non-zero value.
     */
    private int listPosition;

    public static AccountDiscussionFragment newInstance() {
        return new AccountDiscussionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account_discussion, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        // getInt returns 0 when the key is absent, which loadDiscussions treats as no scroll.
        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt(SCROLL_POSITION);
        }

        // The list is fetched each time the view is created, rather than in onStart as on the
        // balance screen.
        viewDiscussion();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position is recorded only while the list view exists.
        if (outState != null && viewHolder != null && viewHolder.listDiscussion != null) {
            outState.putInt(SCROLL_POSITION, viewHolder.listDiscussion.getFirstVisiblePosition());
            // The position is also mirrored into the field, so a later load in this same instance
            // uses it even without a Bundle.
            listPosition = viewHolder.listDiscussion.getFirstVisiblePosition();
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs after onCreateView has sent the request; the reply arrives later, so
        // listPosition is set before loadDiscussions reads it.
        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt(SCROLL_POSITION);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked, so any return for this request code refreshes the list.
        if (requestCode == Utility.REQUEST_ACCOUNT_VIEW_ORDER_DISCUSSION) {
            viewDiscussion();
        }
    }

    private void init() {
        prefManager = new PrefManager(getActivity());
    }

    private void viewDiscussion() {
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            // When logged out, nothing is sent and no message is shown.
            if (prefManager.isLoggedIn()) {
                viewDiscussionOnline();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewDiscussionOnline() {
        // The list stays hidden until loadDiscussions decides between the list and the empty text.
        viewHolder.listDiscussion.setVisibility(View.INVISIBLE);

        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ACCOUNT_DISCUSSION_VIEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DISCUSSION, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);

                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        if (!jObj.isNull(TAG_DISCUSSION)) {
                            discussions = Discussion.fromAccountDiscussion(jObj.getJSONArray(TAG_DISCUSSION));
                        } else {
                            // No discussions: the empty text shows.
                            discussions = null;
                        }
                        // This runs for both branches, so a list shown earlier is replaced by the
                        // empty text once the server reports no discussions.
                        loadDiscussions();
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DISCUSSION, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DISCUSSION, Utility.TAG_LOG_ERROR, error.getMessage()));
                // Unlike the balance screen, a network failure here tells the user with the
                // no-connection toast.
                Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Only the token and language are sent; this request carries no app view id.
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());

                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_DISCUSSION);
    }

    @Override
    public void onDestroyView() {
        // Cancelled with the view only, so a stopped screen still gets its list.
        if (strReq != null) {
            // Volley then skips both callbacks, so loadDiscussions never writes into a destroyed
            // view.
            strReq.cancel();
        }
        super.onDestroyView();
    }

    private void loadDiscussions() {
        if (discussions != null && discussions.size() > 0) {
            viewHolder.listDiscussion.setVisibility(View.VISIBLE);
            viewHolder.noDiscussionView.setVisibility(View.GONE);
            AccountDiscussionAdapter adapter = new AccountDiscussionAdapter(getActivity(), R.layout.list_account_discussion, discussions, this);
            viewHolder.listDiscussion.setAdapter(adapter);

            // restore the saved scroll position
            if (listPosition != 0) {
                // Posting delays setSelection until the list has laid out its rows from the new
                // adapter. For example, with listPosition 12, row 12 ends up at the top.
                viewHolder.listDiscussion.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.listDiscussion.setSelection(listPosition);
                    }
                });
            }

            viewHolder.listDiscussion.setVisibility(View.VISIBLE);

        } else {
            viewHolder.listDiscussion.setVisibility(View.GONE);
            viewHolder.noDiscussionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caches the views once per inflated layout; the toolbar title is looked up in the host
     * activity.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView listDiscussion;
        public final TextView noDiscussionView;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listDiscussion = view.findViewById(R.id.discussion_list);
            noDiscussionView = view.findViewById(R.id.no_discussion);
        }
    }

}
