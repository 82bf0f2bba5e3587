/*
 * Binds Review objects held in ArrayAdapter's own list to rows. A ViewHolder is built once per
 * inflated row and reused through the row's tag. Each bind sets the name and comment, has
 * Utility.setRating fill the rating layout from review.rating, and loads URL_USER_PHOTO plus the
 * review's photo name with Glide, cropped to a circle.
 */
package com.quavelio.ppwn.adpt.itm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Review;

import java.util.ArrayList;

/**
 * Review rows: the reviewer's photo and name, the stars and the comment.
 */
public class ItemReviewAdapter extends ArrayAdapter<Review> {
    private final int resource;

    /**
     * Reviews go to ArrayAdapter, so getCount and getItem come from it and no override is needed.
     */
    public ItemReviewAdapter(Context context, int resource, ArrayList<Review> reviews) {
        super(context, resource, reviews);
        this.resource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        // Valid only because the tag is set in the branch above whenever a row is inflated.
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        Review review = getItem(position);
        viewHolder.nameText.setText(review.name);
        viewHolder.commentText.setText(review.comment);
        // This runs on every bind, recycled rows included, and receives the layout as the previous
        // row left it.
        Utility.setRating(getContext(), viewHolder.ratingLayout, review.rating);
        Glide.with(getContext())
                .load(Utility.URL_USER_PHOTO + review.photo)
                .apply(RequestOptions.circleCropTransform())
                .into(viewHolder.image);
        return convertView;
    }

    /**
     * The views are found by image, name, comment and item_review_rating; a missing id leaves that
     * field null.
     */
    public static class ViewHolder {
        public final ImageView image;
        public final TextView nameText;
        public final TextView commentText;
        public final LinearLayout ratingLayout;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            nameText = view.findViewById(R.id.name);
            commentText = view.findViewById(R.id.comment);
            ratingLayout = view.findViewById(R.id.item_review_rating);
        }
    }
}
