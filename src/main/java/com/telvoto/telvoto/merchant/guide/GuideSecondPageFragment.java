/*
 * Second guide page: only its text differs, and it has no finishing button.
 */
package com.telvoto.telvoto.merchant.guide;

public class GuideSecondPageFragment extends GuidePage {
	@Override
	String text() {
		return "新订单，及时处理";
	}
}
