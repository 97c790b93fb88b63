package com.telvoto.telvoto.merchant.more;

/** Info center tab: the platform's activities for merchants. */
public class ActivityFragment extends WebTabFragment {
	@Override
	String path() {
		return "AppActivityList";
	}

	@Override
	public CharSequence getPageTitle() {
		return "活动";
	}
}
