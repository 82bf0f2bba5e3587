/*
 * Drives the product form in one of two modes, chosen by whether the host intent carries a list
 * id. Create mode starts from a blank Item holding the intent's component and fetches that
 * component's submenus. Update mode fetches the stored product, fills the fields and then fetches
 * the submenus. Every server call goes through post, which disables save until the reply, adds
 * token and language, and dispatches on the tag to loadForm, loadSubmenus or, for a save,
 * finishing the host. The item field is handed to SelectComponentDialog and to the variant adapter
 * together with this fragment, and a variant update returning RESULT_OK reloads the whole product.
 */
package com.quavelio.ppwn.frg.mylist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.adpt.mylistproductvariant.MyListProductVariantAdapter;
import com.quavelio.ppwn.adpt.mymenu.MyComponentListGridAdapter;
import com.quavelio.ppwn.adpt.mymenu.MyComponentListGridInfoAdapter;
import com.quavelio.ppwn.adpt.mymenu.MyComponentListGridSpaceAdapter;
import com.quavelio.ppwn.adpt.mymenu.MyComponentListListAdapter;
import com.quavelio.ppwn.adpt.mymenu.MyComponentListListDetailAdapter;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Item;
import com.quavelio.ppwn.wdg.dialog.SelectComponentDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The partner's product form: a new product in the component of Utility.EXTRA_SELECTED_COMPONENT_ID,
 * or the product of Utility.EXTRA_SELECTED_LIST_ID (Item's FROM_UPDATE_MY_LIST), with its
 * component (changed through SelectComponentDialog), its submenu, its variants and, for a place,
 * its children in the place's style. The host gets RESULT_OK once the product is saved.
 */
public class MyListFormFragment extends Fragment {
    private static final String TAG = MyListFormFragment.class.getSimpleName();

    /**
     * JSON key of the product object in a view reply.
     */
    private static final String TAG_ITEM = "item";
    /**
     * JSON key of the submenu array in a submenu reply.
     */
    private static final String TAG_SUBMENU = "submenu";
    /**
     * These three tags also serve as the keys on which post dispatches a reply.
     */
    private static final String TAG_VIEW_MY_LIST = "view_my_list";
    private static final String TAG_SAVE_MY_LIST = "save_my_list";
    private static final String TAG_LOAD_LIST_SUBMENU = "load_list_submenu";

    /**
     * Null in create mode; it selects both the mode and the create or update URL in save.
     */
    private String listId;
    /**
     * Stays null in update mode until the product arrives.
     */
    private Item item;
    /**
     * Entry i is shown at spinner position i + 1, because position 0 is the no-submenu choice.
     */
    private ArrayList<Item> submenus = new ArrayList<>();
    private PrefManager prefManager;
    private ViewHolder viewHolder;
    /**
     * Holds only the latest request, which onDestroyView cancels and which is passed to the
     * component dialog.
     */
    private StringRequest strReq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.account_mylist_form, container, false);
        viewHolder = new ViewHolder(rootView);
        prefManager = new PrefManager(getActivity());
        Intent intent = getActivity().getIntent();
        listId = intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_ID);

        Utility.changeBackgroundColor(getContext(), viewHolder.saveButton);
        viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        viewHolder.componentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In update mode, the item does not exist until the product has loaded, so the
                // dialog cannot open before then.
                if (item == null) return;
                SelectComponentDialog dialog = new SelectComponentDialog();
                dialog.init(strReq, prefManager, item, MyListFormFragment.this);
                dialog.show(getParentFragmentManager(), "select_component");
            }
        });
        viewHolder.submenuSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 clears the parent, and position n picks submenus entry n - 1; for
                // example, position 2 takes submenus.get(1).
                item.parent_view_uid = position == 0 ? null : submenus.get(position - 1).view_uid;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (listId == null) {
            item = new Item();
            item.component_view_uid = intent.getStringExtra(Utility.EXTRA_SELECTED_COMPONENT_ID);
            item.component_name = intent.getStringExtra(Utility.EXTRA_SELECTED_COMPONENT_NAME);
            // Create mode goes straight to the submenus; update mode reaches them through loadForm
            // once the product has arrived.
            loadListSubmenu();
        } else {
            loadItem();
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Utility.REQUEST_MY_LIST_PRODUCT_VARIANT_UPDATE && resultCode == Activity.RESULT_OK) {
            // A changed variant is shown by reloading the whole product from the server.
            loadItem();
        }
    }

    private void loadItem() {
        Map<String, String> params = new HashMap<>();
        // Only the id is set here; post adds the token and language.
        params.put("view_uid", listId);
        post(Utility.URL_MY_LIST_VIEW, TAG_VIEW_MY_LIST, params);
    }

    /**
     * Shows the item's component and loads the submenus of that component. After the component
     * changed (change_menu) the old submenu no longer applies.
     */
    public void loadListSubmenu() {
        viewHolder.componentText.setText(item.component_name);
        // With the parent cleared, loadSubmenus finds no match and selects position 0.
        if (item.change_menu) item.parent_view_uid = null;
        Map<String, String> params = new HashMap<>();
        params.put("component_view_uid", item.component_view_uid);
        post(Utility.URL_MY_LIST_SUBMENU, TAG_LOAD_LIST_SUBMENU, params);
    }

    private void save() {
        String title = viewHolder.titleText.getText().toString().trim();
        if (title.isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.form_error_empty, getString(R.string.account_mylist_title)), Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        // numbers and keys are parallel arrays, so field i is sent under keys[i].
        EditText[] numbers = {viewHolder.priceText, viewHolder.quantityText, viewHolder.weightText};
        String[] keys = {"price", "quantity", "weight"};
        for (int i = 0; i < numbers.length; i++) {
            String text = numbers[i].getText().toString().trim();
            // Each field must be 1 to 12 ASCII digits: "007" passes, while "", "-5" and "12.5"
            // fail, and 12 digits stay below the long range.
            if (!text.matches("[0-9]{1,12}")) {
                // The first failing field is named by its hint, and nothing is sent.
                Toast.makeText(getContext(), getString(R.string.account_mylist_number_error, numbers[i].getHint()), Toast.LENGTH_SHORT).show();
                return;
            }
            params.put(keys[i], text);
        }
        params.put("title", title);
        // Unlike the title, the content is sent untrimmed and may be empty.
        params.put("content", viewHolder.contentText.getText().toString());
        params.put("component_view_uid", item.component_view_uid);
        // Without a chosen submenu the key is left out.
        if (item.parent_view_uid != null) params.put("parent_view_uid", item.parent_view_uid);
        params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
        if (listId != null) params.put("view_uid", listId);
        post(listId == null ? Utility.URL_MY_LIST_CREATE : Utility.URL_MY_LIST_UPDATE, TAG_SAVE_MY_LIST, params);
    }

    private void post(String url, final String tag, final Map<String, String> params) {
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled for every request, including loading the product and submenus, so save cannot
        // be sent while they are pending.
        viewHolder.saveButton.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", tag, Utility.TAG_LOG_RESPONSE, response));
                // Re-enabled before parsing so a malformed reply cannot leave the button disabled.
                viewHolder.saveButton.setEnabled(true);
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getBoolean(Utility.TAG_ERROR)) {
                        Toast.makeText(getContext(), jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                    } else if (tag.equals(TAG_VIEW_MY_LIST)) {
                        loadForm(jObj.getJSONObject(TAG_ITEM));
                    } else if (tag.equals(TAG_LOAD_LIST_SUBMENU)) {
                        loadSubmenus(jObj.getJSONArray(TAG_SUBMENU));
                    } else {
                        // Only the save tag reaches this branch, so the host is finished only
                        // after a successful create or update.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", tag, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.saveButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Token and language are added to the caller's map at send time.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, tag);
    }

    private void loadForm(JSONObject object) {
        item = new Item(object, Item.FROM_UPDATE_MY_LIST);
        // FROM_UPDATE_MY_LIST reads no view_uid: the item is the one this form was opened for.
        item.view_uid = listId;
        viewHolder.titleText.setText(item.title);
        viewHolder.contentText.setText(item.content);
        viewHolder.priceText.setText(String.valueOf(item.price));
        viewHolder.quantityText.setText(String.valueOf(item.quantity));
        viewHolder.weightText.setText(String.valueOf(item.weight));
        // Runs after item is replaced, so the submenu spinner can select the stored parent.
        loadListSubmenu();
        // The variant list is left without an adapter when the product has no variants.
        if (item.listProductVariants != null) {
            viewHolder.variantList.setAdapter(new MyListProductVariantAdapter(getActivity(), R.layout.account_variant_row, item.listProductVariants, item, this));
        }
        // Only places have children to show.
        if (item.type == Item.TYPE_PLACE) {
            loadChildren();
        }
    }

    /**
     * A place's children, in the place's style (the styles of the app's component lists).
     */
    private void loadChildren() {
        // Styles 1 to 4 pick a detailed list or one of three grid cells; any other value shows the
        // plain list.
        switch (item.style) {
            case 1:
                viewHolder.childList.setAdapter(new MyComponentListListDetailAdapter(getActivity(), R.layout.account_item_row_detail, item.listChildren));
                break;
            case 2:
                viewHolder.childGrid.setAdapter(new MyComponentListGridAdapter(getActivity(), R.layout.account_item_cell, item.listChildren));
                break;
            case 3:
                viewHolder.childGrid.setAdapter(new MyComponentListGridInfoAdapter(getActivity(), R.layout.account_item_cell_info, item.listChildren));
                break;
            case 4:
                viewHolder.childGrid.setAdapter(new MyComponentListGridSpaceAdapter(getActivity(), R.layout.account_item_cell_space, item.listChildren));
                break;
            default:
                viewHolder.childList.setAdapter(new MyComponentListListAdapter(getActivity(), R.layout.account_item_row, item.listChildren));
        }
        // The grid is shown once it has an adapter, and the list is hidden in that case.
        boolean grid = viewHolder.childGrid.getAdapter() != null;
        viewHolder.childGrid.setVisibility(grid ? View.VISIBLE : View.GONE);
        viewHolder.childList.setVisibility(grid ? View.GONE : View.VISIBLE);
    }

    private void loadSubmenus(org.json.JSONArray array) {
        // Built into a new list, which replaces the earlier submenus.
        submenus = Item.fromJsonMylistSubmenu(array, new ArrayList<Item>());
        ArrayList<String> names = new ArrayList<>();
        names.add(getString(R.string.account_mylist_no_submenu));
        int selected = 0;
        for (int i = 0; i < submenus.size(); i++) {
            names.add(submenus.get(i).title);
            // Matching is by view_uid; a null parent matches nothing, so selected stays 0.
            if (submenus.get(i).view_uid.equals(item.parent_view_uid)) selected = i + 1;
        }
        viewHolder.submenuSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, names));
        // Selecting the matched row fires the spinner's listener, which sets item.parent_view_uid
        // to match.
        viewHolder.submenuSpinner.setSelection(selected);
    }

    @Override
    public void onDestroyView() {
        // Cancelling the pending request stops its reply from touching this fragment's destroyed
        // views.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroyView();
    }

    public static class ViewHolder {
        public final TextView componentText;
        public final Button componentButton;
        public final Spinner submenuSpinner;
        public final EditText titleText;
        public final EditText contentText;
        public final EditText priceText;
        public final EditText quantityText;
        public final EditText weightText;
        public final Button saveButton;
        public final ListView variantList;
        public final ListView childList;
        public final GridView childGrid;

        public ViewHolder(View view) {
            componentText = view.findViewById(R.id.account_mylist_component);
            componentButton = view.findViewById(R.id.account_mylist_component_change);
            submenuSpinner = view.findViewById(R.id.account_mylist_submenu);
            titleText = view.findViewById(R.id.account_mylist_title);
            contentText = view.findViewById(R.id.account_mylist_content);
            priceText = view.findViewById(R.id.account_mylist_price);
            quantityText = view.findViewById(R.id.account_mylist_quantity);
            weightText = view.findViewById(R.id.account_mylist_weight);
            saveButton = view.findViewById(R.id.account_mylist_save);
            variantList = view.findViewById(R.id.account_mylist_variants);
            childList = view.findViewById(R.id.account_mylist_children);
            childGrid = view.findViewById(R.id.account_mylist_children_grid);
        }
    }
}
