/*
 * Shows the merchant's QR code sized to its ImageView. Drawing is attempted after the first layout
 * and again whenever the tab is unhidden or tapped. It is skipped while the merchant number is
 * unknown or the view has no width.
 */
package com.telvoto.telvoto.merchant.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.EncodeHintType;
import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.common.encode.QrContentBuilder;

import net.glxn.qrgen.android.QRCode;

/** The QR code tab: the merchant's code, drawn once the merchant number is known and the image has its size. */
public class HomeQrCodeFragment extends Fragment {
	private ImageView qrImageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_merchant_qrcode, container, false);
		qrImageView = (ImageView) view.findViewById(R.id.merchant_qrcode_img_code);
		// Posting defers the first draw until the view has been laid out and has a width.
		qrImageView.post(new Runnable() {
			@Override
			public void run() {
				onTabClicked();
			}
		});
		return view;
	}

	/** Draws the code (again). */
	public void onTabClicked() {
		int width = qrImageView.getWidth();
		if (!AmpsApplication.hasMerchantNo() || width <= 0) return;
		// The code is square, width by width, with a one-module margin; its content comes from
		// QrContentBuilder applied to the merchant number.
		qrImageView.setImageBitmap(QRCode.from(QrContentBuilder.build(AmpsApplication.getMerchantNo()))
				.withSize(width, width).withCharset("utf-8").withHint(EncodeHintType.MARGIN, 1).bitmap());
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) onTabClicked();
	}
}
