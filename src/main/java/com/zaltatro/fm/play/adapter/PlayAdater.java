/*
 * Feeds the play pager one PlayItemFragment per RadioEntry in an array that callers replace or
 * clear. Each fragment gets its position, its entry and the shared image loader.
 */
package com.zaltatro.fm.play.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.volley.toolbox.ImageFetcher;

public class PlayAdater extends FragmentStatePagerAdapter {

	private FragmentManager fragmentManager = null;
	private Context context = null;
	private RadioEntry[] radioEntries;
	private ImageFetcher imageLoader;

	public PlayAdater(FragmentManager fm, Context context, ImageFetcher imageLoader) {
		super(fm);

		this.context = context;
		this.imageLoader = imageLoader;
		fragmentManager = fm;

	}

	public void setRadioEntries(RadioEntry[] entries) {
		if(null != radioEntries) {
			radioEntries = null;
		}
		radioEntries = entries;
	}
	
	public void clear() {
		radioEntries = null;
	}
	
	/**
	 * Reporting POSITION_NONE for every fragment makes the pager drop and rebuild all pages on
	 * notifyDataSetChanged, so a replaced array is shown instead of stale pages.
	 */
	@Override
	public int getItemPosition(Object object) {
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public int getCount() {
		return radioEntries == null ? 0 : radioEntries.length;
	}

	@Override
	public Fragment getItem(int position) {
		 // Null is returned only when no array is set, which is also when getCount is zero.
		 PlayItemFragment fragment = null;
		if(radioEntries != null) {
			RadioEntry entry = radioEntries[position];
			fragment =  PlayItemFragment.newInstance(position, entry,imageLoader);
		}
		return fragment;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}
	
	
}
