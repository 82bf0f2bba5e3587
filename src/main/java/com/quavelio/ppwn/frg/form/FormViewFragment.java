/*
 * Builds a form at runtime from a server description. viewForm posts the form type and uid, then
 * loadForm adds a title and one TextInputLayout per field to a vertical LinearLayout. fields and
 * inputs are filled together, so index i in both lists is the same field; validate and saveOnline
 * rely on that pairing. formParams gives both requests the token, language, form type and uid, and
 * strReq holds the latest request so that onDestroyView can cancel it.
 */
package com.quavelio.ppwn.frg.form;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form the server describes (its title and text fields), shown inside another screen. That
 * screen checks it with validate() and sends it with saveOnline(), which ends the screen with
 * RESULT_OK once the server keeps the answers. filled: the user has already sent this form.
 */
public class FormViewFragment extends Fragment {
    private static final String TAG = "FormViewFragment";
    private static final String ARG_FORM_TYPE = "form_type";
    private static final String ARG_VIEW_UID = "view_uid";
    private static final String TAG_FORM = "form";
    private static final String TAG_TITLE = "title";
    private static final String TAG_FIELDS = "fields";
    private static final String TAG_NAME = "name";
    private static final String TAG_LABEL = "label";
    private static final String TAG_FILLED = "filled";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_VIEW_FORM = "view_form";
    private static final String TAG_SAVE_FORM = "save_form";

    /**
     * Set from the load reply, where a missing value gives false, and set to true after a
     * successful save.
     */
    public boolean filled;

    /**
     * Kept parallel to inputs: entry i describes the field whose layout is inputs.get(i).
     */
    private final ArrayList<JSONObject> fields = new ArrayList<>();
    private final ArrayList<TextInputLayout> inputs = new ArrayList<>();
    private LinearLayout rootView;
    private PrefManager prefManager;
    private StringRequest strReq;

    /**
     * formType: what the answers belong to (0: a page's form, 1: a driver registration); viewUid: the form.
     */
    public static FormViewFragment newInstance(int formType, String viewUid) {
        FormViewFragment fragment = new FormViewFragment();
        Bundle args = new Bundle();
        // Stored in the arguments Bundle, where formParams reads them for both requests.
        args.putInt(ARG_FORM_TYPE, formType);
        args.putString(ARG_VIEW_UID, viewUid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is built in code, not inflated; loadForm appends the title and fields to it.
        rootView = new LinearLayout(getContext());
        rootView.setOrientation(LinearLayout.VERTICAL);
        prefManager = new PrefManager(getActivity());
        viewForm();
        return rootView;
    }

    private void viewForm() {
        // When offline, nothing is loaded and fields stays empty, so validate returns false.
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        strReq = new StringRequest(Request.Method.POST, Utility.URL_FORM_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_FORM, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getBoolean(Utility.TAG_ERROR)) {
                        Toast.makeText(getContext(), jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // optBoolean returns false when the key is missing or is not a boolean.
                    filled = jObj.optBoolean(TAG_FILLED);
                    // If the form object is missing, getJSONObject throws and no views are added.
                    loadForm(jObj.getJSONObject(TAG_FORM));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_FORM, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return formParams();
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_FORM);
    }

    /**
     * Views are added one by one. If field i has no label, getString throws and fields 0 to i-1
     * stay on screen, in both lists.
     */
    private void loadForm(JSONObject form) throws JSONException {
        TextView title = new TextView(getContext());
        title.setText(form.getString(TAG_TITLE));
        rootView.addView(title);
        JSONArray list = form.getJSONArray(TAG_FIELDS);
        for (int i = 0; i < list.length(); i++) {
            JSONObject field = list.getJSONObject(i);
            TextInputLayout layout = new TextInputLayout(getContext());
            layout.setHint(field.getString(TAG_LABEL));
            layout.addView(new TextInputEditText(layout.getContext()));
            rootView.addView(layout);
            fields.add(field);
            inputs.add(layout);
        }
    }

    /**
     * True when the form has loaded and every field is filled in; each empty field shows its error.
     */
    public boolean validate() {
        // Starts as false when nothing has loaded. In that case the loop has no inputs, so the
        // result is false with no error shown.
        boolean result = !fields.isEmpty();
        for (int i = 0; i < inputs.size(); i++) {
            TextInputLayout layout = inputs.get(i);
            // Only an empty text fails: a single space counts as filled.
            if (layout.getEditText().length() == 0) {
                // The error text is form_error_empty formatted with the field's label. A missing
                // label gives an empty string.
                layout.setError(String.format(getString(R.string.form_error_empty), fields.get(i).optString(TAG_LABEL)));
                result = false;
            } else {
                // Turning the error off clears a message left by an earlier failed check.
                layout.setErrorEnabled(false);
            }
        }
        return result;
    }

    /**
     * There is no online check and no call to validate here; the request is sent as is.
     */
    public void saveOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_FORM_SAVE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_FORM, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getBoolean(Utility.TAG_ERROR)) {
                        Toast.makeText(getContext(), jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Set before the screen finishes, so a reader of filled sees the sent state.
                    filled = true;
                    // isNull is true for both a missing key and a JSON null, so the toast appears
                    // only for a real message.
                    if (!jObj.isNull(TAG_MESSAGE)) {
                        Toast.makeText(getContext(), jObj.getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
                    }
                    // The host activity is ended with RESULT_OK only on this success path; errors
                    // leave it open.
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_FORM, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Starts from formParams, then adds one entry per input, keyed by the field's
                // name. Two fields both named "phone" leave only the second one's text, and a
                // missing name uses the key "".
                Map<String, String> params = formParams();
                for (int i = 0; i < inputs.size(); i++) {
                    params.put(fields.get(i).optString(TAG_NAME), inputs.get(i).getEditText().getText().toString());
                }
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_FORM);
    }

    private Map<String, String> formParams() {
        Map<String, String> params = new HashMap<>();
        params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
        params.put(Utility.TAG_HL, prefManager.getLanguage());
        // Sent as text, so a form type of 1 goes as "1".
        params.put(ARG_FORM_TYPE, String.valueOf(getArguments().getInt(ARG_FORM_TYPE)));
        params.put(ARG_VIEW_UID, getArguments().getString(ARG_VIEW_UID));
        return params;
    }

    @Override
    public void onDestroyView() {
        // Only the latest request is cancelled: the save if one was sent, otherwise the load.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroyView();
    }
}
