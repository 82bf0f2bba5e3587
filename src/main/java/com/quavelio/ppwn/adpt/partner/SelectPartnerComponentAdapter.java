/*
 * Lists the partner's components by name so one can be chosen as the target for a new item.
 * Tapping a row opens the list create screen with the component's id and name. The screen is
 * started from the product fragment with the create request code, so the result returns to that
 * fragment.
 */
package com.quavelio.ppwn.adpt.partner;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.mylist.MyListCreateActivity;
import com.quavelio.ppwn.frg.partner.PartnerInfoProductFragment;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Component;

import java.util.ArrayList;

public class SelectPartnerComponentAdapter extends ArrayAdapter<Component> {

    private static final String TAG = SelectPartnerComponentAdapter.class.getSimpleName();

    private Context context;
    private int resource;
    /**
     * This list drives getView and getCount, because the super constructor receives no objects.
     */
    private ArrayList<Component> components;
    private PartnerInfoProductFragment fragment;

    public SelectPartnerComponentAdapter(@NonNull Context context, int resource, @NonNull ArrayList<Component> components, PartnerInfoProductFragment fragment) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.components = components;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            // A new row is inflated only when there is no recycled view to reuse.
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        // Declared final so the click listener opens the component this row shows.
        final Component component = components.get(position);
        viewHolder.nameText.setText(component.name);

        // The listener is replaced on every bind, so a recycled row opens its current component.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MyListCreateActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_COMPONENT_ID, component.view_uid);
                intent.putExtra(Utility.EXTRA_SELECTED_COMPONENT_NAME, component.name);
                // Starting from the fragment delivers the result to the fragment's
                // onActivityResult.
                fragment.startActivityForResult(intent, Utility.REQUEST_PARTNER_VIEW_PRODUCT_CREATE);
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        return components.size();
    }

    public static class ViewHolder {

        public final TextView nameText;

        public ViewHolder(View view) {
            nameText = view.findViewById(R.id.name);
        }
    }
}
