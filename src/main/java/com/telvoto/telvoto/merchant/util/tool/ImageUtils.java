package com.telvoto.telvoto.merchant.util.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ImageUtils {
	/** What the view shows, drawn at its current size (measured first when it has none). */
	public static Bitmap createBitmapFromView(View view) {
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
