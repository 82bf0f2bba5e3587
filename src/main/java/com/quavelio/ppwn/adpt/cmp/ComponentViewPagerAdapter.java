/*
 * Pages through an app's components in a ViewPager. Each page view comes from
 * componentgenerator.generateView, which receives the component, colorIndex, the app and the
 * StringRequest. The page view is itself the key object returned to the pager; destroyItem and
 * isViewFromObject rely on that.
 */
package com.quavelio.ppwn.adpt.cmp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.hlp.componentgenerator;
import com.quavelio.ppwn.model.App;
import com.quavelio.ppwn.model.Component;

import java.util.ArrayList;

public class ComponentViewPagerAdapter extends PagerAdapter {
    private LayoutInflater  inflater;
    private Context         context;
    private ArrayList<Component> components;
    private App             app;
    private int             colorIndex;
    private StringRequest   strReq;

    public ComponentViewPagerAdapter(
        Context context,
        App app,
        int colorIndex,
        StringRequest strReq
    ) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        // Shares the app's list, so getCount and instantiateItem always see its current contents.
        components = app.components;
        this.app = app;
        this.colorIndex = colorIndex;
        this.strReq = strReq;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return components.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Component component = components.get(position);
        // A new view is generated each time the pager asks for a page, and none are cached.
        View component_view = componentgenerator.generateView(context, container, component, colorIndex , app, strReq);
        // Added at index 0 of the container; the pager places pages by position, not child order.
        container.addView(component_view, 0);
        return component_view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the page view itself as the key.
        return view.equals(object);
    }
}
