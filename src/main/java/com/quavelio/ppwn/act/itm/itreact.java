/*
 * Lists the reviews of one item. onCreate checks the connection once and either loads or shows a
 * toast; loadReviews posts the token when logged in, the language and the item id, and fills the
 * list from the reply's review array. A server error shows its message, while a network error is
 * only logged and leaves the list empty. Nothing reloads later, and onDestroy cancels the request.
 */
package com.quavelio.ppwn.act.itm;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.adpt.itm.ItemReviewAdapter;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Review;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every review of the item of Utility.EXTRA_SELECTED_LIST_VIEW_ID, in the item page's review rows.
 */
public class itreact extends AppCompatActivity {
    private static final String TAG = itreact.class.getSimpleName();
    private static final String TAG_VIEW_REVIEW = "view_review";
    private static final String TAG_REVIEW = "review";
    private static final String TAG_VIEW_UID = "view_uid";

    private PrefManager prefManager;
    /**
     * The single review request, kept so onDestroy can cancel it.
     */
    private StringRequest strReq;
    private ListView reviewList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_list);
        reviewList = findViewById(R.id.account_list);
        prefManager = new PrefManager(this);
        // The connection is checked only here, so an offline start leaves the list empty until the
        // screen is opened again.
        if (Utility.isOnline(this))
            loadReviews();
        else
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void loadReviews() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_REVIEW, response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_REVIEW, Utility.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jObj = new JSONObject(response);
                if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                    // Review.fromItemReview reads the whole review array at once; a missing array
                    // throws JSONException, which is only printed, and no adapter is set.
                    reviewList.setAdapter(new ItemReviewAdapter(this, R.layout.liviews, Review.fromItemReview(jObj.getJSONArray(TAG_REVIEW))));
                } else
                    Toast.makeText(this, jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_REVIEW, Utility.TAG_LOG_ERROR, error.getMessage()))) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The token is added only for a logged-in user; language and item id are always
                // sent.
                if (prefManager.isLoggedIn())
                    params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, getIntent().getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_REVIEW);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (strReq != null)
            strReq.cancel();
    }
}
