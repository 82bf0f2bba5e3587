package com.quavelio.ppwn.frg.ordersell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.adpt.ordersell.GiveComplainImageAdapter;
import com.theartofdev.edmodo.cropper.CropImage;

/**
 * The complaint photos of a sold order: a pager of image slots; each cropped image lands in the
 * slot that was tapped.
 */
public class OrderSellGiveComplainFragment extends Fragment {

    private final Uri[] imagesUri = new Uri[3];
    private int imageIndex;
    private ViewPager imagePager;
    private GiveComplainImageAdapter imageAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notify_fragment_give_complain, container, false);
        imagePager = view.findViewById(R.id.notify_complain_images);
        imageAdapter = new GiveComplainImageAdapter(getContext(), imagesUri, this);
        imagePager.setAdapter(imageAdapter);
        return view;
    }

    /**
     * The slot the next crop result goes to.
     */
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            imagesUri[imageIndex] = CropImage.getActivityResult(data).getUri();
            // The adapter keeps its pages as they were made, so it is set again to show the image.
            imagePager.setAdapter(imageAdapter);
            imagePager.setCurrentItem(imageIndex);
        }
    }
}
