/*
 * Last guide page: its fixed text plus the button that ends the guide.
 */
package com.telvoto.telvoto.merchant.guide;

public class GuideThirdPageFragment extends GuidePage {
	@Override
	String text() {
		return "扫码收款，轻松便捷";
	}

	@Override
	boolean isLast() {
		return true;
	}
}
