/*
 * Feeds a banner's slots with Fresco drawee views that load pictures from URI strings and fit each
 * whole picture inside the view.
 */
package com.telvoto.telvoto.merchant.view.shop.main

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import com.facebook.drawee.view.SimpleDraweeView
import com.youth.banner.loader.ImageLoader

class BannerImageLoader : ImageLoader() {

    override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
        // Each path must be a String, or this cast throws.
        val uri = Uri.parse(path as String)
        imageView?.setImageURI(uri)
    }

    override fun createImageView(context: Context): ImageView {
        return SimpleDraweeView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
    }
}
