package com.quarafen.threedxforum.CommonUse.Utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class CommonData {

    // The shared image loader, set up on first use
    public static ImageLoader initUiv(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Only the first call configures the loader; later calls reuse it.
        if (!imageLoader.isInited()) {
            // The application context keeps the shared loader from holding on to an activity.
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        return imageLoader;
    }

    // Display options that show nothing while an image loads or when it fails
    public static DisplayImageOptions noPlaceholder() {
        return DisplayImageOptions.createSimple();
    }
}
