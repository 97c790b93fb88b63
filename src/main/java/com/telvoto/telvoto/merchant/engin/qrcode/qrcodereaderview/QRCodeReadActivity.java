/*
 * Full-screen camera scanner that finishes with the first decoded code's text, parsed as a Uri, in
 * the result intent's data.
 */
package com.telvoto.telvoto.merchant.engin.qrcode.qrcodereaderview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

/** Scans one code with the camera and returns its text as the result's data. */
public class QRCodeReadActivity extends Activity implements BarcodeCallback {
	private DecoratedBarcodeView barcodeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		barcodeView = new DecoratedBarcodeView(this);
		barcodeView.setStatusText("将二维码放入框内即可自动扫描");
		setContentView(barcodeView);
		// decodeSingle delivers only one result, so barcodeResult runs once per scan.
		barcodeView.decodeSingle(this);
	}

	@Override
	public void barcodeResult(BarcodeResult result) {
		setResult(RESULT_OK, new Intent().setData(Uri.parse(result.getText())));
		finish();
	}

	/**
	 * Candidate points are not used.
	 */
	@Override
	public void possibleResultPoints(List<ResultPoint> resultPoints) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera preview follows the activity: it starts on resume and stops on pause, before
		// the activity itself pauses.
		barcodeView.resume();
	}

	@Override
	protected void onPause() {
		barcodeView.pause();
		super.onPause();
	}
}
