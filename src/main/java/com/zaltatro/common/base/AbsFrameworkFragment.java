/*
 * Base page that turns the support Fragment lifecycle into framework callbacks: a first start
 * versus restarts, and resume and pause that follow both the activity and being hidden or shown by
 * the page stack. Other threads can block until the first start finishes. Navigation, menu and
 * player requests are forwarded to the hosting AbsFrameworkActivity and do nothing when hosted by
 * any other activity.
 */
package com.zaltatro.common.base;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import java.util.concurrent.CountDownLatch;

/**
 * 框架页面：在 AbsFrameworkActivity 的页面栈中显示，带有自身的生命周期回调
 */
public class AbsFrameworkFragment extends Fragment {

	/**
	 * Counted down once, after onFragmentFirstStart returns, which releases every
	 * waitForFragmentFirstStart caller.
	 */
	private final CountDownLatch firstStartLatch = new CountDownLatch(1);
	private boolean started = false;

	@Override
	public void onStart() {
		super.onStart();
		// Only the first onStart counts as a first start; every later one calls onFragmentRestart.
		if (!started) {
			started = true;
			onFragmentFirstStart();
			firstStartLatch.countDown();
		} else {
			onFragmentRestart();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// 被上层页面盖住（隐藏）的页面不随活动恢复，显示时由 onHiddenChanged 恢复
		if (!isHidden()) {
			onFragmentResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors onResume so a page that got no resume while hidden gets no pause either.
		if (!isHidden()) {
			onFragmentPause();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		onFragmentStop();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding pauses and showing resumes, so page-stack changes drive the same callbacks as
		// activity pauses.
		if (hidden) {
			onFragmentPause();
		} else {
			onFragmentResume();
		}
	}

	public void onFragmentFirstStart() {
	}

	public void onFragmentRestart() {
	}

	public void onFragmentResume() {
	}

	public void onFragmentPause() {
	}

	public void onFragmentStop() {
	}

	protected void onSkinColorChanged() {
	}

	/**
	 * @param screenState 1 屏幕关闭，0 屏幕打开
	 */
	public void onScreenStateChanged(int screenState) {
	}

	/**
	 * 阻塞调用线程直到本页面第一次启动；主线程上不等待
	 */
	public void waitForFragmentFirstStart() {
		// onStart runs on the main thread, so waiting here on it would never return.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return;
		}
		try {
			firstStartLatch.await();
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the method returns, possibly before the first
			// start.
			Thread.currentThread().interrupt();
		}
	}

	public boolean isAlive() {
		// True only while attached, with a view, and with an activity that is not finishing.
		return isAdded() && !isDetached() && getView() != null
				&& getActivity() != null && !getActivity().isFinishing();
	}

	private AbsFrameworkActivity getFrameworkActivity() {
		FragmentActivity activity = getActivity();
		return activity instanceof AbsFrameworkActivity ? (AbsFrameworkActivity) activity : null;
	}

	public void startFragment(Class<? extends Fragment> clazz, Bundle args) {
		AbsFrameworkActivity activity = getFrameworkActivity();
		if (activity != null) {
			activity.startFragment(clazz, args);
		}
	}

	public void finish(boolean animate) {
		AbsFrameworkActivity activity = getFrameworkActivity();
		if (activity != null) {
			activity.finishFragment(this);
		}
	}

	public void showMenu(boolean show) {
		AbsFrameworkActivity activity = getFrameworkActivity();
		if (activity != null && show) {
			activity.showMenu();
		}
	}

	public void addIgnoredView(View view) {
		AbsFrameworkActivity activity = getFrameworkActivity();
		if (activity != null) {
			activity.addIgnoredView(view);
		}
	}

	public boolean isFMPlayerFragmentShowing() {
		AbsFrameworkActivity activity = getFrameworkActivity();
		return activity != null && activity.isFMPlayerFragmentShowing();
	}

	public void hidePlayerFragmentToRight(boolean animate) {
		AbsFrameworkActivity activity = getFrameworkActivity();
		if (activity != null) {
			activity.hidePlayerFragmentToRight(animate);
		}
	}

	/**
	 * Read by AbsFrameworkActivity.updatePlayingBar when this page is the top; override to return
	 * false to hide the bar.
	 */
	public boolean hasPlayingBar() {
		return true;
	}

	/**
	 * Read by AbsFrameworkActivity.onPrepareOptionsMenu; false keeps the menu from opening.
	 */
	public boolean hasMenu() {
		return true;
	}

	/**
	 * Return true to consume the key; the activity only asks the top page, and only while the
	 * player is hidden.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
