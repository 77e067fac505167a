/*
 * Tracks which card is current and reports every change to one listener as a complete jump; there
 * are no partial scrolls.
 */
package com.zaltatro.common.base;

/**
 * 播放卡片的位置：0 在左（列表页），1 为播放卡片，2 在右。位置变化时通知监听者。
 */
public class PlayerCard {

	public static final int POSITION_PLAYER = 1;

	public interface PlayerCardListener {

		void onCardScrolled(PlayerCard card, int currentStatus, float percentOfCompleted, int offsetPixels);

		void onCardScrollEnd(PlayerCard card, int prevPosition, int curPosition);

		void onCardChanged(PlayerCard card, int prevPosition, int curPosition);

		void onCardStateChanged(PlayerCard card, int state);
	}

	private PlayerCardListener listener;
	private int position = 0;

	public void setPlayerCardListener(PlayerCardListener listener) {
		this.listener = listener;
	}

	/**
	 * 移动到新位置，并依次通知滚动、滚动结束与卡片变化
	 */
	public void moveTo(int newPosition) {
		// Moving to the current position is a no-op; otherwise position updates even with no
		// listener, then the listener gets scrolled (fraction 1, offset 0), scroll end, changed
		// and state callbacks in that order.
		int prev = position;
		if (prev == newPosition) {
			return;
		}
		position = newPosition;
		if (listener != null) {
			listener.onCardScrolled(this, newPosition, 1f, 0);
			listener.onCardScrollEnd(this, prev, newPosition);
			listener.onCardChanged(this, prev, newPosition);
			listener.onCardStateChanged(this, newPosition);
		}
	}
}
