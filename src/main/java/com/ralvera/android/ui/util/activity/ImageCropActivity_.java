package com.ralvera.android.ui.util.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.androidannotations.api.builder.ActivityIntentBuilder;

import java.io.File;

/**
 * The launched crop screen: reads the picture to crop from the intent.
 */
@SuppressLint("Registered")
public final class ImageCropActivity_ extends ImageCropActivity {
    private static final String FILE_EXTRA = "com.ralvera.android.image.file";

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(FILE_EXTRA)) {
            file = (File) extras.getSerializable(FILE_EXTRA);
        }
        super.onCreate(savedInstanceState);
    }

    public static final class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
        public IntentBuilder_(Context context) {
            super(context, ImageCropActivity_.class);
        }

        public IntentBuilder_ file(File file) {
            return super.extra(FILE_EXTRA, file);
        }

        @Override
        public void startForResult(int requestCode) {
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        }
    }
}
