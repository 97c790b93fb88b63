package com.telvoto.telvoto.merchant.more;

/** Info center tab: the platform's announcements. */
public class NoticeFragment extends WebTabFragment {
	@Override
	String path() {
		return "AppAnnouncementList";
	}

	@Override
	public CharSequence getPageTitle() {
		return "公告";
	}
}
