/*
 * Shows the user's collected radios, read from the database rows of type "1" newest first, and
 * lets the user uncollect several at once in an edit mode. Every load follows one path: initData,
 * a click on the refresh or empty layout, or a collect broadcast sends worker message 1;
 * handleWorkerMessage queries the database; the result comes back as UI message 0; handleUiMessage
 * then fills the adapter and picks the list or the empty layout. Playback callbacks from the
 * service post UI messages that only redraw the adapter. The edit button turns on edit mode and
 * shows a footer bar. Its click uncollects the checked entries with source tag 4, and the receiver
 * ignores broadcasts carrying that tag. The play-state listener and the receiver are added in
 * onActivityCreated and removed in onDestroy.
 */
package com.zaltatro.fm.mycenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.android.R;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.IFmPlayStateListener;
import com.zaltatro.common.volley.toolbox.ImageFetcher;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.common.FmBaseWorkerFragment;
import com.zaltatro.fm.db.dao.RadioDbHelper;
import com.zaltatro.fm.play.helper.RadioPlaylistManager;
import com.zaltatro.fm.statistics.KpiReporter;
import com.zaltatro.fm.views.KGListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The fragment is its own listener for view clicks, check changes, the adapter's checked-count
 * changes and the footer bar's actions, so the handlers below share its fields directly.
 */
public class CollectFragment extends FmBaseWorkerFragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        FmListAdapter.OnCountChangedListener,
        EditFooterBar.FooterActionListener {

    /**
     * List positions include any header views, so the click handler subtracts getHeaderViewsCount
     * before using a position as an adapter index.
     */
    private KGListView listView;

    /**
     * showLoading, showList and showEmpty each leave exactly one of loadingLayout, refreshLayout,
     * channelContent and noRadioLayout visible.
     */
    private View channelContent, loadingLayout, refreshLayout, noRadioLayout,
            rootView;

    /**
     * Paused while the list flings and closed in onDestroy; MyFragment opens its fetcher under the
     * same cache name.
     */
    private ImageFetcher imageLoader;

    private FmListAdapter adapter;
    private CollectRemoteCallback callback;

    private ImageButton titleBack, titleEdit, titleMenu;
    private TextView titleText;
    private View titleEditCancel;
    /**
     * Shown only in edit mode; popupShown records whether it is on screen so it is not shown twice
     * or dismissed twice.
     */
    private EditFooterBar editMenuPopup;

    private View editHead;

    private CheckBox checkAll;
    private TextView checkCount;

    /**
     * Outside edit mode a tap plays the row; in edit mode it only toggles that row's checkbox.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> list, View view, int position,
                long id) {

            CheckBox ivCheck;

            if (!adapter.isEditMode()) {

                // With one header view, a tap on list position 3 gives adapter index 2.
                int index = position - listView.getHeaderViewsCount();

                playRadio(index, adapter);

            } else {

                ivCheck = (CheckBox) view.findViewById(R.id.fm_item_select);

                ivCheck.toggle();

            }

        }
    };
    /**
     * Image loading is paused only during a fling, so rows that fly past fetch nothing; it resumes
     * as soon as the list is idle or dragged by a finger.
     */
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view,
                int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    imageLoader.resumeWork();
                    break;
                case SCROLL_STATE_TOUCH_SCROLL:

                    imageLoader.resumeWork();
                    break;

                case SCROLL_STATE_FLING:
                    imageLoader.pauseWork();
                    break;

                default:
                    break;
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }
    };
    /**
     * Highlights the touched view and then passes the event to the view's own onTouchEvent, so
     * normal click handling still runs and its result is returned.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            updateItemHighlight(v, event);
            return v.onTouchEvent(event);
        }
    };

    /**
     * Set by showEditPopup and cleared by hideEditPopup; both methods check it before touching the
     * popup.
     */
    private boolean popupShown = false;
    public String pageTitle = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fm_fragment_edit, container,
                false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run first: the adapter below needs listView, and initData uses titleText and the
        // state layouts.
        bindViews();

        imageLoader = new ImageFetcher(getActivity(), "fm_radio_image");
        adapter = new FmListAdapter(getActivity(), imageLoader, listView, 1);
        adapter.setOnCountChangedListener(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);
        // Needs adapter and workerHandler to exist already, because it clears the adapter and
        // queues the load.
        initData();
        callback = new CollectRemoteCallback();
        // The same callback instance is removed in onDestroy; keeping the reference is what makes
        // that possible.
        PlaybackServiceProxy.addPlayStateListener(callback);
        IntentFilter infilter = new IntentFilter();
        infilter.addAction("com.zaltatro.fm.locatinchange");

        registerCollectReceiver();

    }

    private void initData() {
        titleText.setText("我的收藏");

        showLoading();
        // Emptying the adapter first means the rows that arrive with message 0 replace the old
        // ones instead of joining them.
        adapter.clear();
        // 1: load the collected radios in the background
        workerHandler.removeMessages(1);
        // removeMessages first collapses any load still queued, so several quick requests run only
        // one query.
        workerHandler.sendEmptyMessage(1);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null checks cover onDestroy running before onActivityCreated created these objects.
        if (imageLoader != null) {
            imageLoader.clearCache();
            imageLoader.closeCache();
        }

        if (editMenuPopup != null)
            editMenuPopup.dismiss();

        PlaybackServiceProxy.removePlayStateListener(callback);

        if (collectReceiver != null) {
            getActivity().unregisterReceiver(collectReceiver);
        }

    }

    private void bindViews() {
        listView = (KGListView) rootView.findViewById(R.id.fm_all_list);
        channelContent = rootView
                .findViewById(R.id.fm_channel_fragment_content);
        loadingLayout = rootView.findViewById(R.id.fm_loading_layout);
        refreshLayout = rootView.findViewById(R.id.fm_refresh_layout);
        // The refresh layout and the empty layout both reload the data when tapped; see onClick.
        refreshLayout.setOnClickListener(this);
        noRadioLayout = rootView.findViewById(R.id.fm_no_radio_layout);
        noRadioLayout.setOnClickListener(this);


        titleBack = (ImageButton) rootView
                .findViewById(R.id.fm_common_title_back_image);
        titleText = (TextView) rootView.findViewById(R.id.fm_common_title_txt);
        titleMenu = (ImageButton) rootView
                .findViewById(R.id.fm_common_title_menu);
        titleBack.setOnClickListener(this);
        titleMenu.setOnClickListener(this);

        titleEdit = (ImageButton) rootView
                .findViewById(R.id.fm_common_title_edit);
        titleEditCancel = rootView
                .findViewById(R.id.fm_common_title_edit_cancel);
        titleEdit.setOnClickListener(this);
        titleEditCancel.setOnClickListener(this);

        editHead = rootView.findViewById(R.id.fm_edit_head);
        checkAll = (CheckBox) rootView.findViewById(R.id.fm_checkall);
        checkAll.setOnCheckedChangeListener(this);
        checkAll.setOnClickListener(this);
        checkCount = (TextView) rootView.findViewById(R.id.fm_checkCount);

        editMenuPopup = new EditFooterBar(context);
        // setFooterListener is called on the class, not on editMenuPopup, so the listener is set
        // for EditFooterBar as a whole.
        EditFooterBar.setFooterListener(this);

    }

    @Override
    protected void handleWorkerMessage(Message msg) {
        switch (msg.what) {
            case 1:
                ArrayList<RadioEntry> listentry = new ArrayList<RadioEntry>();
                String selection = "type = ?  ";
                String[] selectionArgs = {
                    "1"
                };
                // Produces "add_time desc ", so the most recently collected radio comes first.
                String orderBy = String.format("%s desc ",
                        "add_time");
                List<RadioEntry> list_collect_radio = RadioDbHelper.getInstance()
                        .query(selection, selectionArgs, orderBy);

                Message resultMessage = Message.obtain();
                // 0: collected radios loaded
                resultMessage.what = 0;
                resultMessage.obj = list_collect_radio;
                // The result is posted only after waitForFragmentFirstStart returns.
                waitForFragmentFirstStart();
                sendUiMessage(resultMessage);

                break;
            default:
                break;
        }
    }

    @Override
    protected void handleUiMessage(Message msg) {

        switch (msg.what) {
            case 0:

                ArrayList<RadioEntry> collects = (ArrayList<RadioEntry>) msg.obj;

                // An empty result hides the edit button, since there is nothing to select, and
                // shows the no-radio layout.
                if (collects.size() > 0) {

                    titleEdit.setVisibility(View.VISIBLE);
                    adapter.addChannels(collects);
                    adapter.notifyDataSetChanged();
                    showList();
                } else {
                    titleEdit.setVisibility(View.GONE);
                    showEmpty();

                }

                break;
            // playback state changes reported by the remote callback
            case 13140:
            // All four codes only redraw; the data is not reloaded from the database.
            case 13141:
            case 13144:
            case 13145:
                refreshAdapter();
                break;
            default:
                break;
        }
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
        channelContent.setVisibility(View.GONE);
        noRadioLayout.setVisibility(View.GONE);
    }

    private void showList() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        channelContent.setVisibility(View.VISIBLE);
        noRadioLayout.setVisibility(View.GONE);
    }

    private void showEmpty() {

        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        channelContent.setVisibility(View.GONE);
        noRadioLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fm_refresh_layout) {
            // refresh data
            showLoading();
            // workerHandler is checked here but not in initData or the receiver.
            if (workerHandler != null) {
                workerHandler.removeMessages(1);
                workerHandler.sendEmptyMessage(1);
            }
        } else if (id == R.id.fm_no_radio_layout) {
            // refresh data
            showLoading();
            if (workerHandler != null) {
                workerHandler.removeMessages(1);
                workerHandler.sendEmptyMessage(1);
            }
        } else if (id == R.id.fm_common_title_back_image) {
            finish(true);

        } else if (id == R.id.fm_common_title_edit) {

            // Entering edit mode collapses any expanded row (position -1) before the list is
            // redrawn with checkboxes.
            adapter.setEditMode(true);

            titleEdit.setVisibility(View.GONE);
            editHead.setVisibility(View.VISIBLE);
            adapter.setExpandedPosition(-1);
            adapter.notifyDataSetChanged();

            showEditPopup();

        } else if (id == R.id.fm_common_title_edit_cancel) {
            adapter.setEditMode(false);
            titleEdit.setVisibility(View.VISIBLE);
            editHead.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            // Unchecking the box fires no onClick, so the adapter's checks are cleared here.
            checkAll.setChecked(false);
            adapter.setAllChecked(false);
            // Keeps the label in step with the cleared checks, since setAllChecked(false) alone
            // does not update it.
            checkCount.setText("已选0个");

            hideEditPopup();

        } else if (id == R.id.fm_common_title_menu) {

            showMenu(true);

        } else if (id == R.id.fm_checkall) {

            // isChecked already holds the new state when onClick runs. onCountChanged sets the box
            // with setChecked, which reaches only the empty onCheckedChanged, so it never
            // re-applies to all rows.
            adapter.setAllChecked(checkAll.isChecked());
            adapter.notifyDataSetChanged();
            checkCount.setText("已选" + adapter.getCheckedCount() + "个");

        }
    }

    /**
     * Hands the whole list and the tapped index to togglePlay, so playback works from the collect
     * list as a playlist.
     */
    private void playRadio(int index, FmListAdapter adapter) {
        RadioEntry entry = (RadioEntry) adapter.getItem(index);
        RadioPlaylistManager.getInstance().togglePlay(getActivity(), adapter.getRadioEntryList(), index);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only redraws the rows; nothing is reloaded.
     */
    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Paints the pressed colour on ACTION_DOWN and on moves that stay inside the view, and white
     * once the finger leaves, lifts or the gesture is cancelled.
     */
    private void updateItemHighlight(View v, MotionEvent event) {
        final int action = event.getAction();
        // Masking drops the pointer-index bits so multi-touch variants match the plain action
        // constants.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundResource(R.color.fm_list_item_pressed_color);
                break;

            case MotionEvent.ACTION_MOVE:
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                final int left = 0;
                final int top = 0;
                final int right = v.getWidth();
                final int bottom = v.getHeight();
                // Event coordinates are relative to the view, so the bounds are 0..width and
                // 0..height; with width 480, x = 500 counts as outside and the row turns white.
                if (left + x < 0 || left + x > right || top + y < 0
                        || top + y > bottom) {
                    // Moved outside of this view.
                    v.setBackgroundResource(android.R.color.white);
                } else {
                    // Moving inside this view.
                    v.setBackgroundResource(R.color.fm_list_item_pressed_color);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:

                v.setBackgroundResource(android.R.color.white);
                break;

            default:
                break;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    /**
     * Keeps the select-all box in step with the adapter: 3 of 3 checked sets it, 2 of 3 clears it,
     * e.g. label "已选2个".
     */
    @Override
    public void onCountChanged(int count) {
        checkCount.setText("已选" + count + "个");
        if (count != adapter.getCount())
            checkAll.setChecked(false);
        else
            checkAll.setChecked(true);
    }

    /**
     * The service calls these methods through a binder, so they only post codes to the UI handler;
     * buffering events are ignored.
     */
    private class CollectRemoteCallback extends
            IFmPlayStateListener.Stub {

        @Override
        public void onBufferingStart() throws RemoteException {
        }

        @Override
        public void onBufferingEnd() throws RemoteException {
        }

        @Override
        public void onPlay() throws RemoteException {
            sendEmptyUiMessage(13140);
        }

        @Override
        public void onCompletion() throws RemoteException {
            sendEmptyUiMessage(13144);
        }

        @Override
        public void onError(int error) throws RemoteException {
            sendEmptyUiMessage(13145);
        }

        @Override
        public void onPause() throws RemoteException {
            sendEmptyUiMessage(13141);
        }

    }

    public void showEditPopup() {

        if (!popupShown) {
            // Anchored to the window's decor view, stretched across the bottom edge.
            editMenuPopup.showAtLocation(getActivity().getWindow()
                    .getDecorView(), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        }
        popupShown = true;
    }

    public void hideEditPopup() {

        if (popupShown) {
            editMenuPopup.dismiss();
        }
        popupShown = false;
    }

    /**
     * Uncollects every checked entry. With 3 entries and positions {0, 2} checked, both are passed
     * to saveCollect with false and tag 4, then removed, leaving 1 row.
     */
    @Override
    public void onFooterClick(View v) {

        if (adapter.getCheckedCount() > 0) {
            Set<Integer> keys = adapter.getCheckedPositions();
            Iterator<Integer> iterator = keys.iterator();
            ArrayList<RadioEntry> entries = adapter.getRadioEntries();
            ArrayList<RadioEntry> selected = new ArrayList<RadioEntry>();
            while (iterator.hasNext()) {
                // Positions index into entries, so every entry is looked up before any removal
                // shifts the indexes.
                RadioEntry radioEntry = entries.get(iterator.next());
                // 4: the change comes from this page
                CollectManager.getInstance().saveCollect(radioEntry, false, 4);
                selected.add(radioEntry);
            }
            for (int i = 0; i < selected.size(); i++) {
                // Removal is by object after the loop, so the positions read above stay valid
                // while iterating.
                entries.remove(selected.get(i));
            }
            adapter.setAllChecked(false);

            adapter.notifyDataSetChanged();
            checkCount.setText("已选0个");
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.fm_has_cancel_collect_radio_tip,
                    Toast.LENGTH_SHORT).show();

            KpiReporter.getInstance(getActivity()).report(5, 0L, 0L, 0, 2);

            // After the last entry is removed, edit mode is closed and the page finishes after a
            // short delay.
            if (entries.size() <= 0) {
                adapter.setEditMode(false);
                titleEdit.setVisibility(View.GONE);
                editHead.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                checkAll.setChecked(false);

                hideEditPopup();
                //延迟300退出
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish(true);
                    }
                }, 300);

            }

        } else {
            // Nothing checked: only a toast, nothing changes.
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.fm_no_radio_has_select_tip, Toast.LENGTH_SHORT)
                    .show();
        }
    }


    @Override
    public void onFooterDismiss() {
        // Reuses the cancel button's click path, so leaving edit mode on dismissal does the same
        // steps as tapping cancel.
        titleEditCancel.performClick();
        if (adapter.getCount() < 1) {
            titleEdit.setVisibility(View.GONE);
        }
    }


    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Screen state 1 hides the footer bar; the edit mode itself stays on.
        if (screenState == 1) {
            hideEditPopup();
        }
    }

    /**
     * Reloads the list when collect data changes elsewhere; changes tagged 4 by this page are
     * skipped.
     */
    private BroadcastReceiver collectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("KG_ACTION_COLLECT_DATA".equals(action)) {

                if (adapter != null) {

                    // changes made on this page are already applied
                    if (intent.getIntExtra("KG_COLLECT_FROM_WHERE_PAGE", 0) == 4) {
                        return;
                    }

                    // Clears rows and the expanded position before queueing the same load as
                    // initData.
                    adapter.clear();
                    adapter.setExpandedPosition(-1);
                    workerHandler.removeMessages(1);
                    workerHandler.sendEmptyMessage(1);

                }
            }
        }
    };

    private void registerCollectReceiver() {
        final IntentFilter infilter = new IntentFilter();
        infilter.addAction("KG_ACTION_COLLECT_DATA");
        // Registered on the activity, so onDestroy has to unregister it through getActivity().
        getActivity().registerReceiver(collectReceiver, infilter);
    }

}
