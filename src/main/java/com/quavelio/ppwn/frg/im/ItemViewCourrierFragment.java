/*
 * Shows a courier item taken from the hosting ItmVActivity and prices it. onCreateView fills the
 * views, works out the route distance in whole km from the origin and destination coordinates,
 * sets up the optional service list and the note dialog, and then calls calculateTotalService. The
 * adapter and InputNoteDialog receive this fragment. setNoteText stores the note in a field, and
 * returnCourrier puts the route, picked services, note and total into the result Intent.
 */
package com.quavelio.ppwn.frg.im;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.adpt.itm.ItemCourrierServiceAdapter;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Item;
import com.quavelio.ppwn.model.ListCourrierService;
import com.quavelio.ppwn.wdg.dialog.InputNoteDialog;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A courier item: its price per km over the route from the item's origin to its destination, the
 * extra services to pick and a note for the courier. Opened by the checkout
 * (Utility.EXTRA_SELECTED_LIST_COURRIER_FLAG 1), its button returns the choice and the price.
 */
public class ItemViewCourrierFragment extends Fragment {
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_DESTINATION_LAT = "destination_lat";
    private static final String TAG_DESTINATION_LNG = "destination_lng";
    private static final String TAG_DESTINATION_ADDRESS = "destination_address";
    private static final String TAG_CUSTOMER_LAT = "customer_lat";
    private static final String TAG_CUSTOMER_LNG = "customer_lng";
    private static final String TAG_SERVICES = "services";
    private static final String TAG_PRICE = "price";
    private static final String TAG_NAME = "name";
    private static final String TAG_QTY = "qty";
    private static final String TAG_NOTE = "note";

    private ViewHolder viewHolder;
    private Item itm;
    private String note = "";
    /**
     * Set once in onCreateView and used by every total calculation.
     */
    private long distance;
    /**
     * Written only by calculateTotalService; returnCourrier sends the last value computed.
     */
    private long total;

    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView titleText;
        public final TextView priceText;
        public final TextView originText;
        public final TextView destinationText;
        public final TextView distanceText;
        public final RecyclerView serviceList;
        public final TextView noteText;
        public final Button noteButton;
        public final TextView totalText;
        public final Button confirmButton;

        /**
         * The toolbar title is looked up in the activity, the other views in the fragment root.
         */
        public ViewHolder(View root, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            titleText = root.findViewById(R.id.title);
            priceText = root.findViewById(R.id.price);
            originText = root.findViewById(R.id.item_origin);
            destinationText = root.findViewById(R.id.item_destination);
            distanceText = root.findViewById(R.id.item_distance);
            serviceList = root.findViewById(R.id.item_service_list);
            noteText = root.findViewById(R.id.item_note);
            noteButton = root.findViewById(R.id.item_note_button);
            totalText = root.findViewById(R.id.item_total);
            confirmButton = root.findViewById(R.id.item_confirm);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.item_frag_courier, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        // The cast needs the host to be an ItmVActivity, otherwise it throws ClassCastException.
        itm = ((ItmVActivity) getActivity()).getItm();

        viewHolder.toolbarText.setText(itm.title);
        viewHolder.titleText.setText(itm.title);
        viewHolder.priceText.setText(getString(R.string.courrier_price_per_km, itm.currency, format(itm.price)));
        viewHolder.originText.setText(itm.origin_address);
        viewHolder.destinationText.setText(itm.destination_address);
        // whole km, rounded up
        float[] meters = new float[1];
        // Location.distanceBetween writes the distance in metres between the two points into
        // meters[0].
        Location.distanceBetween(itm.origin_lat, itm.origin_lng, itm.destination_lat, itm.destination_lng, meters);
        // For example, 12300 m becomes 12.3 and then 13 km, 5000 m stays at 5, and identical
        // points give 0.
        distance = (long) Math.ceil(meters[0] / 1000);
        viewHolder.distanceText.setText(getString(R.string.item_courier_distance, distance));

        // The same check appears in calculateTotalService and returnCourrier, so services that are
        // not shown are never priced or sent.
        if (itm.add_service && itm.listCourrierServices != null) {
            viewHolder.serviceList.setLayoutManager(new LinearLayoutManager(getContext()));
            viewHolder.serviceList.setAdapter(new ItemCourrierServiceAdapter(itm, this));
        } else
            viewHolder.serviceList.setVisibility(View.GONE);

        viewHolder.noteButton.setOnClickListener(v -> {
            InputNoteDialog dialog = new InputNoteDialog();
            dialog.setFragment(this);
            dialog.show(getParentFragmentManager(), TAG_NOTE);
        });
        Utility.changeTextColor(getContext(), viewHolder.noteButton);

        // The extra defaults to 0. Only the value 1 shows the confirm button; otherwise the screen
        // has no way to return a choice.
        if (getActivity().getIntent().getIntExtra(Utility.EXTRA_SELECTED_LIST_COURRIER_FLAG, 0) == 1) {
            Utility.changeBackgroundColor(getContext(), viewHolder.confirmButton);
            viewHolder.confirmButton.setOnClickListener(v -> returnCourrier());
        } else
            viewHolder.confirmButton.setVisibility(View.GONE);

        // This must run after the ViewHolder exists, because it writes totalText.
        calculateTotalService();
        return rootView;
    }

    private String format(long value) {
        // Groups digits for the device locale; for example, 1500000 shows as "1,500,000" in
        // English.
        return NumberFormat.getNumberInstance(Locale.getDefault()).format(value);
    }

    /**
     * The price: the route's km at the item's price, plus the picked services.
     */
    public void calculateTotalService() {
        // It recomputes from the current quantities on every call. For example, 13 km at 2,000
        // gives 26,000, and a service at 5,000 with qty 2 adds 10,000, for 36,000.
        total = distance * itm.price;
        if (itm.add_service && itm.listCourrierServices != null) {
            for (ListCourrierService service : itm.listCourrierServices)
                total += service.price * service.qty;
        }
        viewHolder.totalText.setText(String.format(Locale.getDefault(), "%s %s", itm.currency, format(total)));
    }

    public String getNoteText() {
        return note;
    }

    public void setNoteText(String note) {
        // This field is what returnCourrier sends. It stays "" until a note is set.
        this.note = note;
        viewHolder.noteText.setText(note);
    }

    /**
     * Hands the route, the picked services with the note, and the price to the checkout. The
     * customer is where the courier delivers.
     */
    private void returnCourrier() {
        JSONArray services = new JSONArray();
        JSONObject choice = new JSONObject();
        try {
            if (itm.add_service && itm.listCourrierServices != null) {
                for (ListCourrierService service : itm.listCourrierServices) {
                    // Services with qty 0 are left out: A with qty 2 and B with qty 0 send only A.
                    if (service.qty > 0)
                        services.put(new JSONObject().put(TAG_NAME, service.name).put(TAG_PRICE, service.price).put(TAG_QTY, service.qty));
                }
            }
            // The services key is always present, holding "[]" when nothing was picked.
            choice.put(TAG_SERVICES, services).put(TAG_NOTE, note);
        } catch (JSONException e) {
            // If building the JSON fails, the result is still returned, with whatever choice held
            // so far.
            e.printStackTrace();
        }
        Intent data = new Intent();
        // Coordinates are passed as strings made with String.valueOf, not as numbers.
        data.putExtra(TAG_ORIGIN_LAT, String.valueOf(itm.origin_lat));
        data.putExtra(TAG_ORIGIN_LNG, String.valueOf(itm.origin_lng));
        data.putExtra(TAG_ORIGIN_ADDRESS, itm.origin_address);
        data.putExtra(TAG_DESTINATION_LAT, String.valueOf(itm.destination_lat));
        data.putExtra(TAG_DESTINATION_LNG, String.valueOf(itm.destination_lng));
        data.putExtra(TAG_DESTINATION_ADDRESS, itm.destination_address);
        // The customer point is filled with the destination coordinates.
        data.putExtra(TAG_CUSTOMER_LAT, String.valueOf(itm.destination_lat));
        data.putExtra(TAG_CUSTOMER_LNG, String.valueOf(itm.destination_lng));
        // The whole choice object goes as one JSON string, for example
        // {"services":[...],"note":"..."}.
        data.putExtra(TAG_SERVICES, choice.toString());
        // The total is put as a long extra under the key "price".
        data.putExtra(TAG_PRICE, total);
        // setResult comes before finish so that the checkout receives the data.
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
