/*
 * One shipping option with a service, delivery estimate and cost, of a kind given by type, which
 * defaults to TYPE_EXPEDITION; getTypeName builds its display label from a string resource.
 */
package com.quavelio.ppwn.model;

import android.content.Context;

import com.quavelio.ppwn.R;

import java.text.NumberFormat;
import java.util.Locale;

public class Expedition {

    public static final int TYPE_EXPEDITION = 0;

    public static final int TYPE_COURRIER = 1;

    public static final int TYPE_COD = 2;

    public String service;
    public String service_name;
    public String etd;
    public int cost ;
    public String view_uid;
    public Courrier courrier;
    public int type = TYPE_EXPEDITION;

    public String getTypeName(Context context, String courrier) {
        // An empty etd picks the format without an estimate. Either way cost is grouped by the
        // default locale, so 15000 shows as 15,000 in an English locale.
        if (this.etd.length() == 0) {
            return String.format(Locale.getDefault(), context.getString(R.string.cart_expedition_type_full_name),
                this.service_name,
                courrier,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(this.cost)
            );
        }
        return String.format(Locale.getDefault(), context.getString(R.string.cart_expedition_type_full_name_with_etd),
            this.service_name,
            this.etd,
            courrier,
            NumberFormat.getNumberInstance(Locale.getDefault()).format(this.cost)
        );
    }

}
