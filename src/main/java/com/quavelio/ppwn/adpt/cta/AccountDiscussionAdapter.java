/*
 * Binds Discussion rows for an account tab. The avatar URL prefix is chosen by type and the image
 * is loaded with Glide, then the name, comment and converted date are set. Each row's button
 * starts itdca with that discussion's view_uid. The call goes through the owning fragment, so the
 * result arrives there under REQUEST_ACCOUNT_VIEW_ORDER_DISCUSSION.
 */
package com.quavelio.ppwn.adpt.cta;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.itm.itdca;
import com.quavelio.ppwn.frg.at.AccountDiscussionFragment;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Discussion;

import java.util.ArrayList;

/**
 * The user's discussions: who wrote, what and when; the button opens the discussion, its result
 * going back to the fragment, which reloads the list.
 */
public class AccountDiscussionAdapter extends ArrayAdapter<Discussion> {
    private final int resource;
    private final ArrayList<Discussion> discussions;
    private final AccountDiscussionFragment fragment;

    /**
     * ArrayAdapter gets no list, so its own getItem sees an empty list; rows come only from
     * discussions, by position.
     */
    public AccountDiscussionAdapter(Context context, int resource, ArrayList<Discussion> discussions, AccountDiscussionFragment fragment) {
        super(context, resource);
        this.resource = resource;
        this.discussions = discussions;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        // A new holder is built on every call with no tag, so findViewById runs for all five views
        // each time a row is bound.
        ViewHolder viewHolder = new ViewHolder(convertView);
        final Discussion discussion = discussions.get(position);
        // Type 0 takes URL_USER_PHOTO; every other type, such as 1, takes URL_APP_ICON. The photo
        // name is appended in both cases.
        String photo = (discussion.type == 0 ? Utility.URL_USER_PHOTO : Utility.URL_APP_ICON) + discussion.photo;
        Glide.with(getContext()).load(photo).apply(Utility.defaultRequestOptions()).into(viewHolder.image);
        viewHolder.nameText.setText(discussion.name);
        viewHolder.commentText.setText(discussion.comment);
        viewHolder.dateText.setText(Utility.getDateInTimezoneString(discussion.creation_date));
        Utility.changeTextColor(getContext(), viewHolder.viewButton);
        // Each bind replaces the button's listener, so a recycled row opens the discussion now at
        // its position, not the one it showed before.
        viewHolder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), itdca.class);
                // Only the discussion's own id is sent here; ItemDiscussionAdapter also sends the
                // list id.
                intent.putExtra(Utility.EXTRA_SELECTED_DISCSUSSION_VIEW_ID, discussion.view_uid);
                // Starting from the fragment, not the context, makes the fragment's
                // onActivityResult receive the result with this request code.
                fragment.startActivityForResult(intent, Utility.REQUEST_ACCOUNT_VIEW_ORDER_DISCUSSION);
            }
        });
        return convertView;
    }

    @Override
    public int getCount() {
        return discussions.size();
    }

    /**
     * If a layout lacks any of these account_row ids, that field is null and the bind fails when
     * it is written.
     */
    public static class ViewHolder {
        public final ImageView image;
        public final TextView nameText;
        public final TextView commentText;
        public final TextView dateText;
        public final Button viewButton;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.account_row_image);
            nameText = view.findViewById(R.id.account_row_title);
            commentText = view.findViewById(R.id.account_row_status);
            dateText = view.findViewById(R.id.account_row_date);
            viewButton = view.findViewById(R.id.account_row_button);
        }
    }
}
