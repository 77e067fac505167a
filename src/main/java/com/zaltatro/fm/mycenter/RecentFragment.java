/*
 * Shows a list of radio entries read from a local database and lets the user play one, or select
 * several in an edit mode and delete them. A load starts with worker message 1, which runs the
 * query off the UI thread and hands the rows back as UI message 0 to fill the adapter. Play-state
 * callbacks from the playback service arrive on RecentCallback and are turned into UI messages
 * that redraw the rows. Deleting sends the "KG_ACTION_RECENT_DATA" broadcast, which this
 * fragment's own receiver also gets, so the list is cleared and loaded again from the database.
 * The edit head, the edit button, the select-all box and the footer popup are switched together so
 * that they stay in step with the adapter's edit mode.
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
import com.zaltatro.common.module.fm.IFmPlayStateListener;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.volley.toolbox.ImageFetcher;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.common.FmBaseWorkerFragment;
import com.zaltatro.fm.db.dao.RadioDbHelper;
import com.zaltatro.fm.play.helper.RadioPlaylistManager;
import com.zaltatro.fm.views.KGListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Acts as the listener for view clicks, check changes, the adapter's checked-count changes and the
 * footer bar's actions.
 */
public class RecentFragment extends FmBaseWorkerFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, FmListAdapter.OnCountChangedListener,
        EditFooterBar.FooterActionListener {

    /**
     * Added to PlaybackServiceProxy in onActivityCreated and removed again in onDestroy.
     */
    private RecentCallback callback;
    private KGListView listView;
    private EditFooterBar popupMenu;
    private View refreshLayout, noRadioLayout, channelContent, loadingLayout;
    private TextView titleText, checkCountText;
    private ImageButton backButton, editButton, menuButton;
    private View editCancelButton, editHead;
    private CheckBox checkAll;
    private FmListAdapter adapter;
    private ImageFetcher imageLoader;
    private View rootView;
    /**
     * Tracks whether the footer popup is on screen, so showPopup shows it only once and hidePopup
     * dismisses it only when it is showing.
     */
    private boolean popupShowing = false;
    public String title = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Kept in a field because initViews looks up every child view from it, and that happens
        // later, in onActivityCreated.
        rootView = inflater.inflate(R.layout.fm_fragment_edit, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before the adapter is built and before refresh, because both use listView and
        // titleText, which are set here.
        initViews();
        imageLoader = new ImageFetcher(getActivity(), "fm_radio_image");
        adapter = new FmListAdapter(getActivity(), imageLoader, listView, 2);
        adapter.setOnCountChangedListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);
        refresh();
        callback = new RecentCallback();
        PlaybackServiceProxy.addPlayStateListener(callback);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaltatro.fm.locatinchange");

        // The receiver registered here is unregistered in onDestroy.
        registerDataReceiver();
    }

    private void refresh() {
        titleText.setText("最近收听");
        showLoading();
        // The list is emptied before the reload, so that UI message 0 fills it from scratch.
        adapter.clear();
        // message 1 loads the recent radios on the worker thread
        workerHandler.removeMessages(1);
        workerHandler.sendEmptyMessage(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers an onDestroy that runs without onActivityCreated having created
        // the fetcher.
        if (imageLoader != null) {
            imageLoader.clearCache();
            imageLoader.closeCache();
        }
        if (popupMenu!=null) {
            popupMenu.dismiss();
        }
        PlaybackServiceProxy.removePlayStateListener(callback);
        if(recentDataReceiver!=null){
            this.getActivity().unregisterReceiver(recentDataReceiver);
        }
    }

    private void initViews() {
        listView = (KGListView) rootView.findViewById(R.id.fm_all_list);
        channelContent = rootView.findViewById(R.id.fm_channel_fragment_content);
        loadingLayout = rootView.findViewById(R.id.fm_loading_layout);

        refreshLayout = rootView.findViewById(R.id.fm_refresh_layout);
        refreshLayout.setOnClickListener(this);

        noRadioLayout = rootView.findViewById(R.id.fm_no_radio_layout);
        noRadioLayout.setOnClickListener(this);

        backButton = (ImageButton) rootView.findViewById(R.id.fm_common_title_back_image);
        titleText = (TextView) rootView.findViewById(R.id.fm_common_title_txt);
        menuButton = (ImageButton) rootView.findViewById(R.id.fm_common_title_menu);
        backButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        editButton = (ImageButton) rootView.findViewById(R.id.fm_common_title_edit);
        editCancelButton = rootView.findViewById(R.id.fm_common_title_edit_cancel);
        editButton.setOnClickListener(this);
        editCancelButton.setOnClickListener(this);

        editHead = rootView.findViewById(R.id.fm_edit_head);

        checkAll = (CheckBox) rootView.findViewById(R.id.fm_checkall);
        checkAll.setOnCheckedChangeListener(this);
        // This box has both listeners, but onCheckedChanged does nothing, so select-all is applied
        // only from onClick. That means the setChecked calls in onCountChanged do not check or
        // uncheck every row.
        checkAll.setOnClickListener(this);

        checkCountText = (TextView) rootView.findViewById(R.id.fm_checkCount);

        // The footer listener is set through a static method of EditFooterBar, not on popupMenu,
        // and it routes the footer's clicks and dismissals to onFooterClick and onFooterDismiss.
        popupMenu = new EditFooterBar(context);
        EditFooterBar.setFooterListener(this);

    }

    @Override
    protected void handleWorkerMessage(Message msg) {
        // Runs on the worker handler's thread, so the database query does not block the UI.
        switch (msg.what) {
            case 1:
                List<RadioEntry> recentRadios = new ArrayList<RadioEntry>();
                String selection = "type = ?  ";
                String[] selectionArgs = {
                        "2"
                };
                // Newest first: rows added at times 10 and 20 come back in the order 20, then 10.
                String orderBy = String.format("%s desc ", "add_time");
                recentRadios = RadioDbHelper.getInstance().query(selection, selectionArgs, orderBy);
                Message resultMessage = Message.obtain();
                // message 0 hands the loaded radios to the UI thread
                resultMessage.what = 0;
                resultMessage.obj = recentRadios;
                waitForFragmentFirstStart();
                sendUiMessage(resultMessage);
                break;
        }
    }

    @Override
    protected void handleUiMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // The cast depends on the query returning an ArrayList; any other List type would
                // throw a ClassCastException here.
                ArrayList<RadioEntry> recents = (ArrayList<RadioEntry>) msg.obj;
                if (recents.size() > 0) {
                    adapter.addChannels(recents);
                    adapter.notifyDataSetChanged();
                    showContent();
                    // While the edit head is showing, the edit button stays hidden, so the two
                    // never appear together.
                    if (editHead.getVisibility() == View.VISIBLE) {
                        editButton.setVisibility(View.GONE);
                    } else {
                        editButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // An empty result still switches to the content area, but with no edit button,
                    // since there is nothing to edit.
                    editButton.setVisibility(View.GONE);
                    showContent();
                }
                break;
            // play state notifications from RecentCallback
            case 13140:
            case 13141:
            case 13144:
            case 13145:
                // The rows are bound again so that they reflect the new playback state.
                refreshAdapter();
                break;
        }
    }

    private void showLoading() {
        // Exactly one of the four panels is left visible; showContent below does the same for the
        // content panel.
        loadingLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
        channelContent.setVisibility(View.GONE);
        noRadioLayout.setVisibility(View.GONE);
    }

    private void showContent() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        channelContent.setVisibility(View.VISIBLE);
        noRadioLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The refresh and no-radio panels both restart the worker load. The null check guards the
        // case where the worker handler does not exist.
        if (id == R.id.fm_refresh_layout) {
            showLoading();
            if (workerHandler != null) {
                workerHandler.removeMessages(1);
                workerHandler.sendEmptyMessage(1);
            }
        } else if (id == R.id.fm_no_radio_layout) {
            showLoading();
            if (workerHandler != null) {
                workerHandler.removeMessages(1);
                workerHandler.sendEmptyMessage(1);
            }
        } else if (id == R.id.fm_common_title_back_image) {
            finish(true);
        } else if (id == R.id.fm_common_title_edit) {
            // Entering edit mode collapses any expanded row (-1 means none) and shows the delete
            // footer.
            adapter.setEditMode(true);
            editButton.setVisibility(View.GONE);
            editHead.setVisibility(View.VISIBLE);
            adapter.setExpandedPosition(-1);
            adapter.notifyDataSetChanged();
            showPopup();
        } else if (id == R.id.fm_common_title_edit_cancel) {
            // Cancelling clears every selection and puts the count label back to its zero form.
            adapter.setEditMode(false);
            editButton.setVisibility(View.VISIBLE);
            editHead.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            checkAll.setChecked(false);
            adapter.setAllChecked(false);
            checkCountText.setText("已选0个");
            hidePopup();
        } else if (id == R.id.fm_common_title_menu) {
            showMenu(true);
        } else if (id == R.id.fm_checkall) {
            // The box's new state is pushed to every row, and the label is rebuilt from the
            // adapter's count.
            adapter.setAllChecked(checkAll.isChecked());
            adapter.notifyDataSetChanged();
            checkCountText.setText("已选" + adapter.getCheckedCount() + "个");
        }

    }

    /**
     * 点击时的处理函数
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!adapter.isEditMode()) {
                // List positions include header views. With one header, a click on position 3
                // plays adapter index 2.
                int index = position - listView.getHeaderViewsCount();
                playItem(index, adapter);
            } else {
                // In edit mode a tap toggles the row's checkbox instead of starting playback.
                CheckBox box = (CheckBox) view.findViewById(R.id.fm_item_select);
                box.toggle();
            }
        }
    };

    private void playItem(int position, FmListAdapter adapter) {
        RadioEntry item = (RadioEntry) adapter.getItem(position);
        // The whole entry list and the index are passed, so togglePlay works on the list rather
        // than on a single entry.
        RadioPlaylistManager.getInstance().togglePlay(getActivity(), adapter.getRadioEntryList(), position);
    }

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Image loading is paused during a fling and resumed on touch scrolling or when the
            // list comes to rest, so it does not compete with fast scrolling.
            switch (scrollState) {
                case SCROLL_STATE_TOUCH_SCROLL:
                    imageLoader.resumeWork();
                    break;
                case SCROLL_STATE_IDLE:
                    imageLoader.resumeWork();
                    break;
                case SCROLL_STATE_FLING:
                    imageLoader.pauseWork();
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }
    };

    /**
     * Binder stub callbacks arrive on binder threads, not the UI thread. Each one here only posts
     * a UI message, so the adapter is touched only on the UI thread. The buffering callbacks post
     * nothing.
     */
    private class RecentCallback extends IFmPlayStateListener.Stub {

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
        public void onError(int reason) throws RemoteException {
            sendEmptyUiMessage(13145);
        }

        @Override
        public void onPause() throws RemoteException {
            sendEmptyUiMessage(13141);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            updateItemBackground(v, event);
            // Returning the view's own onTouchEvent result keeps normal press and click handling
            // working after the background has been changed.
            return v.onTouchEvent(event);
        }

    };

    private void updateItemBackground(View v, MotionEvent event) {
        int action = event.getAction();

        // ACTION_MASK strips the pointer-index bits, so multi-touch events match the plain action
        // constants.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundResource(R.color.fm_list_item_pressed_color);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                v.setBackgroundResource(android.R.color.white);
                break;
            case MotionEvent.ACTION_MOVE:
                // Event coordinates are relative to the view, so the bounds are 0 to width and 0
                // to height. With a width of 300, a move to x = 320 counts as outside and turns
                // the background white.
                int x = (int) event.getX();
                int y = (int) event.getY();
                int left = 0;
                int top = 0;

                int right = left + v.getWidth();
                int bottom = top + v.getHeight();
                if (x < left || x > right || y < top || y > bottom) {
                    v.setBackgroundResource(android.R.color.white);
                } else {
                    v.setBackgroundResource(R.color.fm_list_item_pressed_color);
                }
                break;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void onCountChanged(int checkCount) {
        checkCountText.setText("已选" + checkCount + "个");
        // The box is checked only when every row is checked. With 5 rows and 5 checked it is
        // checked; with 4 checked it is unchecked.
        if (checkCount != adapter.getCount()) {
            checkAll.setChecked(false);
        } else {
            checkAll.setChecked(true);
        }
    }

    public void showPopup() {
        if (!popupShowing) {
            popupMenu.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        }
        popupShowing = true;
    }

    public void hidePopup() {
        if (popupShowing) {
            popupMenu.dismiss();
        }
        popupShowing = false;
    }


    @Override
    public void onFooterClick(View v) {
        if (adapter.getCheckedCount() > 0) {
            // Each checked position is deleted from the database by radio key and type. The
            // entries are collected first and removed from the list afterwards, so the positions
            // in the set still index the unchanged list while the loop runs.
            Set<Integer> keys = adapter.getCheckedPositions();
            Iterator<Integer> iterator = keys.iterator();
            ArrayList<RadioEntry> entries = adapter.getRadioEntries();
            ArrayList<RadioEntry> selected = new ArrayList<>();
            String selection = "key = ? and type = ? ";
            while (iterator.hasNext()) {
                int position = iterator.next();
                RadioEntry radioEntry = entries.get(position);
                String[] selectionArgs = {
                        String.valueOf(radioEntry.getRadioKey()), String.valueOf(RadioDbHelper.TYPE_RECENT)
                };
                RadioDbHelper.getInstance().delete(selection, selectionArgs);
                selected.add(radioEntry);
            }
            // Removing by object after the loop avoids the index shift that removing by position
            // inside the loop would cause.
            for (int i = 0; i < selected.size(); i++) {
                entries.remove(selected.get(i));
            }
            adapter.setAllChecked(false);
            adapter.notifyDataSetChanged();
            checkCountText.setText("已选0个");
            Toast.makeText(getActivity().getApplicationContext(), R.string.fm_has_delete_chosed_radio_tip, Toast.LENGTH_SHORT).show();
            // This broadcast also reaches this fragment's own recentDataReceiver, which clears the
            // adapter and reloads from the database.
            getActivity().sendBroadcast(new Intent("KG_ACTION_RECENT_DATA"));
            // When nothing is left, edit mode is taken down and the fragment finishes after a 300
            // ms delay.
            if (entries.size() <= 0) {
                adapter.setEditMode(false);
                editButton.setVisibility(View.GONE);
                editHead.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                checkAll.setChecked(false);
                hidePopup();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish(true);
                    }
                }, 300);

            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.fm_no_radio_has_select_tip, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFooterDismiss() {
        // Dismissing the footer reuses the cancel button's click path, so the exit from edit mode
        // is handled in one place.
        editCancelButton.performClick();
        // The cancel path makes the edit button visible, so it is hidden again when there are no
        // rows.
        if (adapter.getCount() < 1) {
            editButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScreenStateChanged(int state) {
        super.onScreenStateChanged(state);
        if (state == 1) {
            hidePopup();
        }
    }

    private void registerDataReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("KG_ACTION_RECENT_DATA");
        getActivity().registerReceiver(recentDataReceiver,filter);
    }

    private BroadcastReceiver recentDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("KG_ACTION_RECENT_DATA".equals(action)) {
                if(adapter!=null) {
                    // Before the reload, the rows are cleared and the expanded position is reset,
                    // so stale rows or an old expansion do not stay visible while the query runs.
                    adapter.clear();
                    adapter.setExpandedPosition(-1);
                    workerHandler.removeMessages(1);
                    workerHandler.sendEmptyMessage(1);
                }
                return;
            }
        }
    };
}
