/*
 * Binds Message rows from ArrayAdapter's own list, keeping one ViewHolder per inflated row in its
 * tag. The avatar URL prefix depends on type, and the date goes through
 * Utility.getDateInTimezoneString. The ViewHolder is public because ItemDiscussionAnswerAdapter
 * builds its rows with it too.
 */
package com.quavelio.ppwn.adpt.msg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Message;

import java.util.ArrayList;

/**
 * Message rows: the photo and name of the end shown (an app's icon for type 1), the text and when.
 */
public class MessageAdapter extends ArrayAdapter<Message> {
    private final int resource;

    public MessageAdapter(Context context, int resource, ArrayList<Message> messages) {
        super(context, resource, messages);
        this.resource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        // The tag is always a holder here, since one is set whenever a row is inflated above.
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        Message message = getItem(position);
        // Only type 1 takes the app icon; 0, 2 and any other value take the user photo. This is
        // the reverse test from the discussion adapters, where only 0 means a user.
        String photo = (message.type == 1 ? Utility.URL_APP_ICON : Utility.URL_USER_PHOTO) + message.photo;
        Glide.with(getContext()).load(photo).apply(Utility.defaultRequestOptions()).into(viewHolder.image);
        viewHolder.nameText.setText(message.name);
        viewHolder.messageText.setText(message.message);
        viewHolder.dateText.setText(Utility.getDateInTimezoneString(message.creation_date));
        return convertView;
    }

    /**
     * messageText is bound to the view with id comment, the same ids ItemDiscussionAdapter's
     * holder uses for its rows.
     */
    public static class ViewHolder {
        public final ImageView image;
        public final TextView nameText;
        public final TextView messageText;
        public final TextView dateText;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            nameText = view.findViewById(R.id.name);
            messageText = view.findViewById(R.id.comment);
            dateText = view.findViewById(R.id.date);
        }
    }
}
