/*
 * Maps the radio buttons of a NestRadioGroup to fragment tabs in one container. addTab records a
 * class and its arguments in three index-aligned lists. When a button is checked, its position
 * among the group's buttons picks the entry. The current fragment is then hidden and the target is
 * shown, or created and added on first use. current tracks the visible fragment, and the optional
 * listener hears each switch.
 */
package com.telvoto.telvoto.merchant.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.android.customer_view.NestRadioGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's tabs: the n-th radio button of the group shows the n-th added fragment in the container.
 * Adding a tab class that is already there replaces it (new arguments, new fragment).
 */
public class HomeTabManager implements NestRadioGroup.OnCheckedIdChangeListener {

	public interface HomeTabListener {
		void onTabChecked(NestRadioGroup group, int tabId, int index);
	}

	private final FragmentManager fragmentManager;
	private final NestRadioGroup group;
	private final int containerId;
	/**
	 * classes, arguments and fragments are index-aligned; a null fragment means that tab's
	 * fragment has not been created yet.
	 */
	private final List<Class<? extends Fragment>> classes = new ArrayList<Class<? extends Fragment>>();
	private final List<Bundle> arguments = new ArrayList<Bundle>();
	private final List<Fragment> fragments = new ArrayList<Fragment>();
	private Fragment current;
	private HomeTabListener listener;

	public HomeTabManager(FragmentActivity activity, NestRadioGroup group, int containerId) {
		this.fragmentManager = activity.getSupportFragmentManager();
		this.group = group;
		this.containerId = containerId;
		group.setOnCheckedChangeListener(this);
	}

	public void setTabListener(HomeTabListener listener) {
		this.listener = listener;
	}

	public void addTab(Class<? extends Fragment> cls) {
		addTab(cls, null);
	}

	public void addTab(Class<? extends Fragment> cls, Bundle args) {
		int index = classes.indexOf(cls);
		if (index < 0) {
			classes.add(cls);
			arguments.add(args);
			fragments.add(null);
			return;
		}
		arguments.set(index, args);
		// The old fragment is dropped so that the next check creates a fresh one with the new
		// arguments; clearing current stops it from being hidden after its removal.
		Fragment old = fragments.set(index, null);
		if (old != null) {
			fragmentManager.beginTransaction().remove(old).commitNowAllowingStateLoss();
			if (old == current) current = null;
		}
	}

	/** Checks the tab's radio button and shows its fragment (again, when it is checked already). */
	public void checkTab(int radioButtonId) {
		if (group.getCheckedRadioButtonId() == radioButtonId) {
			// The handler is called directly here rather than through check(), so an already
			// checked tab is shown again.
			onCheckedIdChanged(group, radioButtonId);
		} else {
			group.check(radioButtonId);
		}
	}

	public Fragment getCurrentFragment() {
		return current;
	}

	@Override
	public void onCheckedIdChanged(NestRadioGroup group, int checkedId) {
		List<Integer> ids = new ArrayList<Integer>();
		collectButtonIds(group, ids);
		// Example: with buttons at ids A, B and C in tree order, checking B gives index 1 and so
		// the second added class; a button beyond the added tabs does nothing.
		int index = ids.indexOf(checkedId);
		if (index < 0 || index >= classes.size()) return;
		Fragment fragment = fragments.get(index);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (current != null && current != fragment) transaction.hide(current);
		if (fragment == null) {
			fragment = Fragment.instantiate(group.getContext(), classes.get(index).getName(), arguments.get(index));
			fragments.set(index, fragment);
			transaction.add(containerId, fragment);
		} else {
			transaction.show(fragment);
		}
		// Committing now attaches the fragment before current is set and before the listener runs.
		transaction.commitNowAllowingStateLoss();
		current = fragment;
		if (listener != null) listener.onTabChecked(group, checkedId, index);
	}

	private static void collectButtonIds(View view, List<Integer> ids) {
		if (view instanceof CompoundButton) {
			ids.add(view.getId());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectButtonIds(((ViewGroup) view).getChildAt(i), ids);
		}
	}
}
