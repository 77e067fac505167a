/*
 * Shows an inflated footer layout in a popup window that spans its parent's width and ignores
 * outside touches, so only the page can close it. Clicks on the footer view, and closes made
 * through dismiss(), go to one listener held in a static field. The last setFooterListener call
 * therefore serves every bar, and the listener has to be set before the footer is clicked or
 * dismissed.
 */
package com.zaltatro.fm.mycenter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.zaltatro.android.R;

/**
 * 编辑模式下的底部控制条
 * */
public class EditFooterBar {

	private Context context;
	private LayoutInflater inflater;
	final View footerView;
	private PopupWindow popupWindow;
	private static FooterActionListener footerListener;

	public EditFooterBar(Context context) {
		// An Activity supplies its own inflater; any other context falls back to the system
		// inflater service.
		if (context instanceof Activity) {
			inflater = ((Activity) context).getLayoutInflater();
		} else {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		this.context = context;
		// Inflated with no parent: the popup gives it full width and wrap-content height, and the
		// layout's minHeight keeps its 52dp.
		footerView = inflater.inflate(R.layout.fm_editmode_footer_bar, null);
		popupWindow = new PopupWindow(footerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 外部点击不关闭（只由页面关闭），设置动画
		popupWindow.setOutsideTouchable(false);
		popupWindow.setAnimationStyle(R.style.MediaMenuAnimation);
		initClickListener();
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		popupWindow.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		// The listener hears of a dismiss only when a showing popup is actually closed, so a
		// second call in a row sends nothing.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			dispatchDismiss();
		}
	}

	public void initClickListener() {
		View.OnClickListener onBtnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchClick(v);
			}
		};

		footerView.setOnClickListener(onBtnClickListener);
	}

	public synchronized static void setFooterListener(FooterActionListener listener) {
		footerListener = listener;
	}

	private void dispatchClick(View v) {
		footerListener.onFooterClick(v);
	}

	private void dispatchDismiss() {
		footerListener.onFooterDismiss();
	}

	public interface FooterActionListener {
		public void onFooterClick(View v);

		public void onFooterDismiss();
	}
}
