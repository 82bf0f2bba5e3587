/*
 * Turns Balance entries into ListView rows. Each row shows the entry's description, its creation
 * date converted by Utility, and its currency followed by the value formatted for the device
 * locale.
 */
package com.quavelio.ppwn.adpt.cta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Balance;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The balance history: what each entry was, when, and its signed value.
 */
public class AccountBalanceAdapter extends ArrayAdapter<Balance> {
    private final int resource;
    private final ArrayList<Balance> balances;

    /**
     * The list is kept here and not given to ArrayAdapter, whose own list stays empty, so getCount
     * and getView read balances directly.
     */
    public AccountBalanceAdapter(Context context, int resource, ArrayList<Balance> balances) {
        super(context, resource);
        this.resource = resource;
        this.balances = balances;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        // This reuses the order row's holder, so the row layout must have the account_row title,
        // date and detail ids. The status view is left as it is, and the holder is built again on
        // every call.
        AccountShoppingAdapter.ViewHolder viewHolder = new AccountShoppingAdapter.ViewHolder(convertView);
        Balance balance = balances.get(position);
        viewHolder.titleText.setText(balance.description);
        viewHolder.dateText.setText(Utility.getDateInTimezoneString(balance.creation_date));
        // The currency comes first, then the number grouped by locale. For example, currency "USD"
        // and value -1234.5 under a US English locale give "USD -1,234.5".
        viewHolder.totalText.setText(String.format(Locale.getDefault(), "%s %s", balance.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(balance.value)));
        return convertView;
    }

    @Override
    public int getCount() {
        return balances.size();
    }
}
