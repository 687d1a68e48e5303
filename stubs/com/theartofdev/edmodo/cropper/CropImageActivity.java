/*
 * Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (Android Image Cropper), which
 * no registry serves here under this name. It shows no UI: the crop is the image's whole area,
 * so it decodes the image at the Intent's Uri, writes it as a PNG file in the app's cache and
 * returns that file's Uri with RESULT_OK, or RESULT_CANCELED when the image can't be read or
 * written.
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri result;
        try {
            result = crop(getIntent().getData());
        } catch (IOException | SecurityException e) {
            result = null;
        }
        if (result != null) {
            setResult(RESULT_OK, new Intent().setData(result));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Writes the whole image to a new cache file. Each crop gets its own file, because the
     * caller keeps one path per background slot.
     */
    private Uri crop(Uri source) throws IOException {
        if (source == null) {
            return null;
        }
        Bitmap bitmap;
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            return null;
        }
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            return null;
        }
        File file = File.createTempFile("cropped", ".png", getCacheDir());
        OutputStream out = new FileOutputStream(file);
        boolean written;
        try {
            written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        if (!written) {
            file.delete();
            return null;
        }
        return Uri.fromFile(file);
    }
}
