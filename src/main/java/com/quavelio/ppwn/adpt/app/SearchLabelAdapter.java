/*
 * Lists labels as checkboxes in a RecyclerView. Ticking a box writes 1 or 0 into the Label object
 * itself, so the caller's list sees the change. When the host is SearchLabelActivity, each change
 * also reruns its search.
 */
package com.quavelio.ppwn.adpt.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.main.SearchLabelActivity;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Label;

import java.util.ArrayList;

public class SearchLabelAdapter extends RecyclerView.Adapter<SearchLabelAdapter.MyViewHolder> {

    /**
     * The caller's list is kept by reference, so status changes made here are visible to its
     * owner.
     */
    private ArrayList<Label> labelArr;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public CheckBox nameView;

        public MyViewHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.name);
        }
    }

    public SearchLabelAdapter(ArrayList<Label> labels) {
        labelArr = labels;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_search_label, parent, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        final Label label = labelArr.get(position);
        holder.nameView.setText(label.name);

        // The listener is detached before setChecked. Otherwise the listener left from the row
        // this holder last showed would fire, write that row's status and start a search.
        holder.nameView.setOnCheckedChangeListener(null);
        // Only status 1 shows as checked; any other value shows unchecked.
        holder.nameView.setChecked(label.status == 1);

        Utility.changeBackgroundColor(holder.nameView.getContext(), holder.nameView);
        holder.nameView.setTextColor(Utility.getColorFontByPref(holder.nameView.getContext()));

        holder.nameView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This writes straight into the bound Label, the same object the caller holds.
                label.status = isChecked ? 1 : 0;

                // Other hosts only get the status update, with no search.
                if (buttonView.getContext() instanceof SearchLabelActivity) {
                    ((SearchLabelActivity) buttonView.getContext()).search();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return labelArr.size();
    }
}
