/*
 * Application subclass that keeps itself in a static field, turns on WebView cookie acceptance,
 * starts Firebase from string resources and subscribes to a messaging topic. It also owns one
 * Volley queue, built on first use, which other classes reach through getInstance. Each add method
 * tags the request, using TAG when the tag is null or empty, and turns off caching before
 * queueing. The three methods that take a tag also set a timeout and retry policy.
 */
package com.quavelio.ppwn.hlp;

import android.text.TextUtils;
import android.webkit.CookieManager;

import androidx.multidex.MultiDexApplication;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quavelio.ppwn.R;

import java.util.concurrent.TimeUnit;

public class AppController extends MultiDexApplication {
    public static final String TAG = "AppController";
    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before initializeFirebase, which reads resources through mInstance;
        // getInstance returns null until this line runs.
        mInstance = this;
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        initializeFirebase();
    }

    private static void initializeFirebase() {
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApiKey(mInstance.getString(R.string.firebase_api_key))
                .setApplicationId(mInstance.getString(R.string.firebase_application_id))
                .build();
        FirebaseApp.initializeApp(mInstance.getApplicationContext(), options);

        FirebaseMessaging.getInstance().subscribeToTopic(Utility.TAG_FIREBASE_TOPIC);
    }

    /**
     * Created on the first call and reused by every add method after that.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        request.setShouldCache(false);
        // This policy reports a 60000 ms (60 s) timeout and a retry that rethrows, so a timeout
        // error reaches the listener without any resend.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 60000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        getRequestQueue().add(request);
    }

    /**
     * Same rules as addToRequestQueue, but the reported timeout is 3600000 ms (one hour); retry
     * rethrows, so a timeout reaches the listener with no resend.
     */
    public <T> void addToRequestQueueLong(Request<T> request, String tag) {
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        request.setShouldCache(false);
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 3600000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        getRequestQueue().add(request);
    }

    public <T> void addToRequestQueueNoRetry(Request<T> request, String tag) {
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        request.setShouldCache(false);
        // Volley's DefaultRetryPolicy with a 20000 ms timeout, one retry and multiplier 1: after a
        // timeout the request is sent once more, now with 20000 + 20000 × 1 = 40000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20), 1, 1f));
        getRequestQueue().add(request);
    }

    /**
     * Sets no retry policy, so the request keeps the one it was built with, and the tag is always
     * TAG.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        request.setTag(TAG);
        request.setShouldCache(false);
        getRequestQueue().add(request);
    }
}
