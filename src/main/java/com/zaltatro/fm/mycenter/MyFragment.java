/*
 * Shows one list with two sections, collected radios and recently played radios. Each section gets
 * a header entry, then its rows or an empty placeholder entry. MSG_LOAD_MINE_DATA runs on the
 * worker handler and queries both database types newest first. It tags each row with a view type
 * and posts both lists, in a map, as MSG_MINE_DATA_LOADED. The UI handler adds them to
 * MineFmAdapter, collect section first, and commits. Recent or collect broadcasts re-run the
 * query; the mine broadcast, onResume and the playback callbacks only redraw the list.
 */
package com.zaltatro.fm.mycenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.IFmPlayStateListener;
import com.zaltatro.common.volley.toolbox.ImageFetcher;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.db.dao.RadioDbHelper;
import com.zaltatro.fm.common.FmBaseWorkerFragment;
import com.zaltatro.fm.main.FMMainFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 我的（收听历史或收藏）
 * 
 */

public class MyFragment extends FmBaseWorkerFragment {

    /**
     * Worker message that queries both sections; its result comes back as MSG_MINE_DATA_LOADED.
     */
    private final int MSG_LOAD_MINE_DATA = 2;
    private final int MSG_MINE_DATA_LOADED = 3;

    private FragmentActivity activity;

    private ListView listView;
    private ImageFetcher imageLoader;

    private MineFmAdapter mineAdapter;
    private MyRemoteCallback callback;

    private ArrayList<RadioEntry> radioList = new ArrayList<RadioEntry>();
    /**
     * Marker rows with no radio data; only their view types (1, 2, 6, 7) are set, in setupList.
     */
    private RadioEntry recentHeader, collectHeader, recentEmpty, collectEmpty;

    /**
     * Recent and collect changes re-run the database load; a mine-data broadcast only redraws the
     * current rows.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("KG_ACTION_RECENT_DATA".equals(action)) {
                // removeMessages first, so a burst of broadcasts queues a single reload.
                workerHandler.removeMessages(MSG_LOAD_MINE_DATA);
                workerHandler.sendEmptyMessage(MSG_LOAD_MINE_DATA);
            }

            if ("KG_ACTION_COLLECT_DATA".equals(action)) {
                workerHandler.removeMessages(MSG_LOAD_MINE_DATA);
                workerHandler.sendEmptyMessage(MSG_LOAD_MINE_DATA);
            }
            if ("KG_ACTION_MINE_DATA".equals(action)) {
                refreshList();
            }

        }
    };

    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public MyFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_fragment_my, container,
                false);
        activity = getActivity();

        listView = (ListView) view.findViewById(R.id.fm_mine_all_list);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        prepareLayout();
        setupList();

        // A recreated view runs this again: the earlier callback goes before the new one comes.
        if (callback != null) {
            PlaybackServiceProxy.removePlayStateListener(callback);
        }
        callback = new MyRemoteCallback();
        PlaybackServiceProxy.addPlayStateListener(callback);
        registerReceivers();
    }

    private void prepareLayout() {
    }

    private void registerReceivers() {
        final IntentFilter infilter = new IntentFilter();
        infilter.addAction("KG_ACTION_RECENT_DATA");
        infilter.addAction("KG_ACTION_COLLECT_DATA");
        infilter.addAction("KG_ACTION_MINE_DATA");

        getActivity().registerReceiver(receiver, infilter);

    }

    /**
     * Closes any earlier fetcher so a re-run of onActivityCreated leaves only one open.
     */
    private void setupList() {
        if (imageLoader != null) {
            imageLoader.clearCache();
            imageLoader.closeCache();
        }
        imageLoader = new ImageFetcher(getActivity(), "fm_radio_image");
        mineAdapter = new MineFmAdapter(getActivity(), listView, imageLoader);
        listView.setOnScrollListener(scrollListener);

        listView.setAdapter(mineAdapter);

        recentHeader = new RadioEntry();
        recentHeader.setViewType(1);

        collectHeader = new RadioEntry();
        collectHeader.setViewType(2);

        recentEmpty = new RadioEntry();
        recentEmpty.setViewType(6);

        collectEmpty = new RadioEntry();
        collectEmpty.setViewType(7);

        // Initial load of both sections.
        workerHandler.sendEmptyMessage(MSG_LOAD_MINE_DATA);

    }

    @Override
    protected void handleWorkerMessage(Message msg) {

        switch (msg.what) {
            case MSG_LOAD_MINE_DATA:

                Map<String, List<RadioEntry>> mineData = new HashMap<String, List<RadioEntry>>();
                List<RadioEntry> list_recent_radio;
                List<RadioEntry> list_collect_radio;

                ArrayList<RadioEntry> listentry = new ArrayList<RadioEntry>();
                String selection = "type = ?  ";
                String[] selectionArgs = {
                    String.valueOf(RadioDbHelper.TYPE_RECENT)
                };
                String orderBy = String.format("%s desc ",
                        "add_time");
                // Recent rows of type RadioDbHelper.TYPE_RECENT, newest add_time first.
                list_recent_radio = RadioDbHelper.getInstance()
                        .query(selection, selectionArgs, orderBy);

                for (int i = 0; i < list_recent_radio.size(); i++) {
                    // View type 4 marks recent rows; collected rows get 5 below.
                    list_recent_radio.get(i).setViewType(4);
                }
                // The map keys "mine_recent" and "mine_collect" must match the lookups in
                // handleUiMessage.
                mineData.put("mine_recent", list_recent_radio);

                listentry = new ArrayList<RadioEntry>();
                selection = "type = ?  ";
                selectionArgs = new String[]{
                    String.valueOf(RadioDbHelper.TYPE_COLLECT)
                };
                orderBy = String.format("%s desc ",
                        "add_time");
                list_collect_radio = RadioDbHelper.getInstance()
                        .query(selection, selectionArgs, orderBy);

                Message mineMessage = new Message();

                for (int i = 0; i < list_collect_radio.size(); i++) {
                    list_collect_radio.get(i).setViewType(5);
                }
                mineData.put("mine_collect", list_collect_radio);

                mineMessage.what = MSG_MINE_DATA_LOADED;
                mineMessage.obj = mineData;

                // Waits on the main fragment's static instance, not on this fragment, before
                // posting the result.
                FMMainFragment.instance.waitForFragmentFirstStart();
                sendUiMessage(mineMessage);
                break;

            default:
                break;
        }

    }

    @Override
    protected void handleUiMessage(Message msg) {

        switch (msg.what) {

            case MSG_MINE_DATA_LOADED:
                if (msg != null && msg.obj instanceof Map<?, ?>) {
                    HashMap<String, List<RadioEntry>> mineData = (HashMap<String, List<RadioEntry>>) msg.obj;
                    List<RadioEntry> list_recent_radio = mineData.get("mine_recent");
                    List<RadioEntry> list_collect_radio = mineData
                            .get("mine_collect");

                    // add collect head item
                    mineAdapter.addEntry(collectHeader);

                    // add collect content items
                    if (list_collect_radio.size() == 0) {
                        // An empty section clears the adapter's stored list for it and shows the
                        // placeholder instead of stale rows.
                        mineAdapter.clearCollectLists();
                        mineAdapter.addEntry(collectEmpty);
                    } else {
                        // The second argument matches the section header's view type: 2 for
                        // collect here, 1 for recent below.
                        mineAdapter.setEntries((ArrayList<RadioEntry>) list_collect_radio, 2);

                    }
                    // add recent head item
                    mineAdapter.addEntry(recentHeader);

                    // add recent content items
                    if (list_recent_radio.size() == 0) {
                        mineAdapter.clearRecentLists();
                        mineAdapter.addEntry(recentEmpty);
                    } else {
                        mineAdapter.setEntries((ArrayList<RadioEntry>) list_recent_radio, 1);

                    }
                }

                // These run even when obj is not a Map, so the adapter is still committed and the
                // selection reset.
                mineAdapter.setSelectedPosition(-1);
                mineAdapter.commitNewEntries();
                break;
            // playback state changes reported by the remote callback
            case 13140:
            case 13141:
            case 13144:
            case 13145:

                refreshList();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every return to the page without querying the database.
        refreshList();
    }

    /**
     * Binder callbacks post codes to the UI handler, which only redraws; buffering events are
     * ignored.
     */
    private class MyRemoteCallback extends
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the listener and receiver registrations made in onActivityCreated.
        PlaybackServiceProxy.removePlayStateListener(callback);

        if (mineAdapter != null) {
            mineAdapter.clearAll();
        }

        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }

        if (imageLoader != null) {
            imageLoader.clearCache();
            imageLoader.closeCache();
        }
    }

    public void refreshList() {
        // Resets the adapter's view state and redraws; it does not query the database.
        if (mineAdapter != null) {
            mineAdapter.resetState();
            mineAdapter.notifyDataSetChanged();
        }
    }

    public void scrollToTop() {
        if (listView != null) {
            // Selecting position 0 jumps to the first row, the collect header.
            listView.setSelection(0);
        }
    }

    /**
     * Same policy as CollectFragment: images load only when the list is idle or dragged, not while
     * it flings.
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


}
