/*
 * Lists discussion entries, each row showing a circular photo, the author's name, the comment, the
 * date and a view button. getView binds the discussion at that position into a ViewHolder over the
 * inflated or recycled row, loading the photo with Glide as a bitmap and cropping it to a circle
 * before display. The view button opens itdca carrying both the adapter-wide view_uid and the
 * tapped discussion's own view_uid.
 */
package com.quavelio.ppwn.adpt.itm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.itm.itdca;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Discussion;

import java.util.ArrayList;

public class ItemDiscussionAdapter extends ArrayAdapter<Discussion> {

    private Context context;
    private int resource;
    private ArrayList<Discussion> discussions;
    private String view_uid;

    /**
     * view_uid is fixed for the whole adapter and sent with every row's intent, beside each
     * discussion's own view_uid; the list is kept here rather than given to the superclass.
     */
    public ItemDiscussionAdapter(Context context, int resource, ArrayList<Discussion> discussions, String view_uid) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.discussions = discussions;
        this.view_uid = view_uid;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        final ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        final Discussion discussion = discussions.get(position);
        // type 0 is a user photo, anything else an app icon
        final String photoUrl = discussion.type == 0 ? Utility.URL_USER_PHOTO + discussion.photo : Utility.URL_APP_ICON + discussion.photo;
        // Held in a final local so the anonymous Glide target below can reach the same ImageView.
        final ImageView userPhoto = viewHolder.image;

        Glide.with(getContext())
                .asBitmap()
                .load(photoUrl)
                .apply(Utility.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(userPhoto) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        userPhoto.setImageDrawable(circularBitmapDrawable);
                    }
                });

        viewHolder.nameText.setText(discussion.name);
        viewHolder.commentText.setText(discussion.comment);
        // The creation date is shown as the raw string from the model, with no timezone conversion
        // in this adapter.
        viewHolder.dateText.setText(discussion.creation_date);

        // Rebound on every call, capturing this row's discussion, so a recycled row's button opens
        // the discussion now shown.
        viewHolder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), itdca.class);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, view_uid);
                intent.putExtra(Utility.EXTRA_SELECTED_DISCSUSSION_VIEW_ID, discussion.view_uid);
                context.startActivity(intent);
            }
        });
        Utility.changeTextColor(context, viewHolder.viewButton);

        return convertView;
    }

    @Override
    public int getCount() {
        // The count comes from the stored list because the superclass holds no items.
        return discussions.size();
    }

    public static class ViewHolder {
        public final ImageView image;
        public final TextView nameText;
        public final TextView commentText;
        public final TextView dateText;
        public final Button viewButton;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            nameText = view.findViewById(R.id.name);
            commentText = view.findViewById(R.id.comment);
            dateText = view.findViewById(R.id.date);
            viewButton = view.findViewById(R.id.view_discussion);
        }

    }
}
