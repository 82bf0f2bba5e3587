/*
 * Shows Discussion answers in message-style rows built with MessageAdapter's ViewHolder, so the
 * row layout must hold the image, name, comment and date ids it reads.
 */
package com.quavelio.ppwn.adpt.itm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.quavelio.ppwn.adpt.msg.MessageAdapter;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Discussion;

import java.util.ArrayList;

/**
 * A discussion and its answers, in message rows: who (type 0 a user, otherwise the seller's app),
 * what and when.
 */
public class ItemDiscussionAnswerAdapter extends ArrayAdapter<Discussion> {
    private final int resource;

    /**
     * The list is handed to ArrayAdapter itself, so getItem and getCount come from it, and
     * ArrayAdapter's add, remove and clear change the rows.
     */
    public ItemDiscussionAnswerAdapter(Context context, int resource, ArrayList<Discussion> answers) {
        super(context, resource, answers);
        this.resource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            // A holder is made once per inflated row and kept as its tag. Recycled rows reuse it
            // and skip the findViewById calls.
            convertView.setTag(new MessageAdapter.ViewHolder(convertView));
        }
        MessageAdapter.ViewHolder viewHolder = (MessageAdapter.ViewHolder) convertView.getTag();
        Discussion answer = getItem(position);
        // Type 0 gives URL_USER_PHOTO plus the photo name; any other value, such as 1, gives
        // URL_APP_ICON plus it.
        String photo = (answer.type == 0 ? Utility.URL_USER_PHOTO : Utility.URL_APP_ICON) + answer.photo;
        Glide.with(getContext()).load(photo).apply(Utility.defaultRequestOptions()).into(viewHolder.image);
        viewHolder.nameText.setText(answer.name);
        viewHolder.messageText.setText(answer.comment);
        viewHolder.dateText.setText(Utility.getDateInTimezoneString(answer.creation_date));
        return convertView;
    }
}
