/*
 * Lets a merchant apply for an employee work card by entering a name, taking or picking a photo,
 * and submitting both for review. Tapping the photo area previews the chosen image or opens a pick
 * dialog. PhotoPicker reports the chosen file through imagePickCallback, which sets imagePath and
 * hasImage; the delete button and submitWorkCard both read that state. A submission sends an id
 * from the launching intent, the name, the merchant id and the photo as Base64, and onResult
 * closes the screen on success. The shared HTTP timeout is raised while this screen exists and set
 * back in onDestroy.
 */
package com.telvoto.telvoto.merchant.more;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.base.NavigationBarActivity;
import com.telvoto.telvoto.merchant.dialog.ListDialog;
import com.telvoto.telvoto.merchant.http.ApiParams;
import com.telvoto.telvoto.merchant.http.HttpRequester;
import com.telvoto.telvoto.merchant.http.beans.base.JsonResult;
import com.telvoto.telvoto.merchant.util.PhotoPicker;
import com.telvoto.telvoto.merchant.util.PhotoPicker.ImagePickCallback;
import com.telvoto.telvoto.merchant.util.common.ImageUtils;

import java.io.File;
import java.util.TreeMap;

import lib.android.net.http.HttpClient;

public class MakeWorkCardActivity extends NavigationBarActivity implements
		HttpRequester.RequestCallback {
	HttpRequester requestClient;

	/**
	 * Starting at creation time means taps within the first second after the activity is built are
	 * ignored by the debounce in onClick.
	 */
	long lastClickTime = System.currentTimeMillis();

	/**
	 * Handles the one request this screen sends. The progress dialog is dismissed first in every
	 * branch. A success without a server error shows a pending-review message and finishes. A
	 * server error shows its ErrMsg. A transport failure shows ErrMsg if a result was parsed,
	 * otherwise a generic network prompt.
	 */
	@Override
	public void onResult(boolean isSuccess, String httpResponse,
			JsonResult result, int requestCode) {
		dismissProgressDialog();
		if (isSuccess) {
			if (result.IsError)
				Toast.makeText(getActivity(), result.ErrMsg, Toast.LENGTH_SHORT)
						.show();
			else {
				Toast.makeText(getActivity(), "提交信息成功，请耐心等待审核！",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		} else {
			if (result != null)
				Toast.makeText(getActivity(), result.ErrMsg, Toast.LENGTH_SHORT)
						.show();
			else
				Toast.makeText(getActivity(), "网络异常，请重新提交！",
						Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The preview bitmap is decoded at a reduced size bounded by 200 by 200, while the full-size
	 * file path is kept in imagePath for the upload.
	 */
	ImagePickCallback imagePickCallback = new ImagePickCallback() {
		@Override
		public void onImagePicked(String photoPath) {
			imagePath = photoPath;
			Bitmap bitmap = ImageUtils.decodeScaledBitmap(new File(photoPath), 200, 200);
			avatarView.setImageBitmap(bitmap);
			findViewById(R.id.img_delete).setVisibility(View.VISIBLE);
			hasImage = true;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// PhotoPicker needs the camera or gallery result forwarded here to finish its flow and
		// call imagePickCallback; without this the picked photo never arrives.
		PhotoPicker.onActivityResult(getActivity(), requestCode, resultCode, data);
	}

	String imagePath;
	ImageView avatarView;
	EditText editName;

	/**
	 * Decides what a tap on the photo does: preview when true, open the pick dialog when false.
	 */
	boolean hasImage = false;

	public void onClick(View view) {
		// Debounce shared by all three buttons: a click less than 1000 ms after the last accepted
		// one is dropped, e.g. a click at 1500 ms after one at 1000 ms does nothing.
		if (System.currentTimeMillis() - lastClickTime >= 1000) {
			lastClickTime = System.currentTimeMillis();
			switch (view.getId()) {
			case R.id.img_icon:
				if (hasImage) {
					Intent viewIntent = new Intent(Intent.ACTION_VIEW);
					// The authority must equal the package name plus ".provider" as registered for
					// the FileProvider, and the read grant lets the receiving viewer open the
					// file.
					viewIntent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider",
							new File(imagePath)), "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(viewIntent);
				} else
					showPickDialog();
				break;
			case R.id.img_delete:
				hasImage = false;
				// Clearing the path makes submitWorkCard refuse to submit until a new photo is
				// picked.
				imagePath = null;
				findViewById(R.id.img_delete).setVisibility(View.GONE);
				avatarView.setImageResource(R.drawable.icon_add);
				break;
			case R.id.btn_add:
				submitWorkCard();
				break;
			}
		}
	}

	private void submitWorkCard() {
		String name = editName.getText().toString();
		// A name shorter than two characters, such as "A", is rejected before the photo is
		// checked.
		if (name.length() < 2) {
			Toast.makeText(getActivity(), "请输入合法的员工姓名", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(imagePath)) {
			Toast.makeText(getActivity(), "请上传照片", Toast.LENGTH_SHORT).show();
		} else {
			// The dialog goes up before the whole photo file is read and Base64-encoded on this
			// thread.
			showProgressDialog(false);
			String base64Img = ImageUtils.encodeBase64(new File(imagePath));
			// The id defaults to 0 when the intent carries none, as when opened from the list's
			// add button; a retry from the list passes the card's id and name.
			TreeMap<String, String> params = ApiParams.makeWorkCardParams(getIntent()
					.getIntExtra("id", 0), name,
					AmpsApplication.getMerchantId(), base64Img);
			requestClient.request(params, this, 0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_makeworkcard);
		setTitle("申请员工工牌");
		avatarView = (ImageView) findViewById(R.id.img_icon);
		editName = (EditText) findViewById(R.id.edt_name);
		editName.setText(getIntent().getStringExtra("name"));

		requestClient = new HttpRequester(getActivity());
		// This static timeout of 120000 ms applies to every HttpClient request made while it stays
		// set, not only this upload; onDestroy puts it back to 15000.
		HttpClient.timeoutMs = 120000;
	}

	/**
	 * 显示选择弹窗
	 */
	private void showPickDialog() {
		ListDialog dialog = new ListDialog(getActivity());
		dialog.withTitle("选择照片").withItems(new String[] { "拍照", "选择照片" },
				new ListDialog.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, String content) {
						// Position 0 opens the camera and any other position opens the gallery;
						// both report back through imagePickCallback.
						if (position == 0)
							PhotoPicker.takePhoto(getActivity(),
									imagePickCallback);
						else
							PhotoPicker.pickPhoto(getActivity(),
									imagePickCallback);
					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		HttpClient.timeoutMs = 15000;
		super.onDestroy();
	}
}
