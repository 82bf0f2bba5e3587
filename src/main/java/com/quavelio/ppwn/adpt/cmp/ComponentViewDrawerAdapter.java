/*
 * Adapts an app's components for an AdapterView through ArrayAdapter. Each row gets a Glide-loaded
 * icon, the component name and an optional locale-formatted list count, and it is colored with the
 * premium font color when one is set. The data always comes from app.components rather than from
 * ArrayAdapter's internal list.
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

public class ComponentViewDrawerAdapter extends ArrayAdapter<Component> {

    private Context         context;
    private int             resource;
    private App             app;
    private ArrayList<Component>    components;

    public ComponentViewDrawerAdapter(
            Context context,
            int resource,
            App app
    ) {
        // ArrayAdapter is given only the layout id; getView and getCount read app.components
        // instead.
        super(context, resource);
        this.context = context; this.resource = resource;
        this.app = app; this.components = app.components;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fails for a position at or beyond the size of app.components.
        Component  component = components.get(position);

        ViewHolder holder;

        // Recycled rows are reused as is, and inflation happens only when none is offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        // The holder is rebuilt on every call and replaces any earlier tag.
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
        // The count appears only when num_list is 1 and the component's category is 1. For
        // example, a list_count of 12 is placed into the list_count string, and any other
        // combination hides the view with GONE.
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
        // Non-premium apps, or a color_font of -1, leave the text color unchanged.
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
        // The count is always the current size of app.components.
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
