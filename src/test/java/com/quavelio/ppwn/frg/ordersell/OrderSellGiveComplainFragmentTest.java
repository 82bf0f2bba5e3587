/*
 * A Robolectric test for the complaint image slots that OrderSellDetailActivity shows for order
 * notify_o1 in a three-page ViewPager. Tapping a slot starts CropImageActivity for a result, and
 * the cropper in turn asks for a file with ACTION_GET_CONTENT. The test answers each request by
 * hand and passes the cropper's result code and intent back to the host. It then checks that the
 * filled slot shows an 800 x 600 bitmap with FIT_XY, that the pager moves to that slot, and that a
 * cancelled pick changes nothing.
 */
package com.quavelio.ppwn.frg.ordersell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.ordersell.OrderSellDetailActivity;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class OrderSellGiveComplainFragmentTest extends AppTestBase {
    /**
     * All file paths and intents in the test are built from this one application context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void complaintImagesArePickedAndCroppedIntoTheirSlots() throws Exception {
        new PrefManager(app).setLogin("tok-alice", "bearer-alice");
        OrderSellDetailActivity host = Robolectric.buildActivity(OrderSellDetailActivity.class,
                new Intent(app, OrderSellDetailActivity.class).putExtra(Utility.EXTRA_SELECTED_ORDER_ID, "notify_o1")).setup().get();
        ViewPager pager = host.findViewById(R.id.notify_complain_images);
        // The complaint pager has three image slots; slot expects exactly this number of children.
        assertEquals(3, pager.getAdapter().getCount());

        // The user taps the second slot: the cropper opens for the 4:3 image of 800 x 600.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The source photo is 1000 x 500, a 2:1 shape, so an 800 x 600 result can only come
            // from the cropper's own aspect ratio and output size.
            Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        slot(pager, 1).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());

        // The cropper is built from the intent the host sent, so it gets the host's crop options
        // and reports its result against that request.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The cropper's own result code and intent are forwarded to the host unchanged, just as
        // they would reach it after the cropper finishes.
        shadowOf(host).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        ImageView shown = slot(pager, 1);
        // A filled slot switches to FIT_XY, while a slot that is still empty keeps CENTER, as slot
        // 0 shows below.
        assertEquals(ImageView.ScaleType.FIT_XY, shown.getScaleType());
        Bitmap image = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(800, image.getWidth());
        assertEquals(600, image.getHeight());
        assertEquals(ImageView.ScaleType.CENTER, slot(pager, 0).getScaleType());
        // After a slot is filled, the pager moves to that slot's position.
        assertEquals(1, pager.getCurrentItem());

        // A cancelled pick leaves the slots as they are.
        slot(pager, 2).performClick();
        crop = shadowOf(host).getNextStartedActivityForResult();
        cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        pick = shadowOf(cropper).getNextStartedActivityForResult();
        // A cancelled pick has no data intent, and the cropper's cancelled result, when forwarded,
        // must leave slot 2 empty.
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        shadowOf(host).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertEquals(ImageView.ScaleType.CENTER, slot(pager, 2).getScaleType());
    }

    /** The slot's image on the screen: the pager lays its pages out from left to right. */
    private ImageView slot(ViewPager pager, int position) {
        // The wait lets all three pages settle with no pending layout, so their left edges are
        // final; its result is not asserted here.
        idleUntil(() -> pager.getChildCount() == 3 && !pager.isLayoutRequested());
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) pages.add(pager.getChildAt(i));
        // Child order in the ViewGroup need not follow page order, so the pages are sorted by left
        // edge, which makes position 0 the leftmost.
        pages.sort(Comparator.comparingInt(View::getLeft));
        return (ImageView) pages.get(position);
    }
}
