/*
 * Share screen with a fixed grid of targets. Tapping one starts a new thread that calls the
 * subclass's onShareItemSelected, so subclass code runs off the main thread and must post any UI
 * work back itself.
 */
package com.zaltatro.common.share.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.zaltatro.android.R;

import java.util.ArrayList;

/**
 * 分享页：以网格列出分享目标，点击后在工作线程中交给子类的 onShareItemSelected
 */
public abstract class AbsShareActivity extends Activity {

	private final ArrayList<ShareItem> shareItems = new ArrayList<ShareItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_share_activity);
		// Type codes follow ShareItem's list; code 2 is not offered.
		shareItems.add(new ShareItem(0, getString(R.string.share_item_weixin)));
		shareItems.add(new ShareItem(1, getString(R.string.share_item_weixin_timeline)));
		shareItems.add(new ShareItem(3, getString(R.string.share_item_qq)));
		shareItems.add(new ShareItem(4, getString(R.string.share_item_qzone)));
		shareItems.add(new ShareItem(5, getString(R.string.share_item_weibo)));
		shareItems.add(new ShareItem(6, getString(R.string.share_item_other)));

		GridView grid = (GridView) findViewById(R.id.common_share_grid);
		// ArrayAdapter shows each ShareItem's toString, which is its label.
		grid.setAdapter(new ArrayAdapter<ShareItem>(this, R.layout.common_share_item, shareItems));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final ShareItem item = shareItems.get(position);
				// 分享要下载图片，在工作线程中进行；提示和结果由各分享代码转回主线程
				new Thread() {
					@Override
					public void run() {
						// A new thread is started per tap, and the returned boolean is discarded.
						onShareItemSelected(item);
					}
				}.start();
			}
		});
	}

	/**
	 * @return 已处理该分享目标时为 true
	 */
	protected abstract boolean onShareItemSelected(ShareItem item);
}
