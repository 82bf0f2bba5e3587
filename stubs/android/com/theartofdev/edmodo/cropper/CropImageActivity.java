/*
 * Stand-in for Android-Image-Cropper's CropImageActivity (see {@link CropImage}): it lets the user
 * pick an image, cuts the largest centred part of the asked aspect, scales it to the asked size and
 * returns the file's path as a Uri. It has no crop window of its own.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(RESULT_CANCELED);
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                Uri uri = crop(data.getData());
                setResult(RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, uri));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    private Uri crop(Uri source) throws Exception {
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Intent options = getIntent();
        int aspectX = options.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = options.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = height * aspectX / aspectY;
            } else {
                height = width * aspectY / aspectX;
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
        int outputX = options.getIntExtra(CropImage.EXTRA_OUTPUT_X, 0);
        int outputY = options.getIntExtra(CropImage.EXTRA_OUTPUT_Y, 0);
        if (outputX > 0 && outputY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }
        File file = File.createTempFile("cropped", ".jpg", getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A plain path (no file: scheme): ImageView.setImageURI decodes it with BitmapFactory, where
        // a file: Uri goes through a ParcelFileDescriptor that Robolectric can't close on Java 17.
        return Uri.parse(file.getAbsolutePath());
    }
}
