// Stand-in for youth Banner 1.4 (com.youth.banner:banner), which no registry here serves:
// makes the ImageView of each banner page and fills it from the page's image path.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {

    public abstract void displayImage(Context context, Object path, ImageView imageView);

    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }
}
