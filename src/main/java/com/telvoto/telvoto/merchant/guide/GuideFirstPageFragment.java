/*
 * First guide page: it supplies only its fixed text, with no finishing button.
 */
package com.telvoto.telvoto.merchant.guide;

public class GuideFirstPageFragment extends GuidePage {
	@Override
	String text() {
		return "门店数据，随时查看";
	}
}
