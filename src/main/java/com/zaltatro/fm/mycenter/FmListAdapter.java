/*
 * Binds radio entries into list rows, each with a collapsible action area holding collect and
 * delete actions, plus a per-row checkbox in edit mode. At most one position is open at a time:
 * expandedPosition and expandedCollected remember it so that rebuilt rows show the right state,
 * while ItemExpandHelper animates the child views opening and closing. The collect and delete
 * actions update the row at once. After 300 ms they write through CollectManager or RadioDbHelper,
 * drop the entry where needed and refresh the list. Checked rows are tracked by position in
 * checkedPositions and reported through OnCountChangedListener.
 */
package com.zaltatro.fm.mycenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.android.R;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.utils.GraphicsUtil;
import com.zaltatro.common.volley.toolbox.ImageFetcher;
import com.zaltatro.fm.db.dao.RadioDbHelper;
import com.zaltatro.fm.statistics.KpiReporter;
import com.zaltatro.fm.util.DeviceUtils;
import com.zaltatro.fm.views.KGListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class FmListAdapter extends BaseAdapter {

	private Activity context;
	private LayoutInflater inflater;
	private ArrayList<RadioEntry> radioEntries;
	private ArrayList<Long> keyList;
	private ImageFetcher imageLoader;
	private BitmapDrawable defaultDrawable;

	private final KGListView listView;

	private boolean editMode = false;
	private boolean allChecked = false;
	/**
	 * Holds only checked positions, since unchecking removes the key, so its size is the checked
	 * count.
	 */
	private HashMap<Integer, Boolean> checkedPositions = new HashMap<Integer, Boolean>();
	/**
	 * 1 hides the delete action and drops an entry from the list once it is uncollected; 2 shows
	 * the delete action; other values leave the delete view as the recycled row had it.
	 */
	private int pageTag;
	/**
	 * Adapter position of the open row, or -1 when none is open; bindView uses it to redraw that
	 * row after recycling.
	 */
	private int expandedPosition = -1;
	/**
	 * Collect state shown on the open row, kept so bindView can repaint its label when the row is
	 * rebound.
	 */
	private boolean expandedCollected = false;

	// item选中监听
	private OnCountChangedListener itemSelectListener;

	/**
	 * The adapter puts its own long-click listener on the list, replacing any set before. The
	 * default cover is decoded once, scaled to the channel image size, rounded, and then passed to
	 * every image load as the fallback drawable.
	 */
	public FmListAdapter(Activity context, ImageFetcher imageLoader, KGListView listView, int pageTag) {
		this.context = context;
		this.listView = listView;
		this.pageTag = pageTag;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		radioEntries = new ArrayList<RadioEntry>();
		keyList = new ArrayList<Long>(1);
		this.imageLoader = imageLoader;
		this.listView.setOnItemLongClickListener(longClickListener);
		// 生成默认的专辑封面
		defaultDrawable = new BitmapDrawable(GraphicsUtil.getRoundedCornerBitmap(GraphicsUtil.scaleBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.fm_play_default_logo), context
				.getResources().getDimensionPixelSize(R.dimen.fm_channel_img_width), context.getResources().getDimensionPixelSize(R.dimen.fm_channel_img_width)),
				context.getResources().getDimensionPixelSize(R.dimen.fm_channel_img_round)));
	}

	// listview长按监听器
	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// In edit mode a long press is consumed and does nothing; otherwise it opens or closes
			// the pressed row, as the more button does.
			boolean handled = false;
			if (editMode) {
				handled = true;
			} else {
				// 去掉head view占用的位置
				int actualPos = position - listView.getHeaderViewsCount();

				// 为了获得收藏view: 收藏
				TextView collectText = (TextView) view.findViewById(R.id.fm_mine_collect);
				// List positions include header rows, so with one header, list position 3 is entry
				// 2. Presses on a header give a negative value and are left unhandled.
				if (actualPos >= 0) {
					toggleExpand(actualPos, listView, collectText, radioEntries.get(actualPos));
					handled = true;
				}
			}
			return handled;
		}
	};

	/**
	 * Returns the adapter's own list, so removals through it show after notifyDataSetChanged.
	 */
	public synchronized ArrayList<RadioEntry> getRadioEntries() {
		return radioEntries;
	}

	public int getCount() {
		return radioEntries.size();
	}

	public Object getItem(int position) {
		return radioEntries.get(position);
	}

	/**
	 * The id is the position, so ids shift when entries are removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent);
	}

	public View bindView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final RadioEntry radioEntry = radioEntries.get(position);
		// A row is inflated only when the list offers no recycled view; on reuse, the holder
		// stored in its tag spares the findViewById calls.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.fm_mine_fm_adapter_item, null);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.fm_item_select);
			holder.cover = (ImageView) convertView.findViewById(R.id.fm_mine_fm_image_url);
			holder.playMark = (ImageView) convertView.findViewById(R.id.fm_mine_fm_play_mark);
			holder.nameText = (TextView) convertView.findViewById(R.id.fm_mine_fm_txt_name);
			holder.moreButton = (ImageView) convertView.findViewById(R.id.fm_mine_more_btn_view);
			holder.childView = convertView.findViewById(R.id.fm_mine_item_child_view);
			holder.collectText = (TextView) convertView.findViewById(R.id.fm_mine_collect);
			holder.deleteText = (TextView) convertView.findViewById(R.id.fm_mine_delete);
			holder.divider = convertView.findViewById(R.id.fm_item_divider);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.nameText.setText(radioEntry.getChannelName());

		// Listeners are set again on every bind because a recycled row has to act on its new
		// position and entry; the final copy lets them reach this row's views.
		final ViewHolder finalHolder = holder;
		// 更多按钮
		holder.moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listView != null) {
					toggleExpand(position, listView, finalHolder.collectText, radioEntry);
				}
			}
		});

		if (pageTag == 1) {
			holder.deleteText.setVisibility(View.GONE);
		} else if (pageTag == 2) {
			holder.deleteText.setVisibility(View.VISIBLE);
		}

		holder.collectText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// 取消收藏
				if (CollectManager.getInstance().isCollected(radioEntry.getRadioKey())) {
					// 收缩
					collapseItem(position, listView);
					finalHolder.collectText.setText("收藏");
					finalHolder.collectText.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.fm_list_item_uncollect_icon),
							null, null);
					expandedCollected = false;
					Toast.makeText(context.getApplicationContext(), R.string.fm_collect_cancel_tip, Toast.LENGTH_SHORT).show();

					// The entry is dropped and the store updated only after 300 ms, so the 200 ms
					// collapse animation ends before the list is rebuilt; saveCollect is given
					// page tag 0.
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							// 页面标记为1时, 取消收藏后从列表移除
							if (pageTag == 1) {
								getRadioEntries().remove(radioEntry);
								notifyDataSetChanged();
							}
							CollectManager.getInstance().saveCollect(radioEntry, false, 0);
						}
					}, 300);

					// Only the last argument differs between the uncollect report (2) and the
					// collect report (1).
					KpiReporter.getInstance(context).report(5, 0, 0, 0, 2);
				}
				// 收藏
				else {
					// 收缩
					collapseItem(position, listView);
					finalHolder.collectText.setText("已收藏");
					finalHolder.collectText.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.fm_list_item_collect_icon),
							null, null);
					expandedCollected = true;
					Toast.makeText(context.getApplicationContext(), R.string.fm_collect_success_tip, Toast.LENGTH_SHORT).show();

					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Collecting keeps the entry in the list; the refresh redraws the rows
							// after the store has changed.
							CollectManager.getInstance().saveCollect(radioEntry, true, 0);
							notifyDataSetChanged();
						}
					}, 300);

					// 更新统计
					KpiReporter.getInstance(context).report(5, 0, 0, 0, 1);
				}
			}
		});

		holder.deleteText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// 删除操作
				String where = "key = ? and type = ? ";
				// The delete matches both the key and the recent type, so the database row goes at
				// once while the list entry goes after the delay below.
				String[] selectionArgs = { String.valueOf(radioEntry.getRadioKey()), String.valueOf(RadioDbHelper.TYPE_RECENT) };
				RadioDbHelper.getInstance().delete(where, selectionArgs);

				collapseItem(position, listView);

				// After 300 ms the entry leaves the list, and KG_ACTION_RECENT_DATA is broadcast
				// with no extras.
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						getRadioEntries().remove(radioEntry);
						notifyDataSetChanged();
						Intent intent = new Intent("KG_ACTION_RECENT_DATA");
						context.sendBroadcast(intent);
					}
				}, 300);

				Toast.makeText(context.getApplicationContext(), "已从最近收听中移除", Toast.LENGTH_SHORT).show();
			}
		});

		// The open row is repainted from the saved state, not by querying the store. Rows that
		// ItemExpandHelper is animating keep the visibility and rotation the animation is
		// applying, so a rebind mid-animation does not snap them.
		if (expandedPosition == position) {
			if (expandedCollected) {
				holder.collectText.setText("已收藏");
				holder.collectText.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.fm_list_item_collect_icon), null, null);
			} else {
				holder.collectText.setText("收藏");
				holder.collectText.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.fm_list_item_uncollect_icon), null,
						null);
			}
			if (!ItemExpandHelper.isAnimating(position)) {
				holder.childView.setVisibility(View.VISIBLE);
				GraphicsUtil.rotateView(holder.moreButton, 180);
			}
		} else {
			if (!ItemExpandHelper.isAnimating(position)) {
				holder.childView.setVisibility(View.GONE);
				GraphicsUtil.rotateView(holder.moreButton, 0);
			}
		}

		holder.divider.setVisibility(View.VISIBLE);
		// The listener is set before setChecked, so restoring the state also updates the map and
		// reports the count. After setAllChecked(true), for example, every row binds as checked.
		if (editMode) {
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						checkedPositions.put(position, true);
					} else {
						checkedPositions.remove(position);
					}
					if (itemSelectListener != null)
						itemSelectListener.onCountChanged(checkedPositions.size());
				}
			});

			if (checkedPositions.containsKey(position)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}

			holder.checkBox.setVisibility(View.VISIBLE);
			holder.moreButton.setVisibility(View.INVISIBLE);
		} else {
			// An edit-mode listener left on a recycled row would drop that row's check here.
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(false);
			holder.checkBox.setVisibility(View.GONE);
			holder.moreButton.setVisibility(View.VISIBLE);
		}

		// 加载图标
		imageLoader.loadImage(radioEntry.getImageUrl(), holder.cover, DeviceUtils.getDimensionPx(R.dimen.fm_channel_img_round), DeviceUtils.getDimensionPx(R.dimen.fm_channel_img_round),
				0xFFC9C9C9, 1, defaultDrawable);

		return convertView;
	}

	/**
	 * Caches the views of one inflated row; it lives in the row's tag.
	 */
	static class ViewHolder {
		CheckBox checkBox;
		ImageView cover;
		ImageView playMark;
		TextView nameText;
		ImageView moreButton;
		View childView;
		TextView collectText;
		TextView deleteText;
		View divider;
	}

	/**
	 * Appends without clearing and ignores null; the new rows show only after
	 * notifyDataSetChanged.
	 */
	public void addChannels(ArrayList<RadioEntry> channelsList) {
		if (channelsList != null) {
			radioEntries.addAll(channelsList);
		}
	}

	public synchronized ArrayList<RadioEntry> getRadioEntryList() {
		return radioEntries;
	}

	public void clear() {
		radioEntries.clear();
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	/**
	 * Marks positions 0 to size-1, so 3 entries give keys 0, 1 and 2. It neither notifies the
	 * count listener nor redraws, so callers refresh the list themselves.
	 */
	public void setAllChecked(boolean checked) {
		this.allChecked = checked;
		if (checked) {
			for (int i = 0; i < radioEntries.size(); ++i) {
				checkedPositions.put(i, true);
			}
		} else {
			checkedPositions.clear();
		}
	}

	public int getCheckedCount() {
		return checkedPositions.size();
	}

	/**
	 * The key set is a live view of the map and changes as rows are checked.
	 */
	public Set<Integer> getCheckedPositions() {
		return checkedPositions.keySet();
	}

	public void setOnCountChangedListener(OnCountChangedListener listener) {
		this.itemSelectListener = listener;
	}

	/**
	 * 展开或者收起item
	 * */
	private void toggleExpand(int position, ListView list, TextView collectText, RadioEntry radioEntry) {
		// Opening a new row collapses the one that was open and expands this one; toggling the
		// open row only collapses it. With row 2 open, toggling 5 gives expand 5 and collapse 2,
		// while toggling 2 gives expand -1 and collapse 2.
		if (position >= 0 && position <= getCount()) {
			int expandedPos = -1;
			int ignorePos = -1;
			if (position != expandedPosition) {
				if (expandedPosition >= 0) {
					ignorePos = expandedPosition;
				}
				expandedPos = position;
				expandedPosition = expandedPos;
			} else {
				ignorePos = position;
				expandedPosition = -1;
			}

			// The label reflects the store when toggled, and expandedCollected keeps it for later
			// rebinds.
			if (radioEntry != null && collectText != null) {
				if (CollectManager.getInstance().isCollected(radioEntry.getRadioKey())) {
					collectText.setText("已收藏");
					collectText.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.fm_list_item_collect_icon), null, null);
					expandedCollected = true;
				} else {
					collectText.setText("收藏");
					collectText.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.fm_list_item_uncollect_icon), null, null);
					expandedCollected = false;
				}
			}

			ItemExpandHelper.animateItems(expandedPos, ignorePos, list);
		}
	}

	/**
	 * 收起指定item
	 * */
	private void collapseItem(int position, ListView listView) {
		// Collapses the given row without opening another, and clears expandedPosition even if a
		// different row was the open one.
		if (position >= 0) {
			final int expandedPos = -1;
			final int ignorePos = position;
			ItemExpandHelper.animateItems(expandedPos, ignorePos, listView);
			expandedPosition = -1;
		}
	}

	/**
	 * Sets the open row without animating; the row changes on its next bind.
	 */
	public void setExpandedPosition(int position) {
		this.expandedPosition = position;
	}

	public interface OnCountChangedListener {
		public void onCountChanged(int count);
	}
}
