/*
 * Pager adapter built on a list of TabTripFragment: page n is list item n, and its tab title is
 * that fragment's own getPageTitle.
 */
package com.astuetz;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * <p>标签页的适配器：每页一个 TabTripFragment，标题取自该页</p>
 */
public class TabTripFragmentAdapter extends FragmentPagerAdapter {

	private final List<? extends TabTripFragment> fragments;

	public TabTripFragmentAdapter(FragmentManager fm, List<? extends TabTripFragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return fragments.get(position).getPageTitle();
	}
}
