/*
 * Fetches the driver account tied to the stored user token from the server, fills the license
 * plate, model and vehicle-type fields, and switches the screen between an apply mode and an
 * update mode according to the account's driver_status. Both the apply path (saveDriver, then
 * saveDriverOnline) and the update path (updateDriver, then updateDriverOnline) run the same guard
 * chain before POSTing with Volley: field checks, connectivity, login, location permission, then a
 * last known device location. Coordinates echoed back by the server are drawn on an embedded
 * MapView by loadDriverMap, and the fragment's resume, pause and destroy callbacks then drive that
 * map. viewDriver must run first, because it creates the PrefManager that later requests read and
 * it fills the act, form flag and form uid fields that loadDriver and saveDriver consult.
 */
package com.quavelio.ppwn.frg.driver;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputLayout;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.ord.ordetact;
import com.quavelio.ppwn.frg.form.FormViewFragment;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Account;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverRegisterFragment extends Fragment {
    private static final String TAG = "DriverRegisterFragment";

    /**
     * Keys for JSON nodes read from responses and for POST parameters sent to the server; several
     * of them serve both roles.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_RESULT = "result";
    private static final String TAG_ACCOUNT = "account";
    private static final String TAG_UNIQUE_ID = "unique_id";

    private static final String TAG_DRIVER_STATUS = "driver_status";
    private static final String TAG_DRIVER_TYPE = "driver_type";
    private static final String TAG_DRIVER_MODEL = "driver_model";
    private static final String TAG_DRIVER_LICENSE_PLATE = "driver_license_plate";
    private static final String TAG_DRIVER_ORDER = "driver_order";
    /**
     * The same two keys carry the device position out in requests and carry the stored position
     * back inside the account node of responses.
     */
    private static final String TAG_DRIVER_LAT = "driver_lat";
    private static final String TAG_DRIVER_LNG = "driver_lng";

    /**
     * Response keys that decide whether an extra FormViewFragment is embedded under the driver
     * fields and which form it shows.
     */
    private static final String TAG_DRIVER_REGISTER_FORM_FLAG = "driver_register_form_flag";
    private static final String TAG_DRIVER_REGISTER_FORM_VIEW_UID = "driver_register_form_view_uid";

    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";

    /**
     * Used as the bracketed label in log lines and as the Volley queue tag of each request, so one
     * constant identifies a request in both places.
     */
    private static final String TAG_VIEW_ACCOUNT_DRIVER = "view_account_driver";
    private static final String TAG_SAVE_ACCOUNT_DRIVER_ICON = "save_account_driver_photo";
    private static final String TAG_UPDATE_ACCOUNT_DRIVER = "update_account_driver";
    private static final String TAG_UPDATE_ACCOUNT_DRIVER_ORDER = "update_account_driver_order";
    private static final String TAG_UPDATE_ACCOUNT_DRIVER_LOCATION = "update_account_driver_location";

    // View
    private View rootView;
    /**
     * Built once per view in onCreateView and also stored as the root view's tag.
     */
    private ViewHolder viewHolder;
    /**
     * Caches the view lookups so that callbacks do not search the hierarchy again. Most views come
     * from the inflated fragment layout, but toolbarText is looked up in the host activity, so
     * that activity's layout must contain R.id.toolbar_title.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final AppCompatEditText licensePlateText;
        public final TextInputLayout licensePlateLayout;

        public final AppCompatEditText modelText;
        public final TextInputLayout modelLayout;

        public final Button applyButton;
        public final CheckBox orderCheck;
        public final Button updateButton;
        public final Button orderActiveButton;

        public final Spinner typeSpinner;

        public final MapView mapView;

        public ViewHolder(View v, Activity activity) {
            this.toolbarText = activity.findViewById(R.id.toolbar_title);

            this.licensePlateText = v.findViewById(R.id.driver_license_plate);
            this.licensePlateLayout = v.findViewById(R.id.driver_license_plate_layout);

            this.modelText = v.findViewById(R.id.driver_model);
            this.modelLayout = v.findViewById(R.id.driver_model_layout);

            this.applyButton = v.findViewById(R.id.button_apply);
            this.orderCheck = v.findViewById(R.id.driver_order);
            this.updateButton = v.findViewById(R.id.button_update);
            this.orderActiveButton = v.findViewById(R.id.driver_order_active);

            this.typeSpinner = v.findViewById(R.id.type_spinner);
            this.mapView = v.findViewById(R.id.map_view);
        }
    }

    // Class
    private PrefManager prefManager;
    /**
     * Each request method overwrites this field, so onStop cancels whichever request was built
     * last.
     */
    private StringRequest strReq;
    /**
     * The account parsed from the last successful view response; loadDriver reads it, and so does
     * the order button's click handler later on.
     */
    private Account act;

    private FormViewFragment formViewFragment;
    /**
     * Set to 0 when the response has no flag node. A nonzero value makes saveDriver demand a
     * usable embedded form, and the value 1 also makes saveDriverOnline hand off to that form.
     */
    private int driver_register_form_flag;
    /**
     * Set to null when the response has no uid node; loadDriver embeds a form only for a non-null,
     * non-empty value.
     */
    private String driver_register_form_view_uid;

    /**
     * Created in init; all three location-based paths ask it for the last known location rather
     * than requesting fresh updates.
     */
    FusedLocationProviderClient mFusedLocationClient;

    // Variable
    private Boolean isFirst = true;

    /**
     * Asks the host to include this fragment in options-menu callbacks.
     */
    public DriverRegisterFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * REQUEST_DRIVER_REGISTER_DETAIL is the code used when the active-order screen is opened from
     * loadDriver. On return the account is fetched again whatever the result code, so the buttons
     * and status reflect any change made on that screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == Utility.REQUEST_DRIVER_REGISTER_DETAIL) {
            viewDriver();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static DriverRegisterFragment newInstance() {
        return new DriverRegisterFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        isFirst = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_driver_register, container, false);
        viewHolder = new DriverRegisterFragment.ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();
        viewDriver();
        return rootView;
    }

    /**
     * One-time view setup. It creates the location client, picks the toolbar title, hooks up the
     * error-clearing watchers and fills the vehicle-type spinner.
     */
    private void init() {
        this.mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // The integer resource app_type chooses the title. The value 1 shows the app name; any
        // other value shows the driver update title.
        if(getResources().getInteger(R.integer.app_type) == 1) {
            viewHolder.toolbarText.setText(getString(R.string.app_name));
        } else {
            viewHolder.toolbarText.setText(getString(R.string.account_driver_update_toolbar_title));
        }

        // validateDriver puts an error on a layout when its field is empty. These watchers take
        // the error off as soon as the user edits that field, so a stale error never stays next to
        // new input.
        viewHolder.licensePlateText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.licensePlateLayout.setErrorEnabled(false);
            }
        });

        viewHolder.modelText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.modelLayout.setErrorEnabled(false);
            }
        });

        // The adapter is built only while a context is attached. Spinner positions double as
        // driver_type codes: the selected position is sent to the server as driver_type, and
        // loadDriver maps the stored code back with setSelection, so the order of the vehicle_type
        // array fixes the meaning of each code.
        if(getContext() != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.simple_spinner_item, getResources().getStringArray(R.array.vehicle_type));
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            viewHolder.typeSpinner.setAdapter(adapter);
        }
    }

    /**
     * Entry point for loading and reloading the account. prefManager is assigned only here, and
     * only when Utility.isOnline reports a connection. Offline, the user sees a toast and the
     * fields stay as they are.
     */
    private void viewDriver() {
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            viewDriverOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewDriverOnline() {
        // Response handling has three outcomes. With the error flag false and an account node
        // present, the account and the form settings are stored and loadDriver renders them. With
        // the error flag false and no account node, the host activity closes with RESULT_OK. With
        // the error flag true, the server message is logged and shown. Malformed JSON is only
        // printed.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_DRIVER_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DRIVER, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // Check for error node in json
                    if (!responseObj.getBoolean(Utility.TAG_ERROR)) {
                        // Get node
                        if(!responseObj.isNull(TAG_ACCOUNT)) {
                            JSONObject accountObj = responseObj.getJSONObject(TAG_ACCOUNT);
                            act = new Account(accountObj, Account.FROM_DRIVER);

                            // Example: a response without driver_register_form_flag and without
                            // driver_register_form_view_uid leaves flag 0 and uid null, so no form
                            // is embedded and saveDriver skips the form check.
                            driver_register_form_flag = (!responseObj.isNull(TAG_DRIVER_REGISTER_FORM_FLAG))?responseObj.getInt(TAG_DRIVER_REGISTER_FORM_FLAG):0;
                            driver_register_form_view_uid = (!responseObj.isNull(TAG_DRIVER_REGISTER_FORM_VIEW_UID))?responseObj.getString(TAG_DRIVER_REGISTER_FORM_VIEW_UID):null;

                            loadDriver();
                        } else {
                            // An absent account node ends the screen itself instead of showing
                            // empty fields, and the caller sees RESULT_OK.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = responseObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DRIVER, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport failure is only logged; the fields stay empty and no retry is made.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DRIVER, Utility.TAG_LOG_ERROR, error.getMessage()));
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());

                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_DRIVER);
    }

    /**
     * Renders act into the form. It first hides the apply button, the order checkbox and the
     * update button, then shows only what the status needs. Status 0 is the editable apply mode
     * with the map hidden. Status 2 is the locked update mode and also starts a location sync. Any
     * other status, 1 for example, leaves all three hidden and does not touch the enabled state of
     * the fields. The spinner selection is set last, from act.driver_type.
     */
    private void loadDriver() {
        viewHolder.licensePlateText.setText(act.driver_license_plate);
        viewHolder.modelText.setText(act.driver_model);
        viewHolder.orderCheck.setChecked(act.driver_order == 1);

        viewHolder.applyButton.setVisibility(View.GONE);
        viewHolder.orderCheck.setVisibility(View.GONE);
        viewHolder.updateButton.setVisibility(View.GONE);

        if(act.driver_status == 0) {
            viewHolder.applyButton.setVisibility(View.VISIBLE);
            Utility.changeBackgroundColor(getContext(), viewHolder.applyButton);
            viewHolder.applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Applying submits driver_status 1, so the server receives status 1 for an
                    // account that was at 0.
                    saveDriver(viewHolder.applyButton, 1);
                }
            });

            viewHolder.mapView.setVisibility(View.GONE);

            viewHolder.modelText.setEnabled(true);
            viewHolder.licensePlateText.setEnabled(true);
            viewHolder.typeSpinner.setEnabled(true);

        } else if(act.driver_status == 2) {
            viewHolder.orderCheck.setVisibility(View.VISIBLE);

            viewHolder.updateButton.setVisibility(View.VISIBLE);
            Utility.changeBackgroundColor(getContext(), viewHolder.updateButton);
            viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDriver(viewHolder.updateButton);
                }
            });

            viewHolder.modelText.setEnabled(false);
            viewHolder.licensePlateText.setEnabled(false);
            viewHolder.typeSpinner.setEnabled(false);

            // In update mode the device position is pushed to the server as soon as the account is
            // shown; the map appears when coordinates come back.
            updateDriverLocation();
        }

        // The extra form is embedded only for status 0 or 1 with flag exactly 1 and a non-empty
        // view uid. Example: status 2 with flag 1 embeds nothing. Status 0 with flag 1 and uid
        // null embeds nothing either, but the nonzero flag still makes saveDriver require a form.
        if((act.driver_status == 0 || act.driver_status == 1) && driver_register_form_flag == 1) {
            if(driver_register_form_view_uid != null && driver_register_form_view_uid.length()>0) {
                formViewFragment = FormViewFragment.newInstance(1, driver_register_form_view_uid);
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.container_form, formViewFragment);
                ft.commit();
            }
        }

        // A non-null act.order shows a button labelled with its order_no. The button opens
        // ordetact for that order's unique_id, with the driver flag set to 1, and waits for a
        // result, which onActivityResult turns into a reload.
        if(act.order != null) {
            viewHolder.orderActiveButton.setVisibility(View.VISIBLE);
            Utility.changeTextColor(getContext(), viewHolder.orderActiveButton);
            viewHolder.orderActiveButton.setText(String.format(Locale.getDefault(), getString(R.string.account_driver_order_active), act.order.order_no));
            viewHolder.orderActiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent orderIntent = new Intent(getContext(), ordetact.class);
                    orderIntent.putExtra(Utility.EXTRA_DRIVER_FLAG, 1);
                    orderIntent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, act.order.unique_id);
                    startActivityForResult(orderIntent, Utility.REQUEST_DRIVER_REGISTER_DETAIL);
                }
            });
        } else {
            viewHolder.orderActiveButton.setVisibility(View.GONE);
        }

        // driver_type is used directly as a position in the vehicle_type array, for example 2
        // selects the third entry.
        viewHolder.typeSpinner.setSelection(act.driver_type);
    }

    /**
     * Submits the registration with the given status. The button is disabled at once to block
     * repeat taps, and each early return re-enables it. The checks run in this order: required
     * fields, the embedded form, connectivity, login, location permission, then a non-null last
     * location. Only after all of them does saveDriverOnline send the request.
     */
    private void saveDriver(final Button button, final int driver_status) {
        button.setEnabled(false);

        if (!validateDriver()) {
            button.setEnabled(true);
            return;
        }

        // With a nonzero flag, submission needs an attached form that either passes validate() or
        // reports filled. Example: the flag is 1 and the form has filled true but fails
        // validate(); this check lets the submission through.
        if (driver_register_form_flag!=0 && (this.formViewFragment == null || (!this.formViewFragment.validate() && !this.formViewFragment.filled) )) {
            button.setEnabled(true);
            return;
        }

        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                // Data
                final String licensePlate = viewHolder.licensePlateText.getText().toString();
                final String model = viewHolder.modelText.getText().toString();
                // The spinner position is sent as the driver_type code; see init.
                final int typeInt = viewHolder.typeSpinner.getSelectedItemPosition();

                // The submission goes on if either fine or coarse permission is granted. If both
                // are missing, permission is requested and this call returns, so the user has to
                // tap again after granting it.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Utility.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
                    Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                    button.setEnabled(true);
                    return;
                }

                // The last known location can be null, for example when the device holds no cached
                // fix. That case is reported with the same permission toast and re-enables the
                // button. Binding the listener to the activity stops it from firing after that
                // activity stops.
                mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            saveDriverOnline(button, licensePlate, model, driver_status, location, typeInt);
                        } else {
                            Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                            button.setEnabled(true);
                            return;
                        }
                    }
                });

            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                button.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            button.setEnabled(true);
        }
    }

    /**
     * Sends plate, model, status, type and position. On success it shows any server message, then
     * either hands off to the embedded form or closes the activity with RESULT_OK. Server errors,
     * transport errors and malformed JSON re-enable the button so the user can retry.
     */
    private void saveDriverOnline(final Button button, final String licensePlate, final String model, final int driver_status, final Location location, final int typeInt) {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_DRIVER_UPDATE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // Check for error node in json
                    if (!responseObj.getBoolean(Utility.TAG_ERROR)) {
                        if(!responseObj.isNull(TAG_MESSAGE)) {
                            String msg = responseObj.getString(TAG_MESSAGE);
                            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                        }

                        // The form's answers are saved only after the driver record is accepted.
                        // If the form is already filled, or no form was embedded, the screen
                        // closes right away. While the form is saving, the button stays disabled
                        // and the activity stays open.
                        if(driver_register_form_flag==1 && formViewFragment != null && !formViewFragment.filled) {
                            formViewFragment.saveOnline();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // Error in request
                        String errorMsg = responseObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        button.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    button.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER, Utility.TAG_LOG_ERROR, error.getMessage()));
                button.setEnabled(true);
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());

                params.put(TAG_DRIVER_LICENSE_PLATE, licensePlate);
                params.put(TAG_DRIVER_MODEL, model);
                params.put(TAG_DRIVER_STATUS, String.valueOf(driver_status));

                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                if(location!=null) {
                    // Coordinates are sent as the decimal text of the doubles, for example a
                    // latitude of -6.2 becomes "-6.2".
                    params.put(TAG_DRIVER_LAT, String.valueOf(location.getLatitude()));
                    params.put(TAG_DRIVER_LNG, String.valueOf(location.getLongitude()));
                }

                params.put(TAG_DRIVER_TYPE, String.valueOf(typeInt));

                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_ACCOUNT_DRIVER);
    }

    /**
     * Update-mode counterpart of saveDriver. It uses the same guard chain apart from the
     * embedded-form check, and it sends only the order toggle and the device position, because
     * plate, model and type are locked in this mode.
     */
    private void updateDriver(final Button button) {
        button.setEnabled(false);

        if (!validateDriver()) {
            button.setEnabled(true);
            return;
        }

        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                // Data
                final String configOrder = viewHolder.orderCheck.isChecked()?"1":"0";

                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Utility.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
                    Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                    button.setEnabled(true);
                    return;
                }

                mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            updateDriverOnline(button, configOrder, location);
                        } else {
                            Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                            button.setEnabled(true);
                            return;
                        }
                    }
                });

            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                button.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            button.setEnabled(true);
        }
    }

    /**
     * Sends the order toggle and position. On success it shows any message and redraws the map
     * from result.account when both coordinates are present. After any parsed response, success or
     * server error, the button comes back after the delay below; after malformed JSON or a
     * transport error it comes back at once.
     */
    private void updateDriverOnline(final Button button, final String configOrder, final Location location) {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_DRIVER_UPDATE_ORDER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_ORDER, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // Check for error node in json
                    if (!responseObj.getBoolean(Utility.TAG_ERROR)) {
                        if(!responseObj.isNull(TAG_MESSAGE)) {
                            String msg = responseObj.getString(TAG_MESSAGE);
                            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        }

                        // Get node
                        if(!responseObj.isNull(TAG_RESULT)) {
                            JSONObject resultObj = responseObj.getJSONObject(TAG_RESULT);

                            if (!resultObj.isNull(TAG_ACCOUNT)) {
                                JSONObject accountObj = resultObj.getJSONObject(TAG_ACCOUNT);

                                // Both coordinates must be present; if only one is there the map
                                // is left unchanged.
                                if (!accountObj.isNull(TAG_DRIVER_LAT) && !accountObj.isNull(TAG_DRIVER_LNG)) {
                                    loadDriverMap(accountObj.getString(TAG_DRIVER_LAT), accountObj.getString(TAG_DRIVER_LNG));
                                }
                            }
                        }
                    } else {
                        // Error in request
                        String errorMsg = responseObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_ORDER, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }

                    // The button is re-enabled 800 ms after the response, without holding up
                    // the main thread meanwhile.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            button.setEnabled(true);
                        }
                    }, 800);

                } catch (JSONException e) {
                    e.printStackTrace();
                    button.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_ORDER, Utility.TAG_LOG_ERROR, error.getMessage()));
                button.setEnabled(true);
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());

                params.put(TAG_DRIVER_ORDER, configOrder);

                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                if(location!=null) {
                    params.put(TAG_DRIVER_LAT, String.valueOf(location.getLatitude()));
                    params.put(TAG_DRIVER_LNG, String.valueOf(location.getLongitude()));
                }

                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_ACCOUNT_DRIVER_ORDER);
    }

    /**
     * Background position sync started by loadDriver in update mode. With no connection or no
     * login it returns without a message, because no user action started it. A missing permission
     * is requested and reported with a toast; nothing is retried here.
     */
    private void updateDriverLocation() {
        if (!Utility.isOnline(getActivity())) {
            return;
        }

        if(!prefManager.isLoggedIn()) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Utility.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
            Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
            return;
        }

        mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    updateDriverLocationOnline(location);
                } else {
                    Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                    return;
                }
            }
        });

    }

    /**
     * Unlike the other responses, this one is not checked for the error flag. It only looks for
     * result.account with both coordinates and redraws the map when they are there. Every failure
     * is logged or printed and nothing else.
     */
    private void updateDriverLocationOnline(final Location location) {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_DRIVER_UPDATE_LOCATION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_LOCATION, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // Get node
                    if(!responseObj.isNull(TAG_RESULT)) {
                        JSONObject resultObj = responseObj.getJSONObject(TAG_RESULT);

                        if (!resultObj.isNull(TAG_ACCOUNT)) {
                            JSONObject accountObj = resultObj.getJSONObject(TAG_ACCOUNT);

                            if (!accountObj.isNull(TAG_DRIVER_LAT) && !accountObj.isNull(TAG_DRIVER_LNG)) {
                                loadDriverMap(accountObj.getString(TAG_DRIVER_LAT), accountObj.getString(TAG_DRIVER_LNG));
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_LOCATION, Utility.TAG_LOG_ERROR, error.getMessage()));
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());

                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                if(location!=null) {
                    params.put(TAG_DRIVER_LAT, String.valueOf(location.getLatitude()));
                    params.put(TAG_DRIVER_LNG, String.valueOf(location.getLongitude()));
                }

                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_ACCOUNT_DRIVER_LOCATION);
    }

    /**
     * Draws the server's stored position. Both strings must be non-null; they are parsed inside
     * the map callback, so they are turned into numbers only once the map is ready.
     */
    private void loadDriverMap(final String latStr, final String lngStr) {
        if(latStr == null || lngStr == null) {
            return;
        }

        // The MapView is started by hand with an empty bundle when the first coordinates arrive;
        // later ones only replace the marker. From then on the fragment pauses, resumes and
        // destroys it.
        if (viewHolder.mapView.getVisibility() != View.VISIBLE) {
            viewHolder.mapView.setVisibility(View.VISIBLE);
            Bundle mapViewBundle = new Bundle();
            viewHolder.mapView.onCreate(mapViewBundle);
            viewHolder.mapView.onResume();
        }

        viewHolder.mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The strings come from JSONObject.getString, so they are parsed back into doubles
                // here, for example "-6.2" becomes -6.2.
                Double lat = Double.parseDouble(latStr);
                Double lng = Double.parseDouble(lngStr);

                LatLng latLng = new LatLng(lat, lng);
                // Clearing first keeps a single marker on the map across repeated updates.
                googleMap.clear();
                googleMap.addMarker(new MarkerOptions().position(latLng).title(getString(R.string.account_driver_map_marker)));
                // The zoom level comes from an integer resource, so it can be tuned without
                // changing code.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, getContext().getResources().getInteger(R.integer.account_driver_default_zoom_map)));

                // The blue my-location layer needs a location permission, so it is turned on only
                // when fine or coarse permission is granted; the marker and camera move above are
                // drawn either way.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                googleMap.setMyLocationEnabled(true);
            }
        });
    }

    /**
     * Checks both required fields before returning, so empty plate and empty model can show errors
     * together instead of one per tap. Only length is tested, so text made only of spaces passes.
     * Each error inserts the field's label into the form_error_empty format string.
     */
    private Boolean validateDriver() {
        // Form
        String errorMsgScheme = getString(R.string.form_error_empty);
        Boolean result = true;

        String licensePlate = getString(R.string.account_driver_form_license_plate);
        if(viewHolder.licensePlateText.length() == 0) {
            viewHolder.licensePlateLayout.setError(String.format(errorMsgScheme, licensePlate));
            result = false;
        }

        String model = getString(R.string.account_driver_form_model);
        if(viewHolder.modelText.length() == 0) {
            viewHolder.modelLayout.setError(String.format(errorMsgScheme, model));
            result = false;
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (viewHolder.mapView.getVisibility() == View.VISIBLE) {
            viewHolder.mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume: only a map that was started is paused.
        if (viewHolder.mapView.getVisibility() == View.VISIBLE) {
            viewHolder.mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Cancelling the latest request keeps Volley from delivering its callbacks to a fragment
        // that is no longer visible.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Releases the map together with the fragment's view.
        viewHolder.mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirst = true;
    }

}
