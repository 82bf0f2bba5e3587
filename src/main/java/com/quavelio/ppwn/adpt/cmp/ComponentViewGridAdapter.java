/*
 * Builds the grid cells for an app's components on top of ArrayAdapter. Each cell shows a
 * Glide-loaded icon, the component name and an optional list count, with the premium font color
 * when one is set. It also adds a border drawable when the app's border_type asks for it. Cells
 * come from the layout id passed in and the data from app.components, which is read directly at
 * bind time.
 */
package com.quavelio.ppwn.adpt.cmp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.App;
import com.quavelio.ppwn.model.Component;

import java.util.ArrayList;
import java.util.Locale;

public class ComponentViewGridAdapter extends ArrayAdapter<Component> {

    private Context         context;
    private int             resource;
    private App             app;
    private ArrayList<Component>    components;

    public ComponentViewGridAdapter(
            Context context,
            int resource,
            App app
    ) {
        // ArrayAdapter's own list stays empty; getCount and getView use app.components.
        super(context, resource);
        this.context = context; this.resource = resource;
        this.app = app; this.components = app.components;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The position must be a valid index into app.components.
        Component  component = components.get(position);

        ViewHolder holder;

        // A cell is inflated only when no recycled view is offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        // A fresh holder is made on every call, so its four lookups run again even for a recycled
        // cell.
        holder = new ViewHolder(convertView);
        convertView.setTag(holder);

        // fetch and set icon
        String url = Utility.URL_COMP_ICON + component.icon;
        Glide
                .with(context)
                .load(url)
                .apply(Utility.defaultRequestOptions())
                .into(holder.componentIcon);

        holder.componentText.setText(component.name);
        // For example, num_list 1 with category 1 and list_count 3 shows the formatted count,
        // while num_list 0 hides it with GONE.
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
            holder.componentTextNum.setVisibility(View.GONE);
        }
        // The color is applied only for premium apps with a color_font other than -1.
        if(app.premium_flag) {
            if(app.color_font!=-1){
                holder.componentText.setTextColor(app.color_font);
                holder.componentTextNum.setTextColor(app.color_font);
            }
        }

        // Only border_type 1 draws the border drawable. Every other value clears the background,
        // so recycled cells do not keep an old border.
        if(app.border_type==1) {
            holder.gridLayout.setBackgroundResource(R.drawable.ap_v_g_b);
        }
        else {
            holder.gridLayout.setBackground(null);
        }



        return convertView;
    }

    @Override
    public int getCount() {
        // The count tracks app.components as it is at call time.
        return components.size();
    }

    public static class ViewHolder {
        public final ImageView componentIcon;
        public final TextView componentText;
        public final TextView componentTextNum;
        public final RelativeLayout gridLayout;

        public ViewHolder(View view) {
            this.componentIcon = view.findViewById(R.id.component_icon);
            this.componentText = view.findViewById(R.id.component_text);
            this.componentTextNum = view.findViewById(R.id.component_text_num);
            // This lookup is the one view that ComponentViewGridAdapter's holder adds, and the border
            // step uses it.
            this.gridLayout = view.findViewById(R.id.list_grid_layout);
        }
    }
}
