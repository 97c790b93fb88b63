/*
 * Lets the merchant draw a signature, then uploads it and finishes with the server's answer.
 * SignatureView records touches into one Path. upload() checks that path for emptiness, renders
 * the view to a PNG bitmap and sends it as base64 through HttpRequester. onResult closes the
 * progress dialog and either shows a toast or returns RESULT_OK with the result data as a string.
 */
package com.telvoto.telvoto.merchant.engin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.base.NavigationBarActivity;
import com.telvoto.telvoto.merchant.common.ui.ToastHelper;
import com.telvoto.telvoto.merchant.http.ApiParams;
import com.telvoto.telvoto.merchant.http.HttpRequester;
import com.telvoto.telvoto.merchant.http.beans.base.JsonResult;
import com.telvoto.telvoto.merchant.util.common.ImageUtils;

/** Contract signing: the merchant signs with a finger; the signature is uploaded and its url returned in extra "data". */
public class SignaturepadActivity extends NavigationBarActivity implements HttpRequester.RequestCallback {
	private SignatureView signatureView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("签署合同");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		signatureView = new SignatureView(this);
		// A height of 0 with weight 1 lets the drawing area take all the height the button row
		// leaves.
		layout.addView(signatureView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout buttons = new LinearLayout(this);
		Button clear = new Button(this), confirm = new Button(this);
		clear.setText("重写");
		confirm.setText("确定");
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signatureView.clear();
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});
		buttons.addView(clear, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(confirm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(buttons);
		setContentView(layout);
	}

	void upload() {
		// An empty path means nothing has been drawn since the screen opened or since the last
		// clear.
		if (signatureView.path.isEmpty()) {
			ToastHelper.show(this, "请先签名");
			return;
		}
		String image = ImageUtils.bitmapToBase64(signatureView.toBitmap(), Bitmap.CompressFormat.PNG);
		showProgressDialog(false, "上传中...");
		// The merchant id and type 1 go into the File.Upload request; the progress dialog stays up
		// until onResult.
		new HttpRequester(this).request(ApiParams.getUploadFileParams(AmpsApplication.getMerchantId(), image, 1), this);
	}

	@Override
	public void onResult(boolean success, String body, JsonResult result, int requestCode) {
		dismissProgressDialog();
		if (!success || result.Data == null) {
			// On a transport failure the body text is shown; a success without data shows a fixed
			// message.
			ToastHelper.show(this, success ? "上传失败" : body);
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra("data", String.valueOf(result.Data)));
		finish();
	}

	static class SignatureView extends View {
		final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		SignatureView(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(6);
			paint.setStrokeCap(Paint.Cap.ROUND);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Down starts a new stroke; every other action, including up, extends the stroke to
			// the touch point.
			if (event.getAction() == MotionEvent.ACTION_DOWN) path.moveTo(event.getX(), event.getY());
			else path.lineTo(event.getX(), event.getY());
			invalidate();
			// Returning true keeps the rest of each gesture coming to this view.
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		void clear() {
			path.reset();
			invalidate();
		}

		Bitmap toBitmap() {
			// createBitmap rejects zero sizes, so an unmeasured view still yields a 1x1 bitmap;
			// draw includes the white background, so the PNG is not transparent.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
			draw(new Canvas(bitmap));
			return bitmap;
		}
	}
}
