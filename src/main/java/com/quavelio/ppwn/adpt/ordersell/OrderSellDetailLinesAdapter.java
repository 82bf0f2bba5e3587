/*
 * Binds order detail lines to list rows showing an image, a title, and, depending on the line's
 * category, a price and a quantity. A place line hides both price and quantity. A product or
 * courier service line shows both. Any other category shows the price only. The image URL is the
 * item image base URL followed by the line's image name. The rows come from the list held here
 * rather than from ArrayAdapter's own storage, so getCount is overridden to match.
 */
package com.quavelio.ppwn.adpt.ordersell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.OrderDetail;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class OrderSellDetailLinesAdapter extends ArrayAdapter<OrderDetail> {

    private Context context;
    private int resource;
    /**
     * The super constructor receives no objects, so this list alone drives getView and getCount,
     * and ArrayAdapter's add or remove do not change the rows.
     */
    private ArrayList<OrderDetail> lines;

    public OrderSellDetailLinesAdapter(@NonNull Context context, int resource, @NonNull ArrayList<OrderDetail> lines) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.lines = lines;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        OrderDetail line = lines.get(position);
        if (convertView == null) {
            // A new row is inflated only when the list has no recycled view to reuse.
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        String urlImage = Utility.URL_ITEM_IMAGE + line.image;
        Glide.with(context).load(urlImage).apply(Utility.defaultRequestOptions()).into(viewHolder.image);

        viewHolder.nameText.setText(line.title);

        // Visibility is set in every branch, because a recycled row may still carry the visibility
        // set for a previous line of another category.
        if (line.category != OrderDetail.CATEGORY_PLACE) {
            viewHolder.priceText.setVisibility(View.VISIBLE);
            // The price is grouped by the default locale. For example, currency USD with price
            // 1500 in an English locale gives "USD 1,500".
            viewHolder.priceText.setText(String.format(Locale.getDefault(), "%s %s", line.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(line.price)));

            if (line.category == OrderDetail.CATEGORY_PRODUCT || line.category == OrderDetail.CATEGORY_COURRIER_SERVICE) {
                viewHolder.qtyText.setVisibility(View.VISIBLE);

                // When a quantity unit text is present, the format string receives both the
                // quantity and that text; otherwise it receives only the quantity.
                if (line.text_quantity != null) {
                    viewHolder.qtyText.setText(String.format(Locale.getDefault(), getContext().getString(R.string.order_detail_lines_quantity_text), line.quantity, line.text_quantity));
                } else {
                    viewHolder.qtyText.setText(String.format(Locale.getDefault(), getContext().getString(R.string.order_detail_lines_quantity), line.quantity));
                }
            } else {
                // A priced line that is neither a product nor a courier service hides the
                // quantity.
                viewHolder.qtyText.setVisibility(View.GONE);
            }

        } else {
            viewHolder.priceText.setVisibility(View.GONE);
            viewHolder.qtyText.setVisibility(View.GONE);
        }

        return convertView;
    }

    public static class ViewHolder {

        public final ImageView image;
        public final TextView nameText;
        public final TextView priceText;
        public final TextView qtyText;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            nameText = view.findViewById(R.id.title);
            priceText = view.findViewById(R.id.price);
            qtyText = view.findViewById(R.id.quantity);
        }
    }

    @Override
    public int getCount() {
        return lines.size();
    }
}
