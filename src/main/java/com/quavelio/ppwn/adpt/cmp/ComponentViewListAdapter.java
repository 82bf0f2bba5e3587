/*
 * Feeds an app's components to a list or grid through ArrayAdapter. Each row shows a Glide-loaded
 * icon, the name and, when both the app and the component ask for it, a formatted list count. Rows
 * are styled with the premium font color when one is set.
 */
package com.quavelio.ppwn.adpt.cmp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.App;
import com.quavelio.ppwn.model.Component;

import java.util.ArrayList;
import java.util.Locale;

public class ComponentViewListAdapter extends ArrayAdapter<Component> {

    private Context         context;
    private int             resource;
    private App             app;
    private ArrayList<Component>    components;

    public ComponentViewListAdapter(
            Context context,
            int resource,
            App app
    ) {
        // No list is given to ArrayAdapter; getView and getCount read app.components instead.
        super(context, resource);
        this.context = context; this.resource = resource;
        this.app = app; this.components = app.components;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The position indexes app.components directly, so it must stay below its size.
        Component  component = components.get(position);

        ViewHolder holder;

        // A row is inflated only when no recycled view is offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        // A holder is built and stored as the tag on every call, even for a recycled view, so
        // findViewById runs each time.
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
        // The count shows only when num_list and category are both 1, formatted with the device
        // locale; any other value hides it with GONE.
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
        // Text color changes only for premium apps whose color_font is not -1. Otherwise the color
        // is left as it was.
        if(app.premium_flag) {
            if(app.color_font!=-1){
                holder.componentText.setTextColor(app.color_font);
                holder.componentTextNum.setTextColor(app.color_font);
            }
        }



        return convertView;
    }

    @Override
    public int getCount() {
        // The row count follows app.components, not the adapter's own storage.
        return components.size();
    }

    public static class ViewHolder {
        public final ImageView componentIcon;
        public final TextView componentText;
        public final TextView componentTextNum;

        public ViewHolder(View view) {
            this.componentIcon = view.findViewById(R.id.component_icon);
            this.componentText = view.findViewById(R.id.component_text);
            this.componentTextNum = view.findViewById(R.id.component_text_num);
        }
    }
}
