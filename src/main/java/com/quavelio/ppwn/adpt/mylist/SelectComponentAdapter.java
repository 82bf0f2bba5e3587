/*
 * Lists Component names, setting one TextView with id name per row. The components are held here,
 * and ArrayAdapter's own list stays empty.
 */
package com.quavelio.ppwn.adpt.mylist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.model.Component;

import java.util.ArrayList;

/**
 * The components a product can move to, by name; the list's item click picks one.
 */
public class SelectComponentAdapter extends ArrayAdapter<Component> {
    private final int resource;
    private final ArrayList<Component> components;

    /**
     * ArrayAdapter's getItem works on its own empty list, so the component for a clicked position
     * has to come from the list passed here.
     */
    public SelectComponentAdapter(Context context, int resource, ArrayList<Component> components) {
        super(context, resource);
        this.resource = resource;
        this.components = components;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.name)).setText(components.get(position).name);
        return convertView;
    }

    @Override
    public int getCount() {
        return components.size();
    }
}
