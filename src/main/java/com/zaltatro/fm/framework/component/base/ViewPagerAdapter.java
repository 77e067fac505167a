/*
 * Serves a fixed list of fragments by index to FragmentPagerAdapter. The list is kept by
 * reference, so getCount and getItem follow any later changes the caller makes to it.
 */
package com.zaltatro.fm.framework.component.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 固定页面列表的适配器。
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

	private final ArrayList<Fragment> fragments;

	public ViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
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
