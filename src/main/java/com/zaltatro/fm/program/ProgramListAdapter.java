/*
 * Turns a list of program entries into rows that show each name and start time. The row at
 * selectedPosition gets the skin's selected text color and a visible live label. The owner
 * replaces the list through setPrograms and moves the highlight through setSelectedPosition, then
 * calls notifyDataSetChanged itself.
 */
package com.zaltatro.fm.program;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.skin.SkinColorUtil;
import com.zaltatro.fm.entry.ProgramEntry;

import java.util.ArrayList;

public class ProgramListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Starts as an empty list, so getCount works before the first setPrograms.
	 */
	private ArrayList<ProgramEntry> programs;
	/**
	 * Row 0 is highlighted until the owner sets a position; -1 matches no row.
	 */
	private int selectedPosition = 0;

	public ProgramListAdapter(Context context) {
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
		ListItemHolder cache = null;
		// A recycled row is reused only when its tag holds a holder. Otherwise a row is inflated,
		// and its child views are looked up once and stored in the tag.
		if (convertView == null || (cache = (ListItemHolder) convertView.getTag()) == null) {
			cache = new ListItemHolder();
			convertView = inflater.inflate(R.layout.fm_program_item, null);
			cache.title = (TextView) convertView
					.findViewById(R.id.fm_program_item_text);
			cache.time = (TextView) convertView
					.findViewById(R.id.fm_program_item_time);
			cache.live = (TextView) convertView
					.findViewById(R.id.fm_program_item_live);
			cache.divider = convertView.findViewById(R.id.fm_program_item_divider);
			convertView.setTag(cache);
		} 
		cache.title.setText(programEntry.getProgramName());
		cache.time.setText(programEntry.getProgramTime());
		// Both branches set the colors and the live label, because a recycled row keeps whatever
		// its previous position left on it.
		if (position == selectedPosition) {
			cache.title.setTextColor(SkinColorUtil.getSelectedTextColor(context));
			cache.time.setTextColor(SkinColorUtil.getSelectedTextColor(context));
			cache.live.setVisibility(View.VISIBLE);
		} else {
			cache.title.setTextColor(0xFF333333);
			cache.time.setTextColor(0xFF333333);
			// INVISIBLE, unlike GONE, keeps the label's space, so the row layout does not shift
			// when the highlight moves.
			cache.live.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	static class ListItemHolder {
		TextView title;
		TextView time;
		TextView live;
		View divider;
	}
}
