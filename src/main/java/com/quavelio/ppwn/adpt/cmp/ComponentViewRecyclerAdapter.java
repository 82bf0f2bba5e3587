/*
 * Shows an app's components as RecyclerView items. Each item gets a Glide-loaded icon, the
 * component name, an optional list count, optional premium text color and an optional border. The
 * adapter reads app.components directly. The PrefManager, StringRequest and Account it is given are
 * passed unchanged to appgenerator.loadComponentFromGrid when an item is tapped, along with the
 * tapped position.
 */
package com.quavelio.ppwn.adpt.cmp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.hlp.appgenerator;
import com.quavelio.ppwn.model.Account;
import com.quavelio.ppwn.model.App;
import com.quavelio.ppwn.model.Component;

import java.util.ArrayList;
import java.util.Locale;

public class ComponentViewRecyclerAdapter extends RecyclerView.Adapter<ComponentViewRecyclerAdapter.ViewHolder> {
    private Context         context;
    private int             resource;
    private App             app;
    private ArrayList<Component>    components;
    private PrefManager prefManager;
    /**
     * Only held so it can be forwarded to the click handler; this adapter never sends it.
     */
    private StringRequest strReq;
    private Account act;

    public ComponentViewRecyclerAdapter(
            Context context,
            int resource,
            App app,
            PrefManager prefManager,
            StringRequest strReq,
            Account act)
    {
        this.context = context; this.resource = resource;
        // Holds a reference to the app's own list, so items added to or removed from
        // app.components show up after the adapter is notified.
        this.app = app; this.components = app.components;
        this.prefManager = prefManager; this.strReq = strReq;
        this.act = act;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout comes from the resource id given to the constructor, and attachToRoot is
        // false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Component  component = components.get(position);

        // fetch and set icon
        String url = Utility.URL_COMP_ICON + component.icon;
        Glide
                .with(context)
                .load(url)
                .apply(Utility.defaultRequestOptions())
                .into(holder.componentIcon);

        holder.componentText.setText(component.name);
        // Both flags must equal 1: with num_list 1, category 1 and list_count 5, the list_count
        // string is filled with 5 using the device locale, while category 2 hides the count.
        if(app.num_list == 1 && component.category == Component.CATEGORY_LIST) {
            holder.componentTextNum.setVisibility(View.VISIBLE);
            holder.componentTextNum.setText(
                    String.format(
                            Locale.getDefault(),
                            context.getString(R.string.list_count),
                            component.list_count
                    )
            );
        } else {
            // GONE rather than INVISIBLE, so a recycled row from a counted component gives up the
            // space.
            holder.componentTextNum.setVisibility(View.GONE);
        }
        // When either check fails the color is not touched, so the text keeps whatever color the
        // layout or an earlier bind gave it.
        if(app.premium_flag) {
            if(app.color_font!=-1){
                holder.componentText.setTextColor(app.color_font);
                holder.componentTextNum.setTextColor(app.color_font);
            }
        }

        // Both branches set the background, so a recycled row never keeps a border it does not
        // need.
        if(app.border_type==1) {
            holder.gridLayout.setBackgroundResource(R.drawable.ap_v_g_b);
        }
        else {
            holder.gridLayout.setBackground(null);
        }

        // The listener captures the position at bind time and hands that index to the loader.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appgenerator.loadComponentFromGrid(context, app, position, prefManager, strReq, act);
            }
        });
    }

    @Override
    public int getItemCount() {
        return components.size();
    }

    /**
     * Looks up the four child views once per inflated row, so binding does not search the view
     * tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView componentIcon;
        public TextView componentText;
        public TextView componentTextNum;
        public RelativeLayout gridLayout;

        public ViewHolder(View v) {
            super(v);
            componentIcon = v.findViewById(R.id.component_icon);
            componentText = v.findViewById(R.id.component_text);
            componentTextNum = v.findViewById(R.id.component_text_num);
            gridLayout = v.findViewById(R.id.list_grid_layout);
        }
    }
}
