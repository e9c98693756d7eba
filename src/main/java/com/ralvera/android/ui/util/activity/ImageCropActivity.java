package com.ralvera.android.ui.util.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.ralvera.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Crops a picked picture to the square in its middle, the shape of an avatar: the screen shows
 * that square, and Done writes it to a file in the cache that goes back under the
 * "com.ralvera.android.image.file.path" extra. A picture that can't be read comes back without
 * data.
 */
@SuppressLint("Registered")
public class ImageCropActivity extends WiperActivity {
    static final String RESULT_EXTRA = "com.ralvera.android.image.file.path";
    private static final int MAX_SIZE = 1024;

    protected File file;
    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        cropped = file == null ? null : cropToSquare(file);
        ((ImageView) findViewById(R.id.image)).setImageBitmap(cropped);
    }

    static Bitmap cropToSquare(File source) {
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.min(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        final Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
        if (bitmap == null) {
            return null;
        }
        final int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_crop, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            finishWithResult(RESULT_OK, save());
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finishWithResult(RESULT_CANCELED, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Intent save() {
        if (cropped == null) {
            return null;
        }
        final File target = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try {
            final OutputStream out = new FileOutputStream(target);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            logger.error("Unable to write the cropped image", e);
            return null;
        }
        return new Intent().putExtra(RESULT_EXTRA, target);
    }
}
