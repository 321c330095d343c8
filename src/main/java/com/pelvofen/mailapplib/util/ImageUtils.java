package com.pelvofen.mailapplib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

public class ImageUtils {
    /** The image file at path, centre-cropped and scaled to width x height; null if it cannot be read. */
    public static Bitmap decodeScaled(String path, int width, int height) {
        return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path), width, height);
    }
}
