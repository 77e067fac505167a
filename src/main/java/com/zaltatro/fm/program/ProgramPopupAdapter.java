/*
 * Turns program entries into rows of the schedule popup used by ProgramPopupDialog. It handles the
 * list, the row reuse and the disabled rows in the same way as ProgramListAdapter. The row at
 * selectedPosition also changes the background of its content view, and the colors here are fixed
 * values instead of skin colors.
 */
package com.zaltatro.fm.program;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.fm.entry.ProgramEntry;

import java.util.ArrayList;

public class ProgramPopupAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<ProgramEntry> programs;
	/**
	 * Row 0 is highlighted until the owner sets a position; -1 matches no row.
	 */
	private int selectedPosition = 0;

	public ProgramPopupAdapter(Context context) {
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.programs = new ArrayList<ProgramEntry>();
	}
	
	/**
	 * The held list is cleared before the reference is replaced; the list already set, handed
	 * again, is kept as it is.
	 */
	public void setPrograms(ArrayList<ProgramEntry> programs) {
		if (programs != null && programs != this.programs) {
			this.programs.clear();
		}
		this.programs = programs;
	}

	@Override
	public int getCount() {
		return programs.size();
	}

	@Override
	public Object getItem(int position) {
		return programs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row reports itself disabled, so taps on rows are not delivered as item clicks.
		return false;
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return buildView(position, convertView, parent);
	}

	public View buildView(int position, View convertView, ViewGroup parent) {
		ProgramEntry programEntry = programs.get(position);
		PopupItemHolder cache = null;
		// A recycled row is reused only when its tag holds a holder. Otherwise a row is inflated
		// and its four views are looked up once.
		if (convertView == null || (cache = (PopupItemHolder) convertView.getTag()) == null) {
			cache = new PopupItemHolder();
			convertView = inflater.inflate(R.layout.fm_play_page_program_item, null);
			cache.content = convertView.findViewById(R.id.fm_program_item_content);
			cache.title = (TextView) convertView
					.findViewById(R.id.fm_program_item_text);
			cache.time = (TextView) convertView
					.findViewById(R.id.fm_program_item_time);
			cache.live = (TextView) convertView
					.findViewById(R.id.fm_program_item_live);
			convertView.setTag(cache);
		} else {
			cache = (PopupItemHolder) convertView.getTag();
		}
		cache.title.setText(programEntry.getProgramName());
		cache.time.setText(programEntry.getProgramTime());
		// Background, text colors and the live label are set in both branches, because a recycled
		// row keeps what its previous position set.
		if (position == selectedPosition) {
			cache.content.setBackgroundColor(0x15FFFFFF);
			cache.title.setTextColor(0xFFFFFFFF);
			cache.time.setTextColor(0xFFFFFFFF);
			cache.live.setVisibility(View.VISIBLE);
		} else {
			cache.content.setBackgroundColor(0x00000000);
			cache.title.setTextColor(0xFF949494);
			cache.time.setTextColor(0xFF949494);
			// INVISIBLE keeps the label's space, so the text does not move when the highlight
			// changes rows.
			cache.live.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	static class PopupItemHolder {
		View content;
		TextView title;
		TextView time;
		TextView live;
	}
}
