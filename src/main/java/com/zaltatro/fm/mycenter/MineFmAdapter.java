/*
 * Adapter that fills a ListView with the user's recent and collected radio channels. Callers stage
 * rows with addEntry and setEntries, then commitNewEntries copies the staged rows into the
 * displayed list and redraws. getView picks a row layout from each entry's view type, and item
 * rows carry a collapsible panel with collect and delete actions. Row positions are mapped back to
 * indexes in the recent or collect lists by arithmetic on the number of collect head rows, which
 * expects the order collect header, collect rows, recent header, recent rows. The click,
 * long-click and expand handlers share selectedPosition, collected and the edit flags.
 */
package com.zaltatro.fm.mycenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.android.R;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.utils.GraphicsUtil;
import com.zaltatro.common.volley.toolbox.ImageFetcher;
import com.zaltatro.fm.db.dao.RadioDbHelper;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.play.helper.RadioPlaylistManager;
import com.zaltatro.fm.statistics.KpiReporter;
import com.zaltatro.fm.util.DeviceUtils;

import java.util.ArrayList;

public class MineFmAdapter extends BaseAdapter {

    private final Activity activity;

    private final ListView listView;

    private final LayoutInflater inflater;

    /**
     * Rows currently displayed. getCount, getItem and getView read only this list, and it changes
     * through commitNewEntries, clearAll or a delete click.
     */
    private final ArrayList<RadioEntry> entries;

    /**
     * Staging list filled by addEntry and setEntries. It is not shown until commitNewEntries
     * copies it into entries and empties it.
     */
    public ArrayList<RadioEntry> newEntries;

    // 存储收藏头部列表实体类
    private ArrayList<RadioEntry> collectHeadEntries;

    // 存储历史头部列表实体类
    private ArrayList<RadioEntry> recentHeadEntries;

    // 存储收藏列表实体类
    private ArrayList<RadioEntry> collectEntries;

    // 存储历史列表实体类
    private ArrayList<RadioEntry> recentEntries;

    private final ArrayList<Long> idList;

    private final ImageFetcher imageLoader;

    /**
     * Scaled, rounded placeholder passed to the image loader as the fallback drawable; clearAll
     * sets it to null.
     */
    private BitmapDrawable defaultCover;

    /**
     * Read by the click listener, where -1 together with a matching expandedPosition makes a click
     * only reset state.
     */
    private int expandMode = 0;

    /**
     * Expanded position used by the click listener; -1 means none.
     */
    private int expandedPosition = -1;

    /**
     * When false, a row click only turns it back on instead of acting.
     */
    private boolean clickEnabled = true;

    private boolean editing = false;

    /**
     * While true, row clicks are ignored; commitNewEntries and the collect and delete handlers
     * clear it.
     */
    private boolean locked = false;

    /**
     * Last clicked position; a second click on the same position is ignored until resetState sets
     * this back to -1.
     */
    private int clickedPosition = -1;

    /**
     * Position whose action panel is expanded, or -1; getView shows the child view only for this
     * row.
     */
    private int selectedPosition = -1;

    /**
     * Collect state of the selected row, used by getView to redraw its collect label when the row
     * is rebound.
     */
    private boolean collected = false;

    /**
     * Registers the click and long-click listeners on the list right away. The placeholder is
     * decoded from the default logo, scaled to a square of the channel image width, then rounded
     * with the channel corner radius.
     */
    public MineFmAdapter(Activity context, ListView listView,
            ImageFetcher kgImageLoader) {
        this.activity = context;
        this.listView = listView;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.entries = new ArrayList<RadioEntry>();
        this.newEntries = new ArrayList<RadioEntry>();
        this.collectHeadEntries = new ArrayList<RadioEntry>();
        this.recentHeadEntries = new ArrayList<RadioEntry>();
        this.collectEntries = new ArrayList<RadioEntry>();
        this.recentEntries = new ArrayList<RadioEntry>();
        this.idList = new ArrayList<Long>(1);
        this.imageLoader = kgImageLoader;
        this.listView.setOnItemClickListener(clickListener);
        this.listView.setOnItemLongClickListener(longClickListener);
        defaultCover = new BitmapDrawable(GraphicsUtil.getRoundedCornerBitmap(GraphicsUtil.scaleBitmap(BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.fm_play_default_logo), context
                        .getResources().getDimensionPixelSize(
                                R.dimen.fm_channel_img_width), context
                        .getResources().getDimensionPixelSize(
                                R.dimen.fm_channel_img_width)), context
                .getResources().getDimensionPixelSize(
                        R.dimen.fm_channel_img_round)));
    }

    public void addEntry(RadioEntry entry) {
        // Null entries are dropped; the entry is only shown after commitNewEntries.
        if (entry != null) {
            newEntries.add(entry);
        }
    }

    /**
     * 按类型更新收藏(2)或历史(1)列表，并取前两项作为头部数据
     */
    public void setEntries(ArrayList<RadioEntry> radios, int type) {
        // Type 2 refills the collect lists and type 1 the recent lists; other types and null do
        // nothing. The full list is kept for playback and the more link, while only the head
        // entries, at most two, are appended to newEntries. For example, five radios give two head
        // rows.
        if (radios != null) {
            if (2 == type) { // 更新收藏列表数据
                collectEntries.clear();
                collectHeadEntries.clear();
                collectEntries.addAll(radios);
                int size = collectEntries.size();
                if (1 == size) {
                    collectHeadEntries.add(collectEntries.get(0));
                } else if (size >= 2) {
                    collectHeadEntries.addAll(collectEntries.subList(0,
                            2));
                } else {
                    // Reached only when size is 0, so subList(0, 0) adds nothing.
                    collectHeadEntries.addAll(collectEntries.subList(0,
                            size));
                }
                newEntries.addAll(collectHeadEntries);
            } else if (1 == type) { // 更新历史列表数据
                recentEntries.clear();
                recentHeadEntries.clear();
                recentEntries.addAll(radios);
                int size = recentEntries.size();
                if (1 == size) {
                    recentHeadEntries.add(recentEntries.get(0));
                } else if (size >= 2) {
                    recentHeadEntries.addAll(recentEntries.subList(0,
                            2));
                } else {
                    recentHeadEntries.addAll(recentEntries.subList(0,
                            size));
                }
                newEntries.addAll(recentHeadEntries);
            }
        }
    }

    public void commitNewEntries() {
        // Replaces the displayed rows with the staged ones and unlocks clicks; entries staged
        // after this wait for the next commit.
        entries.clear();
        entries.addAll(newEntries);
        newEntries.clear();
        locked = false;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so ids shift when a row is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RadioEntry radioEntry = entries.get(position);

        // Types 1 and 2 are section headers, 4 and 5 share the item layout, and 6 and 7 are
        // empty-list hints; any other type yields no view.
        final int type = radioEntry.getViewType();
        switch (type) {
        case 1: // 最近收听头
            convertView = recentHeaderView(position, convertView,
                    parent);
            break;
        case 2: // 我的收藏头
            convertView = collectHeaderView(position, convertView,
                    parent);
            break;
        case 4: // 列表Item
        case 5:
            convertView = itemView(position, convertView, parent);
            break;
        case 6: // 历史列表为空
            convertView = noRecentView(position, convertView, parent);
            break;
        case 7: // 收藏列表为空
            convertView = noCollectView(position, convertView, parent);
            break;
        default:
            convertView = null;
            break;
        }

        return convertView;
    }

    /**
     * 最近收听头
     */
    public View recentHeaderView(int position, View convertView,
            ViewGroup parent) {
        // Inflates a fresh header each time and ignores convertView, so header views are never
        // reused.
        View view = inflater.inflate(
                R.layout.fm_common_recent_headview_layout, null);

        ImageView img = (ImageView) view
                .findViewById(R.id.fm_common_head_icon);
        img.setImageResource(R.drawable.fm_recent_icon);

        TextView text = (TextView) view
                .findViewById(R.id.fm_common_head_title);
        View more = view.findViewById(R.id.fm_common_head_more);
        // The more link appears only when there are more recent radios than the two head rows;
        // INVISIBLE keeps its layout space.
        if (recentEntries.size() <= 2) {
            more.setVisibility(View.INVISIBLE);
        } else {
            more.setVisibility(View.VISIBLE);
        }

        more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the static fragment instance to open the full recent list.
                FMMainFragment.instance.startFragment(RecentFragment.class, null);
            }
        });
        text.setText("最近收听");
        return view;
    }

    public View collectHeaderView(int position, View convertView,
            ViewGroup parent) {
        View view = inflater.inflate(
                R.layout.fm_common_collect_headview_layout, null);

        ImageView img = (ImageView) view
                .findViewById(R.id.fm_common_head_icon);
        img.setImageResource(R.drawable.fm_collect_icon);

        TextView text = (TextView) view
                .findViewById(R.id.fm_common_head_title);

        View more = view.findViewById(R.id.fm_common_head_more);
        // Same rule as the recent header: more than two collected radios show the link.
        if (collectEntries.size() <= 2) {
            more.setVisibility(View.INVISIBLE);
        } else {
            more.setVisibility(View.VISIBLE);
        }

        more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FMMainFragment.instance.startFragment(CollectFragment.class,
                        null);
            }
        });
        text.setText("我的收藏");
        return view;
    }

    /**
     * 收听历史列表为空时 显示提示用户
     */
    public View noRecentView(int position, View convertView,
            ViewGroup parent) {
        // Shares the no-data layout with noCollectView; only the hint string differs.
        View view = inflater.inflate(
                R.layout.fm_mine_fm_adapter_item_no_data, null);
        TextView text = (TextView) view
                .findViewById(R.id.fm_mine_fm_item_no_data);
        text.setText(activity.getResources().getString(
                R.string.fm_mine_recent_fm));
        return view;
    }

    /**
     * 收藏列表为空时 显示提示用户
     */
    public View noCollectView(int position, View convertView,
            ViewGroup parent) {
        View view = inflater.inflate(
                R.layout.fm_mine_fm_adapter_item_no_data, null);
        TextView text = (TextView) view
                .findViewById(R.id.fm_mine_fm_item_no_data);
        text.setText(activity.getResources().getString(
                R.string.fm_mine_collect_fm));
        return view;
    }

    public View itemView(final int position, View convertView,
            ViewGroup parent) {
        final ViewHolder holder;
        final RadioEntry radioEntry = entries.get(position);

        // convertView is reused only if it carries a ViewHolder tag. Header and hint views are
        // inflated without a tag, so they are never rebound as items.
        if (convertView == null || convertView.getTag() == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.fm_mine_fm_adapter_item,
                    null);
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.fm_mine_fm_image_url);
            holder.playMark = (ImageView) convertView
                    .findViewById(R.id.fm_mine_fm_play_mark);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.fm_mine_fm_txt_name);
            holder.moreButton = (ImageView) convertView
                    .findViewById(R.id.fm_mine_more_btn_view);
            holder.childView = convertView
                    .findViewById(R.id.fm_mine_item_child_view);
            holder.collectText = (TextView) convertView
                    .findViewById(R.id.fm_mine_collect);
            holder.deleteText = (TextView) convertView
                    .findViewById(R.id.fm_mine_delete);
            holder.divider = convertView.findViewById(R.id.fm_item_divider);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Clears the click and edit flags on each bind but leaves selectedPosition, so the
        // expanded row survives redraws.
        resetState();
        holder.nameText.setText(radioEntry.getChannelName());

        // Listeners are recreated on every bind so that they capture this position, entry and
        // holder.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listView != null) {
                    toggleExpand(position, listView, holder.collectText,
                            radioEntry);
                }
            }
        });

        // With n collect head rows (n > 0), recent rows start at n + 2; for example, n = 2 makes
        // positions 4 and up show delete. With no collect rows they start at 3. Collect rows 1..n
        // hide delete, and any other case keeps the recycled view's visibility.
        if (collectHeadEntries.size() > 0
                && position > (collectHeadEntries.size() + 2) - 1) {
            holder.deleteText.setVisibility(View.VISIBLE);
        } else if (collectHeadEntries.size() == 0 && position >= 3) {
            holder.deleteText.setVisibility(View.VISIBLE);
        } else if (collectHeadEntries.size() > 0
                && position < collectHeadEntries.size() + 1) {
            holder.deleteText.setVisibility(View.GONE);
        }
        holder.collectText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 取广播数据list 的下标值
                int index = position;
                if (collectHeadEntries.size() > 0
                        && position > (collectHeadEntries.size() + 2) - 1) {
                    index = position - (collectHeadEntries.size() + 2);
                } else if (collectHeadEntries.size() == 0 && position >= 3) {
                    index = position - 3;
                } else if (collectHeadEntries.size() > 0
                        && position < collectHeadEntries.size() + 1) {
                    index = position - 1;
                }

                // The collect state is read from CollectManager at click time and the label
                // switches to the opposite state; collapsing first sets selectedPosition to -1.
                if (CollectManager.getInstance().isCollected(
                        radioEntry.getRadioKey())) {
                    collapseItem(position, listView);
                    holder.collectText.setText("收藏");
                    holder.collectText.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            activity.getResources().getDrawable(
                                    R.drawable.fm_list_item_uncollect_icon),
                            null, null);
                    collected = false;
                    Toast.makeText(activity.getApplicationContext(),
                            R.string.fm_collect_cancel_tip, Toast.LENGTH_SHORT)
                            .show();
                    // 延迟300ms后再保存取消收藏
                    v.postDelayed(new Runnable() {

                        public void run() {
                            CollectManager.getInstance().saveCollect(
                                    radioEntry, false, 0);
                        }
                    }, 300);
                    KpiReporter.getInstance(activity).report(
                            5, 0L, 0L, 0, 2);
                } else {
                    collapseItem(position, listView);
                    holder.collectText.setText("已收藏");
                    holder.collectText.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            activity.getResources().getDrawable(
                                    R.drawable.fm_list_item_collect_icon),
                            null, null);
                    collected = true;
                    Toast.makeText(activity.getApplicationContext(),
                            R.string.fm_collect_success_tip,
                            Toast.LENGTH_SHORT).show();
                    v.postDelayed(new Runnable() {
                        public void run() {
                            CollectManager.getInstance().saveCollect(
                                    radioEntry, true, 0);
                        }
                    }, 300);
                    KpiReporter.getInstance(activity).report(
                            5, 0L, 0L, 0, 1);
                }

                // Clears the edit flags so the next row click is handled normally.
                expandMode = 0;
                editing = false;
                locked = false;

            }
        });

        holder.deleteText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // index stays 0 outside the recent range. Example with two collect head rows:
                // position 5 gives index 5 - 4 = 1.
                int index = 0;
                if (collectHeadEntries.size() > 0
                        && position > (collectHeadEntries.size() + 2) - 1) {
                    index = position - (collectHeadEntries.size() + 2);
                } else if (collectHeadEntries.size() == 0 && position >= 3) {
                    index = position - 3;
                }
                collapseItem(position, listView);

                // Deletes the recent record by radio key from the database first, then removes the
                // row from entries and the same index from both recent lists before redrawing.
                String where = "key = ? and type = ? ";
                String[] selectionArgs = { String.valueOf(radioEntry.getRadioKey()),
                        String.valueOf(RadioDbHelper.TYPE_RECENT) };
                RadioDbHelper.getInstance().delete(where, selectionArgs);
                entries.remove(position);
                recentHeadEntries.remove(index);
                recentEntries.remove(index);
                notifyDataSetChanged();
                // The recent-data broadcast is posted 300 ms later on the view's handler.
                v.postDelayed(new Runnable() {
                    public void run() {
                        activity.sendBroadcast(new Intent("KG_ACTION_RECENT_DATA"));
                    }
                }, 300);
                expandMode = 0;
                editing = false;
                locked = false;

                Toast.makeText(activity.getApplicationContext(), "已从最近收听中移除",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // The selected row redraws its collect label from the cached collected flag rather than
        // querying CollectManager.
        if (selectedPosition == position) {
            if (collected) { // 点击收藏
                holder.collectText.setText("已收藏");
                holder.collectText
                        .setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                activity.getResources()
                                        .getDrawable(
                                                R.drawable.fm_list_item_collect_icon),
                                null, null);
            } else { // 点击取消收藏
                holder.collectText.setText("收藏");
                holder.collectText
                        .setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                activity.getResources()
                                        .getDrawable(
                                                R.drawable.fm_list_item_uncollect_icon),
                                null, null);
            }
            // While isAnimating reports true for this position, the panel visibility and arrow
            // rotation are not touched.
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

        // Loads the channel logo with the channel corner radius, passing defaultCover as the
        // fallback.
        imageLoader.loadImage(radioEntry.getImageUrl(), holder.icon,
                DeviceUtils.getDimensionPx(R.dimen.fm_channel_img_round),
                DeviceUtils.getDimensionPx(R.dimen.fm_channel_img_round),
                0xFFC9C9C9, 1, defaultCover);
        return convertView;
    }

    static class ViewHolder {
        ImageView icon;

        ImageView playMark;

        TextView nameText;

        TextView collectText;

        TextView deleteText;

        ImageView moreButton;

        View childView;

        View divider;
    }

    /**
     * Applies the pressed highlight, then returns the view's own onTouchEvent result so its normal
     * touch handling still runs.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            onTouchHighlight(v, event);
            return v.onTouchEvent(event);
        }

    };

    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

        public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                int position, long id) {
            System.out.println("12321323");
            // Subtracts the list's header views so the target indexes entries; a long press on a
            // list header returns false.
            int target = position
                    - listView.getHeaderViewsCount();
            boolean handled = false;
            TextView collect = (TextView) view
                    .findViewById(R.id.fm_mine_collect);
            if (target >= 0) {
                toggleExpand(target, listView, collect,
                        entries.get(target));
                handled = true;
            }
            return handled;
        }
    };

    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                int position, long id) {
            // Ignores clicks while locked, and repeated clicks on the same position until
            // resetState clears clickedPosition.
            if (locked || clickedPosition == position) {
                return;
            }
            clickedPosition = position;
            // In edit mode, a click on another row only leaves edit mode and redraws.
            if (editing && expandedPosition != position) {
                resetState();
                notifyDataSetChanged();
            } else if (clickEnabled && expandMode == -1
                    && expandedPosition == position) {
                resetState();
            } else if (clickEnabled) {
                // 取广播数据list 的下标值
                if (collectHeadEntries.size() > 0
                        && position > (collectHeadEntries.size() + 2) - 1) {
                    int index = position - (collectHeadEntries.size() + 2);
                    playList(index, 1);
                } else if (collectHeadEntries.size() == 0 && position >= 3) {
                    int index = position - 3;
                    playList(index, 1);
                } else if (collectHeadEntries.size() > 0 && position >= 1
                        && position < collectHeadEntries.size() + 1) {
                    int index = position - 1;
                    playList(index, 2);
                }
                resetState();
            } else {
                clickEnabled = true;
            }
        }
    };

    public void playList(int index, int type) {
        // Type 1 passes the whole recent list and type 2 the whole collect list, not only the head
        // rows, to the playlist manager; an empty list does nothing.
        if (type == 1 && recentEntries.size() > 0) {
            RadioPlaylistManager.getInstance().togglePlay(activity,
                    recentEntries, index);
        } else if (type == 2
                && collectEntries.size() > 0) {
            RadioPlaylistManager.getInstance().togglePlay(activity,
                    collectEntries, index);
        }
    }

    public void resetState() {
        // Clears the click and edit flags but not selectedPosition or collected, which track the
        // expanded panel.
        clickEnabled = true;
        expandedPosition = -1;
        expandMode = 0;
        editing = false;
        clickedPosition = -1;
    }

    /**
     * 解绑资源
     */
    public void clearAll() {
        // Empties every list and drops the placeholder without notifying the list view, so
        // displayed rows change only on the next notify or commit.
        if (entries != null) {
            entries.clear();
        }

        if (newEntries != null) {
            newEntries.clear();
        }

        if (collectHeadEntries != null) {
            collectHeadEntries.clear();
        }

        if (recentHeadEntries != null) {
            recentHeadEntries.clear();
        }

        if (collectEntries != null) {
            collectEntries.clear();
        }

        if (recentEntries != null) {
            recentEntries.clear();
        }

        if (defaultCover != null) {
            defaultCover = null;
        }
    }

    /**
     * 清空收藏列表数据
     */
    public void clearCollectLists() {
        // Leaves entries and newEntries untouched, so rows already shown remain until the next
        // commit.
        if (collectHeadEntries != null) {
            collectHeadEntries.clear();
        }

        if (collectEntries != null) {
            collectEntries.clear();
        }
    }

    /**
     * 清空历史列表数据
     */
    public void clearRecentLists() {
        // Leaves entries and newEntries untouched, as clearCollectLists does.
        if (recentHeadEntries != null) {
            recentHeadEntries.clear();
        }

        if (recentEntries != null) {
            recentEntries.clear();
        }
    }

    private void onTouchHighlight(View v, MotionEvent event) {

        // Pressed color on down, white on up, cancel or outside. During a move, the highlight
        // follows whether the pointer is still inside the view's bounds; for example, x = -3 turns
        // it white.
        int action = event.getAction();
        // ACTION_MASK strips the pointer index bits so multi-touch actions match these cases.
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            v.setBackgroundResource(R.color.fm_list_item_pressed_color);
            break;
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            v.setBackgroundResource(android.R.color.white);
            break;
        case MotionEvent.ACTION_MOVE:
            // 处理高亮
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            int width = v.getWidth();
            int height = v.getHeight();
            if (x < 0 || x > width || y < 0 || y > height) {
                v.setBackgroundResource(android.R.color.white);
            } else {
                v.setBackgroundResource(R.color.fm_list_item_pressed_color);
            }

            break;
        }
    }

    private void toggleExpand(int position, ListView listView,
            TextView collect, RadioEntry radioEntry) {
        // Tapping a new row expands it and collapses the previous selection, if any; tapping the
        // selected row collapses it and clears the selection. Example: with 2 selected, tapping 4
        // gives expand 4 and collapse 2, and tapping 4 again gives expand -1 and collapse 4. The
        // collect label and flag are refreshed from CollectManager before the animation starts.
        if (position >= 0) {
            int expand = -1;
            int collapse = -1;

            if (position != selectedPosition) {
                if (selectedPosition >= 0) {
                    collapse = selectedPosition;
                }
                expand = position;
                selectedPosition = expand;
            } else {
                collapse = position;
                selectedPosition = -1;
            }

            if (radioEntry != null && collect != null) {
                if (CollectManager.getInstance().isCollected(
                        radioEntry.getRadioKey())) {
                    collect.setText("已收藏");
                    collect.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            activity.getResources().getDrawable(
                                    R.drawable.fm_list_item_collect_icon), null,
                            null);
                    collected = true;
                } else {
                    collect.setText("收藏");
                    collect.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            activity.getResources()
                                    .getDrawable(
                                            R.drawable.fm_list_item_uncollect_icon),
                            null, null);
                    collected = false;
                }
            }

            ItemExpandHelper.animateItems(expand, collapse, listView);
        }
    }

    private void collapseItem(int position, ListView listView) {
        // Collapses only, expanding nothing, and clears the selection so getView hides the panel
        // on the next bind.
        if (position >= 0) {
            ItemExpandHelper.animateItems(-1, position, listView);
            selectedPosition = -1;
        }
    }

    public void setSelectedPosition(int position) {
        // Sets the expanded row directly without animating; getView applies it on the next redraw.
        selectedPosition = position;
    }
}
