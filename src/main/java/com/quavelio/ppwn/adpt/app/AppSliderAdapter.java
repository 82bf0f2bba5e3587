/*
 * Pages through app.sliders in a ViewPager, one inflated list_app_slide view per slide, with the
 * slide image loaded by Glide. The view returned from instantiateItem is itself the page key, and
 * destroyItem and isViewFromObject both rely on that. A tap on a slide that names a component
 * finds that component's index in app.components and passes it to
 * appgenerator.loadComponentFromListSlider.
 */
package com.quavelio.ppwn.adpt.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.hlp.appgenerator;
import com.quavelio.ppwn.model.App;
import com.quavelio.ppwn.model.Slider;

import java.util.ArrayList;

public class AppSliderAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;

    private ArrayList<Slider> sliders;
    private App app;

    public AppSliderAdapter(Context context, App app) {
        this.context = context;
        this.app = app;
        // This holds the app's own list reference rather than a copy, so getCount reads its
        // current size.
        this.sliders = app.sliders;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key handed back by instantiateItem is the page view, so it can be removed from the
        // container directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return sliders.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Slider slider = sliders.get(position);
        View view = inflater.inflate(R.layout.list_app_slide, container, false);
        ImageView image = view.findViewById(R.id.image);

        // Load the slide image into the ImageView
        String url = Utility.URL_APP_SLIDER + slider.image;
        Glide.with(context).load(url)
                .apply(Utility.defaultRequestOptions())
                .into(image);

        // Add the slide view to the ViewPager
        container.addView(view, 0);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A slide with no component id takes no action on tap.
                if (slider.component_view_uid != null) {
                    int size = app.components.size();
                    int groupPosition = 0;

                    // The loop does not stop at a match, so the last matching component wins. With
                    // no match, groupPosition stays 0 and the first component loads. Each
                    // component's view_uid must be non-null for equals to be called.
                    for (int i=0; i <size; i++) {
                        if (app.components.get(i).view_uid.equals(slider.component_view_uid)) {
                            groupPosition = i;
                        }
                    }

                    appgenerator.loadComponentFromListSlider(context, app, groupPosition);
                }
            }
        });

        // The view doubles as the page key; isViewFromObject compares against it.
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }
}
