/*
 * Searches stations by name as the user types. Each text change trims the input, queries RadioDao
 * on the calling thread and refreshes the list from the shared results field. Before the dialog
 * shows, its window is sized and placed over the given root layout. Picking a row hands a copy of
 * the current results to RadioPlaylistManager as the playlist, starts that position and closes the
 * dialog; the cancel button only closes it.
 */
package com.zaltatro.fm.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.db.dao.RadioDao;
import com.zaltatro.fm.play.helper.RadioPlaylistManager;

import java.util.ArrayList;

/**
 * 搜索电台：盖在主页面根布局上的输入框，按电台名称在资源库中查找（categoryId 为 -1 时查全部电台，
 * 否则只查该分类）；点击结果播放该电台并关闭对话框。
 */
public class RadioSearchDialog extends Dialog implements TextWatcher,
		AdapterView.OnItemClickListener, View.OnClickListener {

	private final Activity activity;
	private final int categoryId;
	private final View rootLayout;
	private final EditText searchEdit;
	private final ResultAdapter adapter;
	/**
	 * Shared by search, onItemClick and ResultAdapter. It always holds exactly the rows shown, so
	 * ListView positions index straight into it.
	 */
	private final ArrayList<RadioEntry> results = new ArrayList<RadioEntry>();

	/**
	 * @param inProvince true 时提示搜索省内电台，否则提示搜索全部电台
	 */
	public RadioSearchDialog(Activity activity, int categoryId, View rootLayout, boolean inProvince) {
		super(activity, R.style.fm_SearchDialog);
		this.activity = activity;
		this.categoryId = categoryId;
		this.rootLayout = rootLayout;
		setContentView(R.layout.fm_search_radio_dialog);
		searchEdit = (EditText) findViewById(R.id.fm_search_radio_edit);
		searchEdit.setHint(inProvince ? R.string.fm_pages_search_hint_province
				: R.string.fm_pages_search_hint_all);
		searchEdit.addTextChangedListener(this);
		findViewById(R.id.fm_search_radio_cancel).setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.fm_search_radio_list);
		adapter = new ResultAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void show() {
		// 窗口覆盖根布局所在的区域；根布局尚未测量时铺满屏幕
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (rootLayout != null && rootLayout.getWidth() > 0) {
			int[] location = new int[2];
			rootLayout.getLocationOnScreen(location);
			Rect frame = new Rect();
			rootLayout.getWindowVisibleDisplayFrame(frame);
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			// getLocationOnScreen gives screen coordinates, while the window offsets are relative
			// to the visible display frame. For example, a root at screen y 75 below a 75 px
			// status bar gives lp.y 0.
			lp.x = location[0] - frame.left;
			lp.y = location[1] - frame.top;
			lp.width = rootLayout.getWidth();
			lp.height = rootLayout.getHeight();
		} else {
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		}
		getWindow().setAttributes(lp);
		super.show();
	}

	/** 空输入不列出任何电台 */
	private void search(String text) {
		// Results are cleared on every change, so input that becomes empty, such as only spaces
		// after trimming, empties the list.
		results.clear();
		if (!TextUtils.isEmpty(text)) {
			results.addAll(RadioDao.getInstance().searchRadios(text, categoryId));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		search(s.toString().trim());
	}

	/**
	 * The copy keeps the player's playlist unchanged when later typing clears and refills results;
	 * position indexes that copy.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 播放列表为当前的搜索结果
		RadioPlaylistManager.getInstance().togglePlay(activity,
				new ArrayList<RadioEntry>(results), position);
		dismiss();
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

	private class ResultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			return results.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, since rows have no stable id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused when the ListView offers one; a new one is inflated
			// only otherwise.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.fm_search_radio_item, parent, false);
			}
			// The second text shows, for example, "FM 97.4", and stays blank when the entry has no
			// frequency.
			RadioEntry entry = results.get(position);
			((TextView) convertView.findViewById(R.id.fm_search_radio_item_name))
					.setText(entry.getChannelName());
			((TextView) convertView.findViewById(R.id.fm_search_radio_item_hz))
					.setText(TextUtils.isEmpty(entry.getFrequency()) ? "" : "FM "
							+ entry.getFrequency());
			return convertView;
		}
	}
}
