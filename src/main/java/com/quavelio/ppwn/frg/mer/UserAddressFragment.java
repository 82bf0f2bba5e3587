/*
 * Shows and edits the signed-in user's stored address. On first view creation it posts the saved
 * token and language to the address-view endpoint, builds an Address from the reply, hands it to
 * the host activity when that is an AddressUpdActivity, and fills the form. Province, city and
 * district are picked on separate fragments that replace this one in the same container with a
 * back-stack entry; on return, onResume refills those three fields from userAddress. The check
 * menu item validates the form, posts the edited text and the region ids held in userAddress to
 * the update endpoint, and closes the activity with RESULT_OK on success.
 */
package com.quavelio.ppwn.frg.mer;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.usr.AddressUpdActivity;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Address;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAddressFragment extends Fragment {
    private static final String TAG = UserAddressFragment.class.getSimpleName();
    /**
     * Used both as the request-queue tag for the fetch and as the label in its log lines.
     */
    private static final String TAG_VIEW_MY_USER_ADDRESS = "view_my_user_address";

    /**
     * Form parameter name for the street address in the update request.
     */
    private static final String TAG_ADDRESS = "address";
    /**
     * Key of the address object inside the view reply; a missing or JSON-null value means the user
     * has no stored address.
     */
    private static final String TAG_USER_ADDRESS = "user_address";

    /**
     * Request-queue tag and log label for the save request; the names below it are its POST
     * parameter names.
     */
    private static final String TAG_UPDATE_MY_USER_ADDRESS = "update_my_user_address";
    private static final String TAG_NAME = "full_name";
    private static final String TAG_PHONE_NUMBER = "phone_number";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";

    private View rootView;
    private StringRequest strReq;
    /**
     * Created only in viewUserAddress. The menu and the save path read it afterwards, so they
     * depend on that fetch step having run on this instance.
     */
    private PrefManager prefManager;
    private ViewHolder viewHolder;
    /**
     * Null until a view reply with an address arrives. Its province, city and district ids use -1
     * for "not chosen" and are sent as-is on save, while validation checks the matching names.
     */
    private Address userAddress;
    /**
     * Guards the fetch so it runs only on the first view creation of this instance, or again while
     * no address has arrived. Returning from a picker through the back stack recreates the view but
     * keeps the instance, so the server copy does not overwrite what is on screen. onDestroy resets
     * it so a fresh instance fetches again.
     */
    private Boolean isFirst = true;

    public UserAddressFragment() {
        // Set in the constructor so the check item from onCreateOptionsMenu is shown for every
        // instance.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_user_frm, container, false);

        viewHolder = new ViewHolder(rootView, getActivity());
        // Keeps the holder reachable from the root view as well as from the field.
        rootView.setTag(viewHolder);

        // Runs before the fetch so the watchers and picker buttons are wired before any reply
        // fills the fields.
        init();

        // Example: on first creation isFirst is true, so the fetch runs. After a picker is popped
        // off the back stack, isFirst is false and userAddress is set, so it is skipped. If the
        // earlier fetch failed, was offline or was cancelled, userAddress is still null and the
        // fetch is retried.
        if (isFirst || userAddress == null) {
            isFirst = false;
            viewUserAddress();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Picks the menu resource that matches the icon-colour preference; both are expected to
        // contain the check item.
        inflater.inflate(prefManager.getLayoutColorIcon() ? R.menu.chk_black : R.menu.chk, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.check) {
            // The item is passed on so the save path can disable it while a request is pending.
            saveUserAddress(item);
        }

        return super.onOptionsItemSelected(item);
    }

    private void init() {
        // The toolbar title lives in the activity layout, which is why the holder looks it up
        // through the activity.
        viewHolder.toolbarText.setText(R.string.my_user_address_toolbar_title);

        viewHolder.provinceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProvince();
            }
        });

        viewHolder.cityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCity();
            }
        });

        viewHolder.districtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDistrict();
            }
        });

        // Each watcher clears its layout's error on any change, including setText calls from
        // loadAddress. Errors from validateUserAddress therefore vanish as soon as that field
        // changes.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });

        viewHolder.addressText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.addressLayout.setErrorEnabled(false);
            }
        });

        viewHolder.phoneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.phoneLayout.setErrorEnabled(false);
            }
        });

        viewHolder.provinceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.provinceLayout.setErrorEnabled(false);
            }
        });

        viewHolder.cityText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.cityLayout.setErrorEnabled(false);
            }
        });

        viewHolder.districtText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.districtLayout.setErrorEnabled(false);
            }
        });

        // Applies the app's text colour to the three picker buttons.
        Utility.changeTextColor(getContext(), viewHolder.provinceButton);
        Utility.changeTextColor(getContext(), viewHolder.cityButton);
        Utility.changeTextColor(getContext(), viewHolder.districtButton);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume userAddress is usually still null and nothing happens. After
        // returning from a picker, the region fields are rewritten from userAddress, so any change
        // made to that shared object while the picker was shown appears here.
        if (userAddress != null) {
            loadAddressLocation();
        }
    }

    private void loadAddressLocation() {
        // -1 marks an unset region. For example, province -1 clears the province field, while any
        // other id shows province_name.
        if (userAddress.province != -1) {
            viewHolder.provinceText.setText(userAddress.province_name);
        } else {
            viewHolder.provinceText.setText(null);
        }

        if (userAddress.city != -1) {
            viewHolder.cityText.setText(userAddress.city_name);
        } else {
            viewHolder.cityText.setText(null);
        }

        if (userAddress.district != -1) {
            viewHolder.districtText.setText(userAddress.district_name);
        } else {
            viewHolder.districtText.setText(null);
        }
    }

    private void openProvince() {
        // The keyboard is hidden first so it does not stay open over the picker list.
        Utility.HideSoftKeyboard(getActivity());

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        UserAddressProvinceFragment f = new UserAddressProvinceFragment();
        fragmentTransaction.setCustomAnimations(R.anim.nimation_enter, R.anim.nimation_leave, R.anim.nimation_leave_back, R.anim.nimation_enter_back);
        // replace destroys this fragment's view, but addToBackStack keeps the instance, so Back
        // returns here through onCreateView again. This is the case the isFirst guard handles.
        fragmentTransaction.replace(R.id.container, f);
        fragmentTransaction.addToBackStack(f.getClass().getName());
        fragmentTransaction.commit();
    }

    private void openCity() {
        // Same transaction as openProvince, with the city picker.
        Utility.HideSoftKeyboard(getActivity());

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        UserAddressCityFragment f = new UserAddressCityFragment();
        fragmentTransaction.setCustomAnimations(R.anim.nimation_enter, R.anim.nimation_leave, R.anim.nimation_leave_back, R.anim.nimation_enter_back);
        fragmentTransaction.replace(R.id.container, f);
        fragmentTransaction.addToBackStack(f.getClass().getName());
        fragmentTransaction.commit();
    }

    private void openDistrict() {
        // Same transaction as openProvince, with the district picker.
        Utility.HideSoftKeyboard(getActivity());

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        UserAddressDistrictFragment f = new UserAddressDistrictFragment();
        fragmentTransaction.setCustomAnimations(R.anim.nimation_enter, R.anim.nimation_leave, R.anim.nimation_leave_back, R.anim.nimation_enter_back);
        fragmentTransaction.replace(R.id.container, f);
        fragmentTransaction.addToBackStack(f.getClass().getName());
        fragmentTransaction.commit();
    }

    private void viewUserAddress() {
        prefManager = new PrefManager(getActivity());
        // When offline, only a toast is shown; userAddress stays null, so the next onCreateView
        // tries again.
        if (Utility.isOnline(getActivity())) {
            viewUserAddressOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewUserAddressOnline() {
        // A POST whose body comes from getParams below, which carries only the token and language.
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_MY_USER_ADDRESS_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_USER_ADDRESS, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject obj = new JSONObject(response);
                    // An error flag of false marks success. A missing flag throws JSONException
                    // and lands in the catch below.
                    if (!obj.getBoolean(Utility.TAG_ERROR)) {
                        if (!obj.isNull(TAG_USER_ADDRESS)) {
                            JSONObject userObj = obj.getJSONObject(TAG_USER_ADDRESS);
                            // The Address is built from the reply in its user-address mode.
                            userAddress = new Address(userObj, Address.FROM_USER_ADDRESS);

                            // The activity receives the same object reference, not a copy made
                            // here.
                            if (getActivity() instanceof AddressUpdActivity) {
                                ((AddressUpdActivity) getActivity()).setAddress(userAddress);
                            }

                            loadAddress();
                        } else {
                            // No stored address: close the screen with a positive result
                            getActivity().setResult(Activity.RESULT_OK);
                            // finish ends the host activity, so the form is never shown filled.
                            getActivity().finish();
                        }
                    } else {
                        // The server's own message is logged and shown, and the form stays empty.
                        String message = obj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_USER_ADDRESS, Utility.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply is only printed. userAddress stays null, so a later save
                    // fails the region checks in validation.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, and the user sees no toast.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_USER_ADDRESS, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it builds the body, so the token and language are
                // read at send time, not when the request is created.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                return params;
            }
        };

        // strReq always holds the latest request only, which is the one onDestroyView cancels.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_USER_ADDRESS);
    }

    private void loadAddress() {
        // Fills the free-text fields first, then the three region fields through the same path
        // onResume uses.
        viewHolder.nameText.setText(userAddress.name);
        viewHolder.phoneText.setText(userAddress.phone_number);
        viewHolder.addressText.setText(userAddress.address);

        loadAddressLocation();
    }

    private void saveUserAddress(MenuItem item) {
        // Disabled to block a second tap while a save is pending. Each branch that sends nothing
        // turns it back on. Once a request is sent, only the failure callbacks turn it back on,
        // because success finishes the activity.
        item.setEnabled(false);

        if (validateUserAddress()) {
            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    // Region ids are sent as decimal strings, so province 12 becomes "12". They
                    // come from userAddress, not from the read-only text fields.
                    saveUserAddressOnline(item, viewHolder.nameText.getText().toString(), viewHolder.phoneText.getText().toString(), viewHolder.addressText.getText().toString(), String.valueOf(userAddress.province), String.valueOf(userAddress.city), String.valueOf(userAddress.district));
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else {
            item.setEnabled(true);
        }
    }

    private void saveUserAddressOnline(final MenuItem item, final String name, final String phone, final String address, final String province, final String city, final String district) {
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_MY_USER_ADDRESS_UPDATE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_USER_ADDRESS, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject obj = new JSONObject(response);
                    if (!obj.getBoolean(Utility.TAG_ERROR)) {
                        // Success closes the host activity with RESULT_OK.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String message = obj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_USER_ADDRESS, Utility.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        // The server rejected the save; the message is shown and the user may edit
                        // the form and try again.
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparseable reply re-enables the item, but no message is shown.
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_USER_ADDRESS, Utility.TAG_LOG_ERROR, error.getMessage()));
                // A network failure re-enables the item after logging it.
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_NAME, name);
                params.put(TAG_PHONE_NUMBER, phone);
                params.put(TAG_ADDRESS, address);
                params.put(TAG_PROVINCE, province);
                params.put(TAG_CITY, city);
                params.put(TAG_DISTRICT, district);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_USER_ADDRESS);
    }

    /**
     * Checks every field instead of stopping at the first failure, so all errors show at once.
     * Each text field gets either an empty error or a minimum-length error whose limit comes from
     * an integer resource. For example, with a limit of 3, the name "Al" (length 2) gets the
     * min-length message with the field label and 3. Region fields count as missing when their
     * name is null, whatever the id.
     */
    private Boolean validateUserAddress() {
        String emptyFormat = getString(R.string.form_error_empty);
        String minFormat = getString(R.string.form_error_min_length);
        String message;
        Boolean isValid = true;

        message = getString(R.string.my_user_address_form_name);
        int minLength = getResources().getInteger(R.integer.my_user_address_form_name_min_length);
        // length() counts characters, so a name made only of spaces passes both checks.
        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(emptyFormat, message));
            isValid = false;
        } else if (viewHolder.nameText.length() < minLength) {
            viewHolder.nameLayout.setError(String.format(minFormat, message, minLength));
            isValid = false;
        }

        message = getString(R.string.my_user_address_form_address);
        minLength = getResources().getInteger(R.integer.my_user_address_form_address_min_length);
        if (viewHolder.addressText.length() == 0) {
            viewHolder.addressLayout.setError(String.format(emptyFormat, message));
            isValid = false;
        } else if (viewHolder.addressText.length() < minLength) {
            viewHolder.addressLayout.setError(String.format(minFormat, message, minLength));
            isValid = false;
        }

        message = getString(R.string.my_user_address_form_phone_number);
        minLength = getResources().getInteger(R.integer.my_user_address_form_phone_number_min_length);
        if (viewHolder.phoneText.length() == 0) {
            viewHolder.phoneLayout.setError(String.format(emptyFormat, message));
            isValid = false;
        } else if (viewHolder.phoneText.length() < minLength) {
            viewHolder.phoneLayout.setError(String.format(minFormat, message, minLength));
            isValid = false;
        }

        message = getString(R.string.my_user_address_form_province);
        // When userAddress is null, all three region fields are flagged together.
        if (userAddress == null || userAddress.province_name == null) {
            viewHolder.provinceLayout.setError(String.format(emptyFormat, message));
            isValid = false;
        }

        message = getString(R.string.my_user_address_form_city);
        if (userAddress == null || userAddress.city_name == null) {
            viewHolder.cityLayout.setError(String.format(emptyFormat, message));
            isValid = false;
        }

        message = getString(R.string.my_user_address_form_district);
        if (userAddress == null || userAddress.district_name == null) {
            viewHolder.districtLayout.setError(String.format(emptyFormat, message));
            isValid = false;
        }

        return isValid;
    }

    @Override
    public void onDestroyView() {
        // Cancels only the most recent request so its callbacks do not reach a view that is gone;
        // a fetch cancelled here runs again with the next view. An earlier request replaced in
        // strReq is not cancelled here.
        if (strReq != null) {
            strReq.cancel();
        }

        // The request is cancelled before the superclass tears the view down.
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting here only matters if the same instance is created again; until then the guard
        // in onCreateView keeps its value.
        isFirst = true;
    }

    /**
     * Looks up every view once at creation so the fragment never calls findViewById again. Every
     * field except the toolbar title comes from the fragment's inflated layout.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final AppCompatEditText addressText;
        public final TextInputLayout addressLayout;
        public final AppCompatEditText phoneText;
        public final TextInputLayout phoneLayout;
        public final Button provinceButton;
        public final AppCompatEditText provinceText;
        public final TextInputLayout provinceLayout;
        public final Button cityButton;
        public final AppCompatEditText cityText;
        public final TextInputLayout cityLayout;
        public final Button districtButton;
        public final AppCompatEditText districtText;
        public final TextInputLayout districtLayout;

        public ViewHolder(View root, Activity activity) {
            // Looked up on the activity because the toolbar is not part of the fragment's layout.
            // It is only found if the host activity's layout contains this id.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            nameText = root.findViewById(R.id.address_name);
            nameLayout = root.findViewById(R.id.address_name_layout);
            addressText = root.findViewById(R.id.address_address);
            addressLayout = root.findViewById(R.id.address_address_layout);
            phoneText = root.findViewById(R.id.address_phone_number);
            phoneLayout = root.findViewById(R.id.address_phone_number_layout);
            provinceButton = root.findViewById(R.id.address_province_button);
            provinceText = root.findViewById(R.id.address_province);
            provinceLayout = root.findViewById(R.id.address_province_layout);
            cityButton = root.findViewById(R.id.address_city_button);
            cityText = root.findViewById(R.id.address_city);
            cityLayout = root.findViewById(R.id.address_city_layout);
            districtButton = root.findViewById(R.id.address_district_button);
            districtText = root.findViewById(R.id.address_district);
            districtLayout = root.findViewById(R.id.address_district_layout);
        }
    }
}
