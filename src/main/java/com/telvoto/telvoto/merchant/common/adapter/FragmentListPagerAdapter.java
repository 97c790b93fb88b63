/*
 * Pager adapter serving fragments straight from the given list: page n is list item n and the page
 * count is the list size. The list is kept by reference, not copied.
 */
package com.telvoto.telvoto.merchant.common.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/** Pages of a ViewPager from a list of fragments, in list order. */
public class FragmentListPagerAdapter extends FragmentPagerAdapter {
	private final ArrayList<Fragment> fragments;

	public FragmentListPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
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
}
