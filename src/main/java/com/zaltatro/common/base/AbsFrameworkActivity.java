/*
 * Hosts a stack of pages in one content frame, a playing bar under it and a full-screen player
 * overlay above both. startFragment hides the current top and adds a new page; finishFragment
 * removes a page and shows the new top, or finishes the activity when only one page is left. The
 * player fragment is created once and afterwards only shown or hidden, and the playerShowing flag
 * decides which of player or top page gets menus, keys, fling gestures and the bar's visibility.
 * Playback callbacks arrive through a listener held only while resumed and are moved to the UI
 * thread before refreshing the bar.
 */
package com.zaltatro.common.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.module.fm.IFmPlayStateListener;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.play.FmPlayFragment;
import com.zaltatro.fm.play.helper.RadioPlaylistManager;

import java.util.ArrayList;

/**
 * 框架 Activity：页面栈、播放条、播放页（播放卡片）与菜单
 */
public class AbsFrameworkActivity extends FragmentActivity {

	private static final int MENU_EXIT = 1;

	/**
	 * Pages in push order; the last element is the visible top and every earlier one is added to
	 * the content frame but hidden.
	 */
	private final ArrayList<Fragment> fragmentStack = new ArrayList<Fragment>();
	/**
	 * Touches that start inside any of these views switch off the close-player fling for that
	 * whole touch sequence.
	 */
	private final ArrayList<View> ignoredViews = new ArrayList<View>();
	/**
	 * Kept at position 0 while the player is hidden and at POSITION_PLAYER while it is shown.
	 */
	private final PlayerCard playerCard = new PlayerCard();
	private FrameLayout playerContainer;
	private TextView playingBar;
	/**
	 * Null until the first showPlayerFragment; after that the same instance is reused.
	 */
	private FmPlayFragment playerFragment;
	/**
	 * True only between showPlayerFragment and the next hidePlayerFragmentToRight.
	 */
	private boolean playerShowing = false;
	/**
	 * Recomputed on every ACTION_DOWN in dispatchTouchEvent and read by the fling listener.
	 */
	private boolean ignoreGesture = false;
	private GestureDetector gestureDetector;

	/**
	 * Every callback only schedules a bar refresh; they may be called off the UI thread, so none
	 * touches views directly.
	 */
	private final IFmPlayStateListener.Stub playStateListener = new IFmPlayStateListener.Stub() {
		public void onBufferingStart() { postUpdatePlayingBar(); }
		public void onBufferingEnd() { postUpdatePlayingBar(); }
		public void onPlay() { postUpdatePlayingBar(); }
		public void onPause() { postUpdatePlayingBar(); }
		public void onCompletion() { postUpdatePlayingBar(); }
		public void onError(int errorCode) { postUpdatePlayingBar(); }
	};

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 1 for screen off and 0 otherwise, which here means screen on since only those two
			// actions are registered; hidden pages in the stack are told as well.
			int state = Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) ? 1 : 0;
			for (Fragment fragment : fragmentStack) {
				if (fragment instanceof AbsFrameworkFragment) {
					((AbsFrameworkFragment) fragment).onScreenStateChanged(state);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		LinearLayout main = new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);
		FrameLayout content = new FrameLayout(this);
		content.setId(R.id.fm_framework_content);
		// Height 0 with weight 1 lets the content take all height the playing bar does not use.
		main.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		playingBar = (TextView) getLayoutInflater().inflate(R.layout.fm_framework_playing_bar, main, false);
		playingBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPlayerFragment();
			}
		});
		main.addView(playingBar);
		root.addView(main, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Added after main so it draws on top of both the content and the bar; it starts GONE
		// until the player is shown.
		playerContainer = new FrameLayout(this);
		playerContainer.setId(R.id.fm_framework_player);
		playerContainer.setVisibility(View.GONE);
		root.addView(playerContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(root);

		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			// Example: velocityX 1500 with velocityY 300 closes the player; velocityX -1500 is a
			// leftward fling and is ignored, as is any mostly vertical fling.
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// 播放页上向右快速滑动则收起播放页
				if (playerShowing && !ignoreGesture && velocityX > 1000 && Math.abs(velocityX) > Math.abs(velocityY)) {
					hidePlayerFragmentToRight(true);
					return true;
				}
				return false;
			}
		});
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		// Registered here and unregistered in onDestroy, so the pair spans the whole activity
		// life.
		registerReceiver(screenReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The refresh on resume picks up any state change that happened while the listener was
		// removed.
		PlaybackServiceProxy.addPlayStateListener(playStateListener);
		updatePlayingBar();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PlaybackServiceProxy.removePlayStateListener(playStateListener);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}

	/**
	 * 把新页面压入页面栈并显示；显示后告诉页面它对用户可见
	 */
	public void startFragment(Class<? extends Fragment> clazz, Bundle args) {
		Fragment fragment;
		try {
			// Needs an accessible no-argument constructor; any failure is rethrown as
			// IllegalArgumentException with the cause kept.
			fragment = clazz.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot create " + clazz, e);
		}
		fragment.setArguments(args);
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (!fragmentStack.isEmpty()) {
			// Only the previous top is hidden, because every page below it was already hidden when
			// it was covered.
			transaction.hide(fragmentStack.get(fragmentStack.size() - 1));
		}
		transaction.add(R.id.fm_framework_content, fragment);
		// commitNow applies the change synchronously, so the fragment manager already matches
		// fragmentStack before the list is updated and the bar refreshed.
		transaction.commitNow();
		fragmentStack.add(fragment);
		fragment.setUserVisibleHint(true);
		updatePlayingBar();
	}

	/**
	 * 关闭页面；关闭最后一个页面即关闭 Activity
	 */
	public void finishFragment(Fragment fragment) {
		// A page not in the stack is ignored.
		int index = fragmentStack.indexOf(fragment);
		if (index < 0) {
			return;
		}
		// With one page left the activity finishes and that page stays in the list.
		if (fragmentStack.size() == 1) {
			finish();
			return;
		}
		fragmentStack.remove(index);
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.remove(fragment);
		// Shows the current last element, which is the top whether the removed page was the top or
		// one below it.
		transaction.show(fragmentStack.get(fragmentStack.size() - 1));
		transaction.commitNow();
		updatePlayingBar();
	}

	public Fragment getTopFragment() {
		// Null before the first startFragment.
		return fragmentStack.isEmpty() ? null : fragmentStack.get(fragmentStack.size() - 1);
	}

	public void showMenu() {
		openOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.fm_menu_exit);
		return true;
	}

	/**
	 * 当前显示的页面（播放页或栈顶页面）没有菜单时不打开菜单
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The player page wins while shown; returning false keeps the menu closed, while a null or
		// non-framework page falls through to the default.
		Fragment shown = playerShowing ? playerFragment : getTopFragment();
		if (shown instanceof AbsFrameworkFragment && !((AbsFrameworkFragment) shown).hasMenu()) {
			return false;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Exit is the only item added, and it finishes the whole activity rather than popping a
		// page.
		if (item.getItemId() == MENU_EXIT) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean isFMPlayerFragmentShowing() {
		return playerShowing;
	}

	/**
	 * 打开播放页（播放卡片移到位置 1）
	 */
	public void showPlayerFragment() {
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The first call creates and adds the player; later calls only show the kept instance.
		if (playerFragment == null) {
			playerFragment = new FmPlayFragment();
			transaction.add(R.id.fm_framework_player, playerFragment);
		} else {
			transaction.show(playerFragment);
		}
		transaction.commitNow();
		playerContainer.setVisibility(View.VISIBLE);
		playerShowing = true;
		// moveTo does nothing if the card is already at POSITION_PLAYER, so repeated shows send no
		// card callbacks.
		playerCard.setPlayerCardListener(playerFragment);
		playerCard.moveTo(PlayerCard.POSITION_PLAYER);
		updatePlayingBar();
	}

	public void hidePlayerFragmentToRight(boolean animate) {
		// Calling again while hidden does nothing.
		if (!playerShowing) {
			return;
		}
		// Cleared before updatePlayingBar so the bar sees the player as closed and can reappear.
		playerShowing = false;
		getSupportFragmentManager().beginTransaction().hide(playerFragment).commitNow();
		playerContainer.setVisibility(View.GONE);
		// Moving back to 0 sends the card callbacks to the listener set when the player was shown.
		playerCard.moveTo(0);
		updatePlayingBar();
	}

	public void addIgnoredView(View view) {
		ignoredViews.add(view);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Ignored views are checked only at touch down, against their on-screen visible rectangle
		// in raw screen coordinates.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			ignoreGesture = false;
			// One Rect is reused for every view in the loop.
			Rect rect = new Rect();
			for (View view : ignoredViews) {
				if (view.isShown() && view.getGlobalVisibleRect(rect)
						&& rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
					ignoreGesture = true;
				}
			}
		}
		// The detector only sees events while the player is shown, so flings over the list pages
		// are never intercepted.
		if (playerShowing && gestureDetector.onTouchEvent(ev)) {
			// 手势接管了事件：给各视图发一个取消，不留下拖动到一半的视图
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys go first to the player when shown, then to the top page only when the player is
		// hidden, then BACK pops a page if more than one exists, else the default runs.
		if (playerShowing && playerFragment != null && playerFragment.onKeyDown(keyCode, event)) {
			return true;
		}
		// This runs even while the player is showing, so a BACK the player does not consume pops
		// the page beneath it.
		Fragment top = getTopFragment();
		if (!playerShowing && top instanceof AbsFrameworkFragment
				&& ((AbsFrameworkFragment) top).onKeyDown(keyCode, event)) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && fragmentStack.size() > 1) {
			finishFragment(top);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void postUpdatePlayingBar() {
		// runOnUiThread runs the refresh at once when already on the UI thread and posts it
		// otherwise.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updatePlayingBar();
			}
		});
	}

	/**
	 * 播放条显示当前电台；播放页打开时或页面不需要播放条时隐藏
	 */
	private void updatePlayingBar() {
		// Returns until onCreate has inflated the bar.
		if (playingBar == null) {
			return;
		}
		Fragment top = getTopFragment();
		// Example: player hidden and the top page returns false from hasPlayingBar gives GONE; an
		// empty stack gives a null top, which is not a framework page, so the bar shows.
		boolean barWanted = !playerShowing
				&& (!(top instanceof AbsFrameworkFragment) || ((AbsFrameworkFragment) top).hasPlayingBar());
		playingBar.setVisibility(barWanted ? View.VISIBLE : View.GONE);
		// The text is still updated when the bar is hidden, so it is current when shown again.
		RadioEntry radio = RadioPlaylistManager.getInstance().getCurrentRadio();
		if (radio == null) {
			playingBar.setText(R.string.fm_playing_bar_empty);
		} else {
			// Playing takes precedence over buffering, and neither gives the stopped text; the
			// channel name is formatted into whichever string is chosen.
			int state = PlaybackServiceProxy.isPlaying() ? R.string.fm_playing_bar_playing
					: PlaybackServiceProxy.isBuffering() ? R.string.fm_playing_bar_buffering
					: R.string.fm_playing_bar_stopped;
			playingBar.setText(getString(state, radio.getChannelName()));
		}
	}
}
