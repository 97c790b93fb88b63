/*
 * Shows the merchant's QR code, built by QrContentBuilder from the merchant number and sized to
 * the ImageView's width. The view has no width until layout, so refreshTask polls every 50 ms
 * until the width is positive and then renders a square bitmap. If no merchant number is
 * available, onCreate shows a toast and finishes before any polling starts.
 */
package com.telvoto.telvoto.merchant.more;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.google.zxing.EncodeHintType;
import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.base.NavigationBarActivity;
import com.telvoto.telvoto.merchant.common.encode.QrContentBuilder;
import com.telvoto.telvoto.merchant.common.ui.ToastHelper;

import net.glxn.qrgen.android.QRCode;

public class MerchantQRCodeActivity extends NavigationBarActivity {
	private ImageView qrImageView;
	private Handler handler;

	private void createRootLayout() {
		// 生成二维码，由于刚进入Activity时ImageView的长宽为0，所以稍做延时
		handler = new Handler();
		handler.post(refreshTask);
	}

	/**
	 * For example, a first run that reads width 0 reposts itself 50 ms later, and a later run that
	 * reads 600 renders a 600 by 600 code with UTF-8 content and a margin of 1.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			int ivWidth = qrImageView.getWidth();
			lib.android.log.Logger.debug("qr w %d", ivWidth);
			if (ivWidth > 0) {
				Bitmap bitmap = QRCode
						.from(QrContentBuilder.build(AmpsApplication
								.getMerchantNo()))
						.withSize(ivWidth, ivWidth).withCharset("utf-8")
						.withHint(EncodeHintType.MARGIN, 1).bitmap();
				qrImageView.setImageBitmap(bitmap);
			} else {
				handler.postDelayed(this, 50);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_qrcode);
		this.setTitle(R.string.more_your_qr);
		qrImageView = (ImageView) findViewById(R.id.merchant_qrcode_img_code);

		// 未获取到商家信息
		if (!AmpsApplication.hasMerchantNo()) {
			ToastHelper.show(this, "未获取到商家信息~");
			finish();
			return;
		}

		createRootLayout();
	}
}
