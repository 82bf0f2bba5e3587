/*
 * Shows the signed-in driver's dashboard. It fetches the driver account with a Volley POST and
 * shows model, plate, vehicle type, up to six active orders and an availability switch, then posts
 * the switch state and the last known location back to the server. Control runs onCreateView →
 * init → viewDriver → viewDriverOnline → loadDriver, which calls setLocationService and
 * updateDriver; updateDriver → updateDriverOnline may call loadDriverMap. Shared fields tie the
 * steps together: loaded gates the switch listener, strReq is the request that onDestroyView
 * cancels, mMap and driverMarker feed a repeating Handler loop, and isFirst keeps that loop to a
 * single start.
 */
package com.quavelio.ppwn.frg.driver;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.ord.ordetact;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Account;
import com.quavelio.ppwn.model.Order;
import com.quavelio.ppwn.service.LocationService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverInfoDashboardFragment extends Fragment {
    private static final String TAG = "DriverInfoDashboardFragment";
    /**
     * Keys read from server JSON, sent as form parameters, or used as request-queue tags and log
     * prefixes.
     */
    private static final String TAG_ACCOUNT = "account";
    private static final String TAG_RESULT = "result";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_VIEW_ACCOUNT_DRIVER = "view_account_driver";
    private static final String TAG_UPDATE_ACCOUNT_DRIVER = "update_account_driver";
    private static final String TAG_UPDATE_LOCATION_DURATION = "update_location_duration";
    private static final String TAG_SAVE_ACCOUNT_DRIVER_ICON = "save_account_driver_photo";
    private static final String TAG_DRIVER_ORDER = "driver_order";
    private static final String TAG_DRIVER_LAT = "driver_lat";
    private static final String TAG_DRIVER_LNG = "driver_lng";
    private static final String TAG_UPDATE_ACCOUNT_DRIVER_ORDER = "update_account_driver_order";
    private static final String TAG_GUIDE_LINK = "guide_link";

    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_DRIVER_STATUS = "driver_status";
    private static final String TAG_DRIVER_TYPE = "driver_type";
    private static final String TAG_DRIVER_MODEL = "driver_model";
    private static final String TAG_DRIVER_LICENSE_PLATE = "driver_license_plate";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_IMAGE = "image";
    /**
     * Looks up the views once per inflated layout; toolbarText is searched in the host activity
     * rather than the fragment view, so the activity layout must contain toolbar_title.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView modelText;
        public final Switch orderButton;
        public final ImageButton updateButton;
        public final LinearLayout orderActiveLayout;
        public final TextView typeView;
        public final ImageButton driverNotificationButton;
        public final TextView driverNotificationView;
        public final MapView mapView;
        public ViewHolder(View v, Activity ac){
            toolbarText = ac.findViewById(R.id.toolbar_title);
            modelText = v.findViewById(R.id.driver_model);
            orderButton = v.findViewById(R.id.driver_order);
            updateButton = v.findViewById(R.id.button_update);
            orderActiveLayout = v.findViewById(R.id.driver_order_layout);
            typeView = v.findViewById(R.id.driver_type);
            driverNotificationButton = v.findViewById(R.id.driver_notification);
            driverNotificationView = v.findViewById(R.id.driver_notification_text);
            mapView = v.findViewById(R.id.map_view);
        }
    }
    /**
     * Holds the most recently built request; each new request overwrites it, so onDestroyView
     * cancels only the latest one.
     */
    private StringRequest strReq;
    private View rootView; // root view of fragment
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * Account parsed from the latest successful view response; loadDriver and its listeners read
     * it, and it stays null until that first response arrives.
     */
    private Account act;
    /**
     * When non-null, onCreateOptionsMenu adds the help item that opens this link; viewDriverOnline
     * sets or clears it on every account load.
     */
    private String guideLink;
    /**
     * False until loadDriver has filled the views, so switch changes made during setup do not post
     * an update; init resets it on each new view and loadDriver on each reload.
     */
    private Boolean loaded;
    /**
     * mMap and driverMarker are set in onMapReady; the polling runnable skips its work while
     * either is still null.
     */
    private GoogleMap mMap;
    private Marker driverMarker;
    FusedLocationProviderClient mFusedLocationClient;
    /**
     * Makes the marker-polling loop start once per instance even though setLocationService runs
     * after every load and every update.
     */
    private Boolean isFirst;
    /**
     * Last PrefManager location time already applied to the marker; starting at 0 means the first
     * stored time above 0 moves it.
     */
    private long updateTime;
    /**
     * Request code that routes the ringtone picker result back to onActivityResult.
     */
    private static int NOTIFICATION_SOUND_PICKER = 5;

    /**
     * setHasOptionsMenu(true) is what makes the fragment receive onCreateOptionsMenu and
     * onOptionsItemSelected.
     */
    public DriverInfoDashboardFragment() {
        isFirst = true;
        loaded = false;
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == Utility.REQUEST_DRIVER_REGISTER_DETAIL){
            viewDriver();
        } else if (resultCode == Activity.RESULT_OK && requestCode == NOTIFICATION_SOUND_PICKER) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
            viewHolder.driverNotificationView.setText(ringtone.getTitle(getContext()));
            prefManager.setDriverNotificationUri(uri.toString());
            Toast.makeText(getContext(), getString(R.string.account_driver_notification_done),
                    Toast.LENGTH_SHORT).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static DriverInfoDashboardFragment newInstance() {
        return new DriverInfoDashboardFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Resets isFirst so that a fresh fragment creation allows the polling loop to start again.
        isFirst = true;
        super.onCreate(savedInstanceState);
    } // END function onCreate

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_driver_info_dashboard, container, false);

        // init must run before viewDriver because it creates prefManager, which the request's
        // getParams reads for the token and language.
        viewHolder = new ViewHolder(rootView, getActivity());
        // Stores the holder on the root view so code holding only the view can get it back with
        // getTag.
        rootView.setTag(viewHolder);
        init();
        viewDriver();
        return rootView;
    } // END function onCreateView

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // check link guide api
        if(guideLink != null){
            if( prefManager.getLayoutColorIcon() ){ inflater.inflate(R.menu.help_black, menu);}
            else{inflater.inflate(R.menu.help, menu);}
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The help item only exists when guideLink is non-null, so Uri.parse here always receives
        // the loaded link.
        switch (item.getItemId()) {
            case R.id.help:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(guideLink)));
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    private void init(){
        // Clears the gate so that the switch state set inside loadDriver does not trigger a post
        // before the first load finishes.
        loaded = false;
        prefManager = new PrefManager(getActivity());
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // app_type 1 puts the app name in the toolbar; any other value shows the driver-update
        // title instead.
        if(getResources().getInteger(R.integer.app_type) == 1){
            viewHolder.toolbarText.setText(getString(R.string.app_name));
        } else {
            viewHolder.toolbarText.setText(getString(R.string.account_driver_update_toolbar_title));
        }

        // Updates the label on every toggle, but only posts the new state (with a fresh location)
        // once loaded is true.
        viewHolder.orderButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    viewHolder.orderButton.setText(getString(R.string.account_driver_form_order_active));
                } else {
                    viewHolder.orderButton.setText(getString(R.string.account_driver_form_order_inactive));
                }
                if(loaded){
                    updateDriver();
                }
            }
        });

        // The listener does not fire for the switch's initial state from the layout, so the label
        // is set here once by hand.
        if(viewHolder.orderButton.isChecked()) {
            viewHolder.orderButton.setText(getString(R.string.account_driver_form_order_active));
        } else {
            viewHolder.orderButton.setText(getString(R.string.account_driver_form_order_inactive));
        }

        // The dark-icon preference picks the black icon set; otherwise the white icons are used.
        if(prefManager.getLayoutColorIcon()){
            viewHolder.updateButton.setImageResource(R.drawable.ic_refresh_black);
            viewHolder.driverNotificationButton.setImageResource(R.drawable.ic_notification_important_black);
        } else {
            viewHolder.updateButton.setImageResource(R.drawable.ic_refresh_white);
            viewHolder.driverNotificationButton.setImageResource(R.drawable.ic_notification_important_white);
        }

        Utility.changeBackgroundColor(getContext(), viewHolder.driverNotificationButton);

        // event handler - select notification sound
        View.OnClickListener selectNotificationListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                        getString(R.string.account_driver_notification_picker_title));
                // Passing a null existing URI opens the picker without a preselected sound.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                // No "Silent" entry: it returns no URI, which onActivityResult can't keep.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                startActivityForResult(intent, NOTIFICATION_SOUND_PICKER);
            }
        };
        // Shows the title of a previously saved sound; if nothing was saved, the text keeps its
        // layout default.
        String ringtoneName = prefManager.getDriverNotificationUri();
        if(ringtoneName!=null){
            Ringtone ringtone = RingtoneManager.getRingtone(getContext(), Uri.parse(ringtoneName));
            viewHolder.driverNotificationView.setText(ringtone.getTitle(getContext()));
        }
        viewHolder.driverNotificationButton.setOnClickListener(selectNotificationListener);
        viewHolder.driverNotificationView.setOnClickListener(selectNotificationListener);
    }
    /**
     * When offline, only a toast is shown and the current views stay as they are; nothing is
     * retried.
     */
    private void viewDriver() {
        if(Utility.isOnline(getActivity())) {
            viewDriverOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Posts the token, language and app uid. On success it stores the location-update interval,
     * builds the account and fills the views, then refreshes the help link. A response without an
     * account ends the host activity.
     */
    private void viewDriverOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_DRIVER_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DRIVER, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing error key throws JSONException, which is only printed, so the
                    // screen stays unchanged.
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) { // Verifying error status
                        // Stored before loadDriver runs, because loadDriver → setLocationService
                        // reads this value (in seconds) to start the polling loop.
                        if(!jObj.isNull(TAG_UPDATE_LOCATION_DURATION)) {
                            prefManager.setUpdateLocationDuration(jObj.getInt(TAG_UPDATE_LOCATION_DURATION));
                        }
                        // Check account info
                        if (!jObj.isNull(TAG_ACCOUNT)) {
                            JSONObject jsonAccount = jObj.getJSONObject(TAG_ACCOUNT);
                            act = new Account(jsonAccount, Account.FROM_DRIVER);
                            loadDriver();
                            
                            // check link guide api
                            if(!jObj.isNull(TAG_GUIDE_LINK) && jObj.getString(TAG_GUIDE_LINK).length()>0) {
                                guideLink = jObj.getString(TAG_GUIDE_LINK);
                            } else {
                                guideLink = null;
                            }
                            getActivity().invalidateOptionsMenu();
                        } else {
                            // data removed
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else { // Error in validate. Get the error message and display it
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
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
                // Network failures are only logged; the user sees no message and the views keep
                // their previous content.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DRIVER, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_DRIVER);
    }
    private void loadDriver() {
        // model, license
        viewHolder.modelText.setText(String.format(Locale.getDefault(), "%s (%s)", act.driver_model, act.driver_license_plate));
        // init button; a reload sets the switch without posting, the post follows at the end
        loaded = false;
        viewHolder.orderButton.setChecked(act.driver_order==1);
        // Both controls stay hidden unless driver_status is 2. INVISIBLE keeps the switch's space
        // in the layout, while GONE removes the refresh button's space.
        viewHolder.orderButton.setVisibility(View.INVISIBLE);
        viewHolder.updateButton.setVisibility(View.GONE);

        if(act.driver_status == 2) {
            viewHolder.orderButton.setVisibility(View.VISIBLE);
            viewHolder.updateButton.setVisibility(View.VISIBLE);
            Utility.changeBackgroundColor(getContext(), viewHolder.updateButton);
            // event handler - button update location
            viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDriver();
                }
            });
        }
        // order
        if(act.orders !=null){
            viewHolder.orderActiveLayout.setVisibility(View.VISIBLE);
            viewHolder.orderActiveLayout.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View v;
            Order order;
            Button orderButton;
            // At most six buttons are built; for example, 9 orders give 6 buttons, and an empty
            // list gives a visible but empty area.
            int total = Math.min(act.orders.size(), 6);
            for(int i=0; i<total; i++) {
                // get frame
                v = inflater.inflate(R.layout.frame_driver_info_order, null);

                order = act.orders.get(i);

                orderButton = v.findViewById(R.id.order_button);
                orderButton.setText(String.format(Locale.getDefault(), getString(R.string.account_driver_order_active),
                        order.order_no));
                // A final copy is needed so each click listener captures its own order rather than
                // the reused loop variable.
                final Order selectedOrder = order;
                orderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), ordetact.class);
                        intent.putExtra(Utility.EXTRA_DRIVER_FLAG, 1);
                        intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, selectedOrder.unique_id);
                        // This request code makes onActivityResult reload the account after the
                        // detail screen closes.
                        startActivityForResult(intent, Utility.REQUEST_DRIVER_REGISTER_DETAIL);
                    }
                });
                Utility.changeBackgroundColor(getContext(), orderButton);
                viewHolder.orderActiveLayout.addView(v);
            }
        } else {
            viewHolder.orderActiveLayout.setVisibility(View.INVISIBLE);
        }
        // type
        String[] driverTypeArray = getResources().getStringArray(R.array.vehicle_type);
        // driver_type is used directly as an index into vehicle_type, so it must lie between 0 and
        // the array length minus 1.
        viewHolder.typeView.setText(driverTypeArray[act.driver_type]);
        
        // loaded is set before the calls below, so the service follows the loaded switch state,
        // and every account load is followed by one location post.
        loaded = true;
        setLocationService();
        updateDriver();
    }
    private void updateDriver() {
        // Hides refresh and disables the switch while an update is in progress. Every branch that
        // stops before a request restores both at once; a sent request restores them 2000 ms after
        // its reply.
        viewHolder.updateButton.setVisibility(View.GONE);
        viewHolder.orderButton.setEnabled(false);
        if(validateDriver()){
            if(Utility.isOnline(getActivity())) {
                if(prefManager.isLoggedIn()) {
                    // The switch state is captured now, before the asynchronous location lookup,
                    // so later toggles do not change what this post sends.
                    String orderCheck = viewHolder.orderButton.isChecked() ? "1" : "0";

                    // The update goes ahead if either fine or coarse location is granted; only
                    // when both are missing are they requested.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // The fragment's own onRequestPermissionsResult handles only the
                        // foreground-service code, so after the user grants access the update runs
                        // on the next toggle or refresh tap.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION},
                                Utility.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
                        Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG)
                                .show();
                        viewHolder.updateButton.setVisibility(View.VISIBLE);
                        viewHolder.orderButton.setEnabled(true);
                    }
                    else{
                        // Binding the listener to the activity ties it to that activity's
                        // lifecycle; getLastLocation can succeed with a null result when no recent
                        // fix is cached.
                        mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // START check location is null
                                if(location != null){
                                    updateDriverOnline(orderCheck, location);
                                } else {
                                    Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG)
                                            .show();
                                    viewHolder.updateButton.setVisibility(View.VISIBLE);
                                    viewHolder.orderButton.setEnabled(true);
                                }
                                // END check location is null
                            }
                        }).addOnFailureListener(getActivity(), new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // A failed lookup brings the controls back as a null fix does.
                                Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG)
                                        .show();
                                viewHolder.updateButton.setVisibility(View.VISIBLE);
                                viewHolder.orderButton.setEnabled(true);
                            }
                        });
                    }
                }
                else{
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.updateButton.setVisibility(View.VISIBLE);
                    viewHolder.orderButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                viewHolder.updateButton.setVisibility(View.VISIBLE);
                viewHolder.orderButton.setEnabled(true);
            }
        }
        else{
            viewHolder.updateButton.setVisibility(View.VISIBLE);
            viewHolder.orderButton.setEnabled(true);
        }
    }
    /**
     * Posts the token, language, 0/1 switch state, app uid and coordinates. A success reply may
     * show a message, place the map from the returned coordinates, and re-sync the location
     * service. Every path, including bad JSON and network errors, re-enables the controls after 2
     * seconds.
     */
    private void updateDriverOnline(final String orderCheck, final Location location){
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_DRIVER_UPDATE_ORDER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_ORDER, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) { // Verifying error status
                        // success message
                        if (!jObj.isNull(TAG_MESSAGE)) {
                            String msg = jObj.getString(TAG_MESSAGE);
                            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                        // setLocationService runs for any non-null result, even one without
                        // account coordinates, so the service follows the switch state that was
                        // just posted.
                        if (!jObj.isNull(TAG_RESULT)) {
                            JSONObject result = jObj.getJSONObject(TAG_RESULT);
                            if (!result.isNull(TAG_ACCOUNT)) {
                                JSONObject jsonAccount = result.getJSONObject(TAG_ACCOUNT);
                                // Both coordinates must be present; if either is missing, the map
                                // stays as it was.
                                if(!jsonAccount.isNull(TAG_DRIVER_LAT) && !jsonAccount.isNull(TAG_DRIVER_LNG)) {
                                    loadDriverMap(jsonAccount.getString(TAG_DRIVER_LAT), jsonAccount.getString(TAG_DRIVER_LNG));
                                }
                            }
                            setLocationService();
                        }
                    }
                    else { // Error in validate. Get the error message and display it
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_ORDER, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                    // Controls reappear 2000 ms after the reply, so the switch and refresh button
                    // cannot start another post during that window.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.updateButton.setVisibility(View.VISIBLE);
                            viewHolder.orderButton.setEnabled(true);
                        }
                    }, 2000);
                } catch (JSONException e) {
                    e.printStackTrace();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.updateButton.setVisibility(View.VISIBLE);
                            viewHolder.orderButton.setEnabled(true);
                        }
                    }, 2000);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_ORDER, Utility.TAG_LOG_ERROR, error.getMessage()));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.updateButton.setVisibility(View.VISIBLE);
                        viewHolder.orderButton.setEnabled(true);
                    }
                }, 2000);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_DRIVER_ORDER, orderCheck);
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                // The only caller passes a non-null location; with a null one, the post would
                // simply leave out both coordinates.
                if(location != null) {
                    params.put(TAG_DRIVER_LAT, String.valueOf(location.getLatitude()));
                    params.put(TAG_DRIVER_LNG, String.valueOf(location.getLongitude()));
                }
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_ACCOUNT_DRIVER_ORDER);
    }
    /**
     * Starts LocationService when the switch is on and it is not running, and stops it when the
     * switch is off and it is running. The first call on this instance also starts a loop that
     * moves the map marker to the location stored in PrefManager.
     */
    private void setLocationService() {
        if(viewHolder.orderButton.isChecked()){
            if(!Utility.isMyServiceRunning(getContext(), LocationService.class)) {
                // On API 28 and above the FOREGROUND_SERVICE permission is checked first; if it is
                // missing, it is requested and the service is started later from
                // onRequestPermissionsResult when granted.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.FOREGROUND_SERVICE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.FOREGROUND_SERVICE},
                                Utility.REQUEST_PERMISSION_FOREGROUND_SERVICE);
                        Toast.makeText(getContext(), getString(R.string.permission_foreground_service), Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        Intent intent = new Intent(getContext(), LocationService.class);
                        getContext().startService(intent);
                    }
                } else {
                    Intent intent = new Intent(getContext(), LocationService.class);
                    getContext().startService(intent);
                }
            }
        }
        else{
            if(Utility.isMyServiceRunning(getContext(), LocationService.class)) {
                Intent intent = new Intent(getContext(), LocationService.class);
                getContext().stopService(intent);
            }
        }

        // isFirst is cleared right away, so later calls from updates and reloads only start or
        // stop the service and never add a second loop.
        if(isFirst){
            isFirst = false;
            updateTime = 0;
            // Seconds become milliseconds: a stored 10 gives a 10000 ms period. The value is read
            // once here, so later changes to the stored interval do not affect a running loop, and
            // 0 makes it repost with no delay.
            final int duration = 1000 * prefManager.getUpdateLocationDuration();
            final android.os.Handler customHandler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Once the fragment is detached, getContext() returns null and the runnable is
                    // not reposted, which ends the loop.
                    if (getContext() != null) {
                        // the map is only available once the update request has loaded it
                        if(driverMarker != null && mMap != null
                                && updateTime < prefManager.getDriverLocationUpdateTime()){
                            // The stored coordinates are strings; a value that is not numeric
                            // makes parseDouble throw on the main thread.
                            LatLng center = new LatLng(
                                    Double.parseDouble(prefManager.getDriverLat()),
                                    Double.parseDouble(prefManager.getDriverLng())
                            );
                            driverMarker.setPosition(center);
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(center)
                                    .zoom(getContext().getResources().getInteger(R.integer.account_driver_default_zoom_map))
                                    .build();
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                            mMap.animateCamera(cameraUpdate);
                            updateTime = prefManager.getDriverLocationUpdateTime();
                        }
                        // Reposts itself on the same handler so the check repeats every duration
                        // milliseconds.
                        customHandler.postDelayed(this, duration);
                    }
                }
            };
            customHandler.postDelayed(runnable, duration);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if(requestCode == Utility.REQUEST_PERMISSION_FOREGROUND_SERVICE &&
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                Intent intent = new Intent(getContext(), LocationService.class);
                getContext().startService(intent);
            }
        }
    }
    /**
     * Shows the map and calls its onCreate and onResume by hand with an empty bundle the first
     * time; from then on onPause, onResume and onDestroyView forward them. Each call replaces the
     * marker in onMapReady and points driverMarker at the new one.
     */
    private void loadDriverMap(String latStr, String lngStr){
        if(latStr != null && lngStr != null) {
            if(viewHolder.mapView.getVisibility() != View.VISIBLE) {
                viewHolder.mapView.setVisibility(View.VISIBLE);
                Bundle mapViewBundle = new Bundle();
                viewHolder.mapView.onCreate(mapViewBundle);
                viewHolder.mapView.onResume();
            }
            viewHolder.mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    // The server returns coordinates as strings; text that is not numeric throws
                    // NumberFormatException inside the map callback.
                    Double lat = Double.parseDouble(latStr);
                    Double lng = Double.parseDouble(lngStr);
                    LatLng center = new LatLng(lat, lng);
                    googleMap.clear();
                    driverMarker = googleMap.addMarker(new MarkerOptions()
                            .position(center)
                            .title(getString(R.string.account_driver_map_marker))
                    );
                    // The camera jumps straight to the first position; the polling loop later
                    // animates to each new stored position.
                    googleMap.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                    center,
                                    getContext().getResources().getInteger(R.integer.account_driver_default_zoom_map)
                            )
                    );

                    // setMyLocationEnabled needs a location permission, so the my-location layer
                    // is turned on only when fine or coarse location is granted.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    googleMap.setMyLocationEnabled(true);
                }
            });
        }
    }
    /**
     * Returns true, so updateDriver always goes on to the connectivity check; a false result would
     * only bring the controls back.
     */
    private Boolean validateDriver() {
        return true;
    }
    @Override
    public void onResume() {
        super.onResume();
        if(viewHolder.mapView.getVisibility() == View.VISIBLE) { viewHolder.mapView.onResume(); }
    }
    @Override
    public void onPause() {
        if(viewHolder.mapView.getVisibility() == View.VISIBLE) { viewHolder.mapView.onPause(); }
        super.onPause();
    }
    @Override
    public void onDestroyView() {
        // cancel private strReq with the view; a stopped screen still gets its answer
        if (strReq!=null) { strReq.cancel(); }
        viewHolder.mapView.onDestroy();

        super.onDestroyView();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting isFirst lets a later setLocationService on this instance start a new polling
        // loop.
        isFirst = true;
    }
} // END class DriverInfoDashboardFragment
