/*
 * Pages through item image names for a ViewPager. Each page is a full-size ImageView into which
 * Glide loads URL_ITEM_IMAGE plus the name, using centre-crop options. The page's view is also its
 * key object.
 */
package com.quavelio.ppwn.adpt.itm;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.quavelio.ppwn.hlp.Utility;

import java.util.ArrayList;

/**
 * The item's images, one page each.
 */
public class ItemImagePagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<String> images;

    public ItemImagePagerAdapter(Context context, ArrayList<String> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the ImageView itself as the key, so a plain identity test
        // matches a page to its view.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        // The view is added to the container before the load starts; the load fills it in later.
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Glide.with(context)
                .load(Utility.URL_ITEM_IMAGE + images.get(position))
                .apply(Utility.centerCropRequestOptions())
                .into(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the same view that instantiateItem added and returned as the key.
        container.removeView((View) object);
    }
}
