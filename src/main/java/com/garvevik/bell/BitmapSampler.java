package com.garvevik.bell;

import android.graphics.BitmapFactory;

/**
 * Chooses how much to scale a bitmap down while decoding it.
 */
public final class BitmapSampler {

    private BitmapSampler() {
    }

    /**
     * The largest power of two that keeps both sides at least as large as asked.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight) {
        int inSampleSize = 1;
        final int halfHeight = options.outHeight / 2;
        final int halfWidth = options.outWidth / 2;
        // Example: for a 4000x3000 source with 1000x750 asked, the halves are 2000x1500. Sizes 1
        // and 2 pass and 4 does not, so 4 is returned and decodes to 1000x750. Asking for more
        // than half of either side returns 1.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
