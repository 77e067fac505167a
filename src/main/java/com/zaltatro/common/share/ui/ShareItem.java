/*
 * Immutable share target pairing a type code with the label that toString returns for list
 * display.
 */
package com.zaltatro.common.share.ui;

/**
 * 分享目标：0 微信好友, 1 朋友圈, 3 QQ好友, 4 QQ空间, 5 新浪微博, 6 其他应用
 */
public class ShareItem {

	private final int type;
	private final String label;

	public ShareItem(int type, String label) {
		this.type = type;
		this.label = label;
	}

	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		return label;
	}
}
