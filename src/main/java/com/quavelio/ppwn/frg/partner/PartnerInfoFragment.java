/*
 * Builds a partner account screen. It fetches the account by POST, then builds a tab pager whose
 * tabs depend on a stored preference and on a discount flag in the response, and shows a switch
 * that sends a partner-order setting to the server. onCreateView inflates the view, init sets the
 * toolbar title and the switch listener, and viewPartner sends the fetch. The response fills act
 * and discount_flag, and loadPartner then builds the tabs, restores lastTab, colours the tabs and
 * sets the switch. The loaded flag stops that switch update from sending a request; after loading,
 * every toggle disables the switch until its update request finishes. Both requests share strReq,
 * which onDestroyView cancels.
 */
package com.quavelio.ppwn.frg.partner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.adpt.partner.PartnerInfoAdapter;
import com.quavelio.ppwn.frg.main.MessageHeaderFragment;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Account;
import com.quavelio.ppwn.model.TabItem;
import com.quavelio.ppwn.wdg.tl.PartnerInfoLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerInfoFragment extends Fragment {
    private static final String TAG = "PartnerInfoFragment";

    private static final String TAG_VIEW_ACCOUNT_PARTNER = "view_account_partner";
    private static final String TAG_UPDATE_ACCOUNT_PARTNER_ORDER = "update_account_partner_order";
    private static final String TAG_ACCOUNT = "account";
    private static final String TAG_PARTNER_ORDER = "partner_order";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_DISCOUNT_FLAG = "discount_flag";

    private View rootView;
    private PrefManager prefManager;
    private ArrayList<TabItem> partnerTabEnum;
    private PartnerInfoAdapter partnerInfoAdapter;
    /**
     * Shared by the view and update requests; whichever was sent last is the one onDestroyView
     * cancels.
     */
    private StringRequest strReq;
    /**
     * Position of the last selected tab, restored by loadPartner. It defaults to 0, the first tab,
     * and it lives on the fragment instance, so it survives a rebuilt view (as 0 when fewer tabs
     * are built then).
     */
    private int lastTab;
    /**
     * False from init until loadPartner has set the switch; while false, switch changes are
     * treated as coming from the code, not from the user.
     */
    private boolean loaded = false;
    private Account act;
    /**
     * Only the value 1 adds the discount tab; a missing or null field in the response becomes 0.
     */
    private int discount_flag;
    private ViewHolder viewHolder;

    public PartnerInfoFragment() { }

    public static PartnerInfoFragment newInstance() {
        return new PartnerInfoFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so it exists before any view and before getParams runs for either
        // request.
        prefManager = new PrefManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_partner_info, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        init();
        // Unlike the discount list, the account is fetched every time the view is created.
        viewPartner();
        return rootView;
    }

    private void init(){
        // Reset for each new view so the first setChecked in loadPartner on this view sends no
        // update.
        loaded = false;

        int appType = getResources().getInteger(R.integer.app_type);
        // App type 2 shows the app name in the toolbar; any other value shows the partner update
        // title.
        if (appType == 2) {
            viewHolder.toolbarTitle.setText(getString(R.string.app_name));
        }
        else {
            viewHolder.toolbarTitle.setText(getString(R.string.account_partner_update_toolbar_title));
        }

        // Sets the initial label because the listener only runs on later changes.
        viewHolder.orderButton.setText(getString(R.string.account_partner_form_order_inactive));
        viewHolder.orderButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    viewHolder.orderButton.setText(getString(R.string.account_partner_form_order_active));
                } else {
                    viewHolder.orderButton.setText(getString(R.string.account_partner_form_order_inactive));
                }

                // Both code-driven and user-driven changes update the label, but only changes
                // after loading reach the server.
                if(loaded) updatePartner();
            }
        });
    }

    private void viewPartner() {
        if (Utility.isOnline(getActivity())) {
            viewPartnerOnline();
        } else {
            // Offline: no tabs are built, and loaded stays false, so the switch changes only its
            // label.
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewPartnerOnline() {
        // POST form parameters come from getParams and carry the user token, language and the app
        // view uid.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_PARTNER_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PARTNER, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject obj = new JSONObject(response);
                    // This endpoint reports failure with a true error flag and an error message
                    // field.
                    if(obj.getBoolean(Utility.TAG_ERROR)){
                        String errorMessage = obj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PARTNER, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        if(!obj.isNull(TAG_ACCOUNT)) {
                            JSONObject accountJSON = obj.getJSONObject(TAG_ACCOUNT);
                            act = new Account(accountJSON, Account.FROM_PARTNER);
                            // isNull is true both for a missing key and for JSON null, so either
                            // case gives 0. A non-integer value makes getInt throw, which skips
                            // loadPartner.
                            discount_flag = !accountJSON.isNull(TAG_DISCOUNT_FLAG) ?
                                    accountJSON.getInt(TAG_DISCOUNT_FLAG) : 0;
                            loadPartner();
                        }
                        else{
                            // A response with no account closes the host activity with RESULT_OK
                            // instead of showing an empty screen.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }
                } catch (JSONException e) {
                    // Parse errors are only printed, so the pager and switch stay unset.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PARTNER, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_PARTNER);
    }

    private void loadPartner(){
        // Tabs keep a fixed order: product, sales, then message if enabled, then discount if
        // flagged. With message off and discount_flag 1, discount sits at index 2; with both on,
        // it sits at 3. So lastTab stores a position, not a particular tab.
        partnerTabEnum = new ArrayList<>();
        partnerTabEnum.add(new TabItem(R.string.partner_info_tab_product, PartnerInfoProductFragment.newInstance()));
        partnerTabEnum.add(new TabItem(R.string.partner_info_tab_sales, PartnerInfoSalesFragment.newInstance()));
        if(prefManager.getShowPartnerMessage() == 1){
            partnerTabEnum.add(new TabItem(R.string.partner_info_tab_message, MessageHeaderFragment.newInstance()));
        }
        if (discount_flag == 1){
            partnerTabEnum.add(new TabItem(R.string.partner_info_tab_discount, PartnerInfoDiscountFragment.newInstance()));
        }

        // Child fragment manager ties the tab fragments to this fragment's lifecycle.
        partnerInfoAdapter = new PartnerInfoAdapter(getChildFragmentManager(), partnerTabEnum);
        setPartnerInfoTabLayout();
        // The selection listener is already attached by this point, so selecting lastTab also
        // moves the pager and records the position again. A position past the tabs now built
        // (a tab turned off meanwhile) falls back to the first tab.
        if (lastTab >= partnerTabEnum.size()) lastTab = 0;
        viewHolder.partnerInfoTabLayout.getTabAt(lastTab).select();
        // Called directly as well, because a tab that is already selected does not reach the
        // listener and the colours would stay unset.
        setTabColor();
        // Fires the switch listener, which sets the label; loaded is still false, so no update is
        // sent.
        viewHolder.orderButton.setChecked(act.partner_order == 1);
        loaded = true;
    }

    private void updatePartner() {
        // Disabled first so the user cannot queue a second toggle while one is pending.
        viewHolder.orderButton.setEnabled(false);
        if (Utility.isOnline(getActivity())) {
            String partnerOrder;
            if(viewHolder.orderButton.isChecked()){
                // The server receives the new state as the string "1" for checked and "0" for
                // unchecked.
                partnerOrder = "1";
            }
            else{
                partnerOrder = "0";
            }
            updatePartnerOnline(partnerOrder);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            // Offline: the switch is re-enabled and keeps the position the user gave it.
            viewHolder.orderButton.setEnabled(true);
        }
    }

    private void updatePartnerOnline(final String partnerOrder){
        // Replaces strReq, so from now on onDestroyView cancels this update.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_PARTNER_UPDATE_ORDER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER_ORDER, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject obj = new JSONObject(response);
                    if(obj.getBoolean(Utility.TAG_ERROR)){
                        String errorMessage = obj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER_ORDER, Utility.TAG_LOG_ERROR, errorMessage));
                        // On a server error only the message is shown; the switch is not turned
                        // back.
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        if(!obj.isNull(TAG_MESSAGE)) {
                            String message = obj.getString(TAG_MESSAGE);
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sits outside the try, so the switch is re-enabled even when the response fails
                // to parse.
                viewHolder.orderButton.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER_ORDER, Utility.TAG_LOG_ERROR, error.getMessage()));
                // The network error path re-enables the switch as well, so every completed request
                // path leaves it usable.
                viewHolder.orderButton.setEnabled(true);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_PARTNER_ORDER, partnerOrder);
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_ACCOUNT_PARTNER_ORDER);
    }

    private void setPartnerInfoTabLayout(){
        // The pager adapter is set before the tabs are created so both match partnerTabEnum.
        viewHolder.partnerInfoPager.setAdapter(partnerInfoAdapter);
        viewHolder.partnerInfoTabLayout.createTabs(partnerTabEnum);

        // The two listeners link pager and tabs: swiping moves the tab highlight, and tapping a
        // tab jumps the pager without animation and records lastTab.
        viewHolder.partnerInfoPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.partnerInfoTabLayout));
        viewHolder.partnerInfoTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewHolder.partnerInfoPager.setCurrentItem(tab.getPosition(), false);
                lastTab = tab.getPosition();
                setTabColor();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void setTabColor(){
        // Colours follow the pager's current item, so the tab listener must change the pager
        // before calling this.
        int currentTab = viewHolder.partnerInfoPager.getCurrentItem();
        int tabSize = partnerTabEnum.size();
        for(int i=0;i<tabSize;i++){
            // Each tab needs the custom view from createTabs that holds tab_menu_text and
            // tab_menu_line; a tab without one would throw here.
            View v = viewHolder.partnerInfoTabLayout.getTabAt(i).getCustomView();
            TextView tabMenuText = v.findViewById(R.id.tab_menu_text);
            View tabMenuLine = v.findViewById(R.id.tab_menu_line);
            if(currentTab == i){
                Utility.changeTextColor(getContext(), tabMenuText);
                Utility.changeBackgroundColor(getContext(), tabMenuLine);
            }
            else{
                tabMenuText.setTextColor(ContextCompat.getColor(getContext(), R.color.partner_info_tab_menu_text_inactive));
                // Inactive tabs also get a white text background.
                tabMenuText.setBackgroundColor(Color.WHITE);
                tabMenuLine.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.partner_info_tab_menu_line_inactive));
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (strReq != null) {
            // Cancelling keeps any pending response from reaching a view that is gone; a stopped
            // screen still gets it.
            strReq.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Caches the views; the toolbar title is looked up in the host activity, not in the inflated
     * layout.
     */
    public static class ViewHolder{
        public final TextView toolbarTitle;
        public final ViewPager partnerInfoPager;
        public final PartnerInfoLayout partnerInfoTabLayout;
        public final Switch orderButton;

        public ViewHolder(View v, Activity activity){
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            partnerInfoPager = v.findViewById(R.id.partner_info_pager);
            partnerInfoTabLayout = v.findViewById(R.id.partner_info_tab);
            orderButton = v.findViewById(R.id.partner_order);
        }
    }
}
