/*
 * Pages an array of image slots horizontally, with each page taking 0.38 of the pager width so
 * several thumbnails show at once. A slot with a URI shows that image stretched to fill the view.
 * A null slot keeps whatever the row layout shows by default. Tapping any page records its index
 * on the complaint fragment, then launches a crop activity sized from integer resources. The crop
 * result goes back to that same fragment, which uses the recorded index to know which slot to
 * fill.
 */
package com.quavelio.ppwn.adpt.ordersell;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.frg.ordersell.OrderSellGiveComplainFragment;
import com.theartofdev.edmodo.cropper.CropImage;

public class GiveComplainImageAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Its length is the page count, and null entries are slots that have no image yet.
     */
    private Uri[] imagesUri;
    private OrderSellGiveComplainFragment giveComplainFragment;

    public GiveComplainImageAdapter(Context context, Uri[] imagesUri, OrderSellGiveComplainFragment giveComplainFragment) {
        this.context = context;
        this.imagesUri = imagesUri;
        this.giveComplainFragment = giveComplainFragment;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key object is the item view itself, because instantiateItem returns the inflated
        // view as the key.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return imagesUri.length;
    }

    @Override
    public float getPageWidth(int position) {
        // At 0.38 of the width, about two and a half pages are visible at a time.
        return 0.38f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The view is not attached here because it is added to the container explicitly below.
        View itemView = inflater.inflate(R.layout.list_order_sell_give_complain_image, container, false);

        ViewHolder viewHolder = new ViewHolder(itemView);
        itemView.setTag(viewHolder);

        Uri uri = imagesUri[position];
        if (uri != null) {
            viewHolder.image.setImageURI(uri);
            viewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int aspect_x = context.getResources().getInteger(R.integer.order_sell_give_complain_image_aspect_x);
                int aspect_y = context.getResources().getInteger(R.integer.order_sell_give_complain_image_aspect_y);

                int output_x = context.getResources().getInteger(R.integer.order_sell_give_complain_image_output_x);
                int output_y = context.getResources().getInteger(R.integer.order_sell_give_complain_image_output_y);

                // The index must be stored before the crop starts, because the result arrives
                // later in the fragment with no position of its own.
                giveComplainFragment.setImageIndex(position);

                // Passing the fragment to start routes the crop result to that fragment's
                // onActivityResult rather than to the hosting activity.
                CropImage.activity().setAspectRatio(aspect_x, aspect_y).setRequestedSize(output_x, output_y).start(context, giveComplainFragment);
            }
        });

        container.addView(itemView, 0);
        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This is an identity match, since instantiateItem uses the view as its own key.
        return view.equals(object);
    }

    public static class ViewHolder {

        public final ImageView image;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
        }
    }
}
