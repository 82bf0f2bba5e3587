/*
 * Drives a RecyclerView of the courier services attached to one Item, each row showing a name, a
 * price in the item's currency and a quantity with minus and plus buttons. The service list is the
 * item's own listCourrierServices reference, so quantities written to each ListCourrierService are
 * visible through the item. After every button press, whether the count changed, hit a limit or
 * failed to parse, the adapter calls calculateTotalService on the owning ItemViewCourrierFragment.
 */
package com.quavelio.ppwn.adpt.itm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.frg.im.ItemViewCourrierFragment;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.ListCourrierService;
import com.quavelio.ppwn.model.Item;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class ItemCourrierServiceAdapter extends RecyclerView.Adapter<ItemCourrierServiceAdapter.MyViewHolder> {
    private List<ListCourrierService> servicesList;
    private Item item;
    private ItemViewCourrierFragment itemViewCourrierFragment;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView priceView;
        public final TextView qtyText;
        public final Button minusButton;
        public final Button plusButton;

        public MyViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.name);
            priceView = view.findViewById(R.id.price);
            qtyText = view.findViewById(R.id.quantity);
            minusButton = view.findViewById(R.id.minus);
            plusButton = view.findViewById(R.id.plus);
        }
    }

    /**
     * The item must not be null and must have listCourrierServices set, since the constructor
     * reads that list and getItemCount and binding use it directly.
     */
    public ItemCourrierServiceAdapter(Item item, ItemViewCourrierFragment itemViewCourrierFragment) {
        this.servicesList = item.listCourrierServices;
        this.item = item;
        this.itemViewCourrierFragment = itemViewCourrierFragment;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_courrier_service, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final ListCourrierService service = servicesList.get(position);
        holder.nameView.setText(service.name);
        holder.priceView.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(service.price)));

        // The displayed quantity starts from service.qty; each button press reads this text back
        // as the current count, so the text and the field move together.
        holder.qtyText.setText(String.valueOf(service.qty));
        Utility.changeBackgroundColor(holder.nameView.getContext(), holder.minusButton);
        Utility.changeBackgroundColor(holder.nameView.getContext(), holder.plusButton);
        holder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int qty = Integer.parseInt(holder.qtyText.getText().toString());
                    // The floor is 1 for a required service and 0 otherwise: a required service at
                    // 3 drops to 2, but at 1 it stays and a toast says it is required; an optional
                    // service at 0 just stays at 0.
                    if (qty > (service.required == 1 ? 1 : 0)) {
                        holder.qtyText.setText(String.valueOf(qty - 1));
                    } else {
                        if (service.required == 1) {
                            Toast.makeText(v.getContext(), v.getContext().getString(R.string.item_view_courrier_service_required), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Stored back from the text after any change, so service.qty matches what is
                    // shown; if the text was not a number, parsing throws first, the text resets
                    // to "0" and service.qty keeps its old value.
                    service.qty = Integer.parseInt(holder.qtyText.getText().toString());
                } catch (NumberFormatException e) {
                    holder.qtyText.setText("0");
                }
                itemViewCourrierFragment.calculateTotalService();
            }
        });
        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int qty = Integer.parseInt(holder.qtyText.getText().toString());
                    // Increments stop at max_qty: with max_qty 5, a count of 4 becomes 5, and a
                    // press at 5 leaves it there and shows the reached-max toast.
                    if (qty < service.max_qty) {
                        holder.qtyText.setText(String.valueOf(qty + 1));
                    } else {
                        Toast.makeText(v.getContext(), v.getContext().getString(R.string.item_view_courrier_service_reached_max), Toast.LENGTH_SHORT).show();
                    }
                    service.qty = Integer.parseInt(holder.qtyText.getText().toString());
                } catch (NumberFormatException e) {
                    holder.qtyText.setText("0");
                }
                itemViewCourrierFragment.calculateTotalService();
            }
        });
    }

    @Override
    public int getItemCount() {
        return servicesList.size();
    }
}
