/*
 * Fills a list of discounts, one row per entry, each showing a formatted description and an update
 * button. getView inflates the row layout when no recycled view is given, finds its widgets
 * through ViewHolder and binds the discount at that position. Tapping the button starts
 * DiscountUpdateActivity for that discount's unique_id through the owning fragment, so that
 * fragment, not the hosting activity, receives the result under REQUEST_MY_DISCOUNT_UPDATE.
 */
package com.quavelio.ppwn.adpt.discount;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.discount.DiscountUpdateActivity;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Discount;

import java.util.ArrayList;
import java.util.Locale;

public class DiscountAdapter extends ArrayAdapter<Discount> {

    private Context context;
    private int resource;
    private ArrayList<Discount> discounts;
    private Fragment fragment;

    /**
     * Only the layout id goes to the superclass; the discounts list is stored here and read
     * directly by getView and getCount, which is why getCount counts this list instead of relying
     * on the superclass.
     */
    public DiscountAdapter(Context context, int resource, ArrayList<Discount> discounts, Fragment fragment) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.discounts = discounts;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        final DiscountAdapter.ViewHolder viewHolder = new DiscountAdapter.ViewHolder(convertView);
        convertView.setTag(viewHolder);

        final Discount discount = discounts.get(position);
        // The string resource is used as a format pattern whose one argument is the discount code,
        // formatted in the device's default locale.
        viewHolder.descriptionText.setText(String.format(Locale.getDefault(), context.getString(R.string.discount_description), discount.code));
        // A new listener is set on every bind, replacing any left on a recycled view, and it
        // captures this row's discount, so a tap opens the discount the row now shows.
        viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DiscountUpdateActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_DISCOUNT_ID, discount.unique_id);
                fragment.startActivityForResult(intent, Utility.REQUEST_MY_DISCOUNT_UPDATE);
            }
        });
        Utility.changeBackgroundColor(getContext(), viewHolder.updateButton);

        return convertView;
    }

    @Override
    public int getCount() {
        return discounts.size();
    }

    public static class ViewHolder {
        public final TextView descriptionText;
        public final TextView updateButton;

        public ViewHolder(View view) {
            descriptionText = view.findViewById(R.id.description);
            updateButton = view.findViewById(R.id.update_button);
        }

    }
}
