/*
 * Drives the FM radio play screen: a pager of station pages over the playback queue, play/pause,
 * previous/next, favourites, programme list, sharing and a panel for recognised songs. The adapter
 * is filled from PlaybackServiceProxy's queue, and page changes are turned into prev/next commands
 * on that service. Broadcasts from polling and playback tell it to rebuild, jump or refresh the
 * song panel. The pageState marker records what caused the next page selection, so onPageSelected
 * knows whether to send a playback command. A weak-referenced handler performs the delayed jumps
 * that let the pager wrap around at its two edge pages.
 */
package com.zaltatro.fm.play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.android.R;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.base.AbsFrameworkActivity;
import com.zaltatro.common.base.AbsFrameworkFragment;
import com.zaltatro.common.base.PlayerCard;
import com.zaltatro.common.constant.GlobalConstants;
import com.zaltatro.common.login.LoginChecker;
import com.zaltatro.common.module.fm.BaseApplication;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.common.utils.AppUtils;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.common.volley.toolbox.ImageFetcher;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.mycenter.CollectManager;
import com.zaltatro.fm.play.adapter.FmErrorNotifier;
import com.zaltatro.fm.play.adapter.PlayAdater;
import com.zaltatro.fm.play.adapter.PlayItemFragment;
import com.zaltatro.fm.play.adapter.PlayStateImageController;
import com.zaltatro.fm.play.helper.RadioPlaylistManager;
import com.zaltatro.fm.play.view.PlayViewPager;
import com.zaltatro.fm.poll.PollManager;
import com.zaltatro.fm.prefs.PrefKeys;
import com.zaltatro.fm.program.ProgramPopupDialog;
import com.zaltatro.fm.share.FmPlayShareActivity;
import com.zaltatro.fm.statistics.KpiReporter;
import com.zaltatro.fm.util.DeviceUtils;
import com.zaltatro.fm.views.Panel;

import java.lang.ref.WeakReference;

/**
 * 播放fragment控制
 */
public class FmPlayFragment extends AbsFrameworkFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener, PlayerCard.PlayerCardListener {

    /**
     * Built in setupViews from the service queue and rebuilt in place by the init broadcast.
     */
    private PlayAdater pagerAdapter = null;
    private PlayViewPager viewPager = null;
    private ViewGroup pagerRoot = null;
    private ImageView playImage = null;
    /**
     * Swaps the play image between play, pause, loading and idle states; it only listens for
     * updates between onResume and onPause.
     */
    private PlayStateImageController playController = null;
    private final PollManager pollManager = PollManager.getInstance();
    private final RadioPlaylistManager playManager = RadioPlaylistManager.getInstance();
    private boolean autoPlay = false;
    private PlayReceiver receiver = null;
    private FmErrorNotifier errorNotifier = null;
    private String radioName = "";
    private ViewGroup titleBar = null;
    /**
     * Position of the page whose station is playing, used by onPageSelected to tell a forward move
     * from a backward one and by the prev/next buttons as their base; it deliberately lags the
     * pager during a wrap-around jump.
     */
    private volatile int currentPage = 0;
    /**
     * Set when a selection lands on an edge page so that currentPage keeps its old value until the
     * delayed wrap jump lands.
     */
    private boolean skipNextSelect = false;
    /**
     * Marks what caused the next selection: 1 for a refresh broadcast, 2 for the prev/next
     * buttons, 3 after scrolling or a card change, 4 for a queue rebuild and 5 for a wrap-around
     * jump; it starts at 0.
     */
    private int pageState = 0;
    // ui
    private TextView titleText;
    private View controlPane;
    private ImageButton backButton;
    private ImageView prevButton;
    private ImageView nextButton;
    private Panel panel;
    private TextView artistText;
    private TextView songNameText;
    private Button panelHandle;
    private View collectButton;
    private View panelContent;
    private ImageView lyricImage;
    private ImageView hasCollectIcon;
    private ImageView noCollectIcon;
    private ImageView shareButton;
    private ImageFetcher imageLoader;
    /**
     * The play button ignores a click unless more than 500 ms have passed since the last accepted
     * one, or no click has been accepted yet.
     */
    private long lastPlayClick = 0L; //播放按钮上次点击时间
    /**
     * Shared by the favourite, programme list and share buttons, so a click on any one blocks the
     * other two for 1000 ms.
     */
    private long lastActionClick = 0L; //操作按钮上次点击时间
    /**
     * Shared by previous and next, which accept a click only 800 ms or more after the last
     * accepted one.
     */
    private long lastNavClick = 0L; //翻页按钮上次点击时间
    private ImageView moreButton;
    private ImageView playingAnim;
    private AudioManager audioManager;
    /**
     * Cached programme dialog; it is reused only while the station key matches lastRadioId.
     */
    private ProgramPopupDialog programDialog;
    /**
     * Key of the station whose programme dialog was last shown; it starts at 0.
     */
    private long lastRadioId;
    /**
     * Set when the view is created and cleared in onDestroy, giving static access to the live
     * fragment.
     */
    public static FmPlayFragment instance = null;

    private final boolean isRetained = true;

    /**
     * Page count of the adapter; the wrap logic treats pages 0 and pageCount - 1 as edges and 1
     * and pageCount - 2 as their landing pages.
     */
    private int pageCount;
    /**
     * Created in onActivityCreated, which runs after onViewCreated. Code that posts to it, such as
     * onPageSelected and the song branch of the receiver, must therefore run after that point.
     */
    private PlayHandler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fm_fragment_play, container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        instance = this;
        registerPlayReceiver();
        bindViews(view);
        setupViews(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handler = new PlayHandler(this);
    }

    /*****
     * 设置电台名
     *
     * @param name 电台名，为空时使用默认名
     */
    public void setRadioName(String name) {
        // Empty or null names fall back to the default station title.
        if (TextUtils.isEmpty(name)) {
            name = "直播电台";
        }
        // The title text is changed only when the name really differs. titleText must already be
        // bound, which setupViews does before its own first call.
        if (!radioName.equals(name)) {
            this.radioName = name;
            titleText.setText(radioName);
        }
    }

    /**
     * 注册播放相关的广播
     */
    private void registerPlayReceiver() {
        // Reads the "play" extra from the hosting activity's intent on every view creation.
        Intent intent = getActivity().getIntent();
        autoPlay = intent.getBooleanExtra("play", false);
        // The receiver stays registered until onDestroy, so this guard keeps a recreated view from
        // registering it a second time.
        if (receiver == null) {
            receiver = new PlayReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zaltatro.fm.poll.newdatas");
            filter.addAction("com.zaltatro.fm.playdata.complete.refresh");
            filter.addAction("com.zaltatro.fm.quality.stream.change");
            filter.addAction("com.zaltatro.fm.playdata.complete.init");
            filter.addAction("com.zaltatro.fm.show.cntroll.pane");
            filter.addAction("com.zaltatro.fm.hide.cntroll.pane");
            getActivity().registerReceiver(receiver, filter);
        }

    }

    /**
     * 查找各Views
     *
     * @param view
     */
    private void bindViews(View view) {
        // Only the pager and the controls needed early are bound here; setupViews binds the rest.
        viewPager = (PlayViewPager) view.findViewById(R.id.fm_view_pager);
        pagerRoot = (ViewGroup) view.findViewById(R.id.fm_play_pager_root);
        playImage = (ImageView) view.findViewById(R.id.fm_play_img_id);
        prevButton = (ImageView) view.findViewById(R.id.fm_play_prev);
        nextButton = (ImageView) view.findViewById(R.id.fm_play_next);

    }

    private void setupViews(View view) {
        // The loader owns an image cache that onDestroy clears and closes.
        imageLoader = new ImageFetcher(getActivity(), "fm_radio_image");
        pagerAdapter = new PlayAdater(getChildFragmentManager(), getActivity(), imageLoader);
        pagerAdapter.setRadioEntries(PlaybackServiceProxy.getQueue());
        // The page count and starting page are taken from the queue state at the moment the screen
        // is built.
        pageCount = pagerAdapter.getCount();
        currentPage = RadioPlaylistManager.getInstance().getCurrentIndex();

        viewPager.setAdapter(pagerAdapter);
        // Keeps two pages on each side of the current one alive, so neighbouring station pages
        // stay built during swipes.
        viewPager.setOffscreenPageLimit(2);
        int pageMargin = getResources().getDimensionPixelSize(R.dimen.fm_page_margin);
        viewPager.setPageMargin(pageMargin);
        viewPager.setCurrentItem(playManager.getCurrentIndex(), false);
        viewPager.setCanScroll(true);

        viewPager.setOnPageChangeListener(this);
        // Touches on the area around the pager are forwarded to it through onTouch.
        pagerRoot.setOnTouchListener(this);

        playImage.setOnClickListener(this);
        backButton = (ImageButton) view.findViewById(R.id.fm_play_title_back_image);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }

        playingAnim = (ImageView) view.findViewById(R.id.fm_playing_anim);
        playController = new PlayStateImageController(playImage,
                getActivity(), R.drawable.fm_item_play_pause,
                R.drawable.fm_item_play_play, 0, 0,
                (ImageView) (view.findViewById(R.id.fm_loading)),
                R.anim.fm_play_page_loading_rotate,playingAnim);
        if (autoPlay) {
            Log.i("playfragment", "set auto play");
        }
        // With exactly three pages, swiping is turned off and the prev/next arrows are hidden; the
        // init broadcast applies the same rule after a rebuild.
        if (pageCount == 3) {
            viewPager.setCanScroll(false);
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
        }
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        titleBar = (ViewGroup) view.findViewById(R.id.fm_common_title_bar);
        errorNotifier = new FmErrorNotifier(getActivity(), titleBar);
        titleText = (TextView) titleBar.findViewById(R.id.fm_common_title_txt);
        panel = (Panel) view.findViewById(R.id.fm_distinguishSong);
        panelHandle = (Button) view.findViewById(R.id.fm_panelHandle);
        artistText = (TextView) view.findViewById(R.id.fm_play_song_artist);
        songNameText = (TextView) view.findViewById(R.id.fm_play_song_name);
        panelContent = view.findViewById(R.id.fm_panelContent);
        lyricImage = (ImageView) view.findViewById(R.id.fm_lyric_image);
        moreButton = (ImageView) view.findViewById(R.id.fm_play_more);
        panelContent.setOnClickListener(this);
        panelContent.setClickable(true);
        moreButton.setOnClickListener(this);
        // The song panel starts in its false state, and the show flag is set so that the first
        // recognised song schedules collapsePanelTask.
        panel.setOpen(false, true);
        addIgnoredView(panel);
        BaseApplication.getInstance().putValue(PrefKeys.SHOW_SONG_PANEL,true);

        shareButton = (ImageView)view.findViewById(R.id.fm_play_page_share_btn);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(this);
        // 收藏相关
        collectButton = view.findViewById(R.id.fm_play_collect);
        collectButton.setOnClickListener(this);
        hasCollectIcon = (ImageView) view.findViewById(R.id.fm_play_has_collect_icon);
        noCollectIcon = (ImageView) view.findViewById(R.id.fm_play_no_collect_icon);
        // 初始化radio name
        RadioEntry initRadio = RadioPlaylistManager.getInstance().getCurrentRadio();
        if (initRadio != null) {
            setRadioName(initRadio.getChannelName());
            if (CollectManager.getInstance().isCollected(initRadio.getRadioKey())) {
                hasCollectIcon.setVisibility(View.VISIBLE);
                noCollectIcon.setVisibility(View.INVISIBLE);
            } else {
                hasCollectIcon.setVisibility(View.INVISIBLE);
                noCollectIcon.setVisibility(View.VISIBLE);
            }
        }
        // controller pane
        controlPane = view.findViewById(R.id.fm_play_controll_pane);
    }

    /**
     * Called from PlayHandler, which cannot reach the private pager directly.
     */
    private void setPageItem(int item, Boolean smoothScroll) {
        viewPager.setCurrentItem(item, smoothScroll);
    }

    private Boolean usesSmoothScroller() {
        return viewPager.getSmoothScroller();
    }

    /**
     * Applies a stream quality change by reloading the resolved playlist at the current index.
     * When idle it only sets the source. When playing or buffering it stops, shows loading, sets
     * the new source and starts playing again, so playback continues on the new stream.
     */
    private void refreshStreamQuality() {
        if (!PlaybackServiceProxy.isPlaying() && !PlaybackServiceProxy.isBuffering()) {
            PlaybackServiceProxy.setDataSource(
                    RadioPlaylistManager.getInstance().getResolvedPlaylist(),
                    RadioPlaylistManager.getInstance().getCurrentIndex()
            );
        } else {
            PlaybackServiceProxy.stop();
            if (playController != null) {
                playController.showLoading();
            }
            PlaybackServiceProxy.setDataSource(
                    RadioPlaylistManager.getInstance().getResolvedPlaylist(),
                    RadioPlaylistManager.getInstance().getCurrentIndex()
            );
            PlaybackServiceProxy.play();
        }
    }

    @Override
    public void onPageScrollStateChanged(int scrollState) {

    }

    /**
     * Any scroll frame resets the marker to 3.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        pageState = 3;
    }

    private void setPageState(int state) {
        pageState = state;
    }

    @Override
    public void onPageSelected(int selectedPosition) {
        // Each selection closes the song panel, cancels a pending collapsePanelTask and re-arms
        // the show flag, so the next song recognised on the new page triggers it again.
        panel.setOpen(false, false);
        handler.removeCallbacks(collapsePanelTask);
        BaseApplication.getInstance().putValue(PrefKeys.SHOW_SONG_PANEL, true);

        // A selection equal to currentPage is ignored; this happens, for example, when the button
        // handlers move from page 1 to page 0.
        if (currentPage != selectedPosition) {
            // Reads the entry from the pager's current fragment, which at this point is the
            // selected page, to update the header and favourite icons.
            PlayItemFragment playItem = getCurrentItemFragment();
            RadioEntry entry = playItem.getRadioEntry();
            if (entry != null) {
                setRadioName(entry.getChannelName());
                if (CollectManager.getInstance().isCollected(entry.getRadioKey())) {
                    hasCollectIcon.setVisibility(View.VISIBLE);
                    noCollectIcon.setVisibility(View.INVISIBLE);
                } else {
                    hasCollectIcon.setVisibility(View.INVISIBLE);
                    noCollectIcon.setVisibility(View.VISIBLE);
                }
            }

            // Selections caused by a rebuild or a wrap jump only record the position. In both
            // cases the service is already at that item, so no playback command is sent.
            if (pageState == 4) {
                // TAG_INIT
                pageState = 3;
                currentPage = selectedPosition;
            } else if (pageState == 5) {
                // TAG_CIRCLE
                pageState = 3;
                currentPage = selectedPosition;
            } else {
                // A refresh-driven selection also sends no command, because the service already
                // moved. It still goes through the edge checks below.
                if (pageState == 1) {
                    // TAG_REFRESH
                } else {
                    // TAG_SCROLL
                    pageState = 3;
                    // Button- and swipe-driven selections step the service by one item in the
                    // direction of travel.
                    if (currentPage > selectedPosition) {
                        PlaybackServiceProxy.prev(1);
                    } else if (currentPage < selectedPosition) {
                        PlaybackServiceProxy.next(1);
                    }
                }
                // Wrap-around: landing on edge page 0 from page 1 schedules a jump, without
                // animation, to page pageCount - 2 after 600 ms. With pageCount 5, 1 → 0 sends
                // prev(1), keeps currentPage at 1 and later jumps to page 3. That jump arrives
                // with marker 5 and sets currentPage to 3 without another command.
                if (currentPage == 1 && selectedPosition == 0) {
                    skipNextSelect = true;
                    Message msg = handler.obtainMessage();
                    msg.what = HANDLER_MSG_CIRCLE_SCROLL;
                    msg.arg1 = pageCount - 2;
                    // Any earlier pending wrap jump is dropped, so only the latest edge landing is
                    // acted on.
                    handler.removeMessages(HANDLER_MSG_CIRCLE_SCROLL);
                    handler.sendMessageDelayed(msg, 600);
                }
                // Mirror case: with pageCount 5, moving from 3 to 4 sends next(1) and schedules a
                // jump back to page 1.
                if (currentPage == pageCount - 2 && selectedPosition == pageCount - 1) {
                    skipNextSelect = true;
                    Message msg = handler.obtainMessage();
                    msg.what = HANDLER_MSG_CIRCLE_SCROLL;
                    msg.arg1 = 1;
                    handler.removeMessages(HANDLER_MSG_CIRCLE_SCROLL);
                    handler.sendMessageDelayed(msg, 600);
                }
                // The flag is consumed at once. currentPage stays at the page before the edge
                // until the wrap jump's selection updates it.
                if (skipNextSelect) {
                    skipNextSelect = false;
                } else {
                    currentPage = selectedPosition;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.fm_play_img_id) {
            // The play toggle does nothing until the playlist data is ready, and it requires a
            // logged-in user.
            if (RadioPlaylistManager.getInstance().isDataReady()) {
                if(!LoginChecker.isLoggedIn()){
                    AppUtils.showLoginPrompt(getActivity());
                }else{
                    if (lastPlayClick == 0 || System.currentTimeMillis()-lastPlayClick>500) {
                        // Polling for programme and song data starts before a toggle from the
                        // not-playing state, so the panel fills once playback begins.
                        if(!PlaybackServiceProxy.isPlaying()){
                            pollManager.startPoll();
                        }
                        playController.onControlClick(getActivity());
                        lastPlayClick = System.currentTimeMillis();
                    }
                    // The button is disabled for 400 ms even when the debounce check rejected the
                    // click.
                    disableViewBriefly(view);
                }

            }
        } else if (id == R.id.fm_play_title_back_image) {
            if (isFMPlayerFragmentShowing()) {
                hidePlayerFragmentToRight(true);
            }
            disableViewBriefly(view);
        } else if (id == R.id.fm_play_prev) {
            if (lastNavClick == 0 || System.currentTimeMillis()-lastNavClick>=800) {
                if(!LoginChecker.isLoggedIn()){
                    AppUtils.showLoginPrompt(getActivity());
                }else {
                    lastNavClick = System.currentTimeMillis();
                    if (viewPager.getSmoothScroller()) {
                        viewPager.useSlowScroller();
                    }
                    try {
                        // Marker 2 makes onPageSelected send prev(1) for this move. The exception
                        // from setCurrentItem is swallowed, leaving the marker set.
                        pageState = 2;
                        viewPager.setCurrentItem(currentPage - 1, true);
                    } catch (Exception e) {

                    }
                    disableViewBriefly(view);
                }
            }

        } else if (id == R.id.fm_play_next) {
            if (lastNavClick == 0 || System.currentTimeMillis()-lastNavClick>=800) {
                if(!LoginChecker.isLoggedIn()){
                    AppUtils.showLoginPrompt(getActivity());
                }else {
                    lastNavClick = System.currentTimeMillis();
                    if (viewPager.getSmoothScroller()) {
                        viewPager.useSlowScroller();
                    }
                    try {
                        pageState = 2;
                        // Same as previous, stepping one page forward from currentPage so that
                        // next(1) is sent.
                        viewPager.setCurrentItem(currentPage + 1, true);
                    } catch (Exception e) {

                    }
                    disableViewBriefly(view);
                }
            }
        } else if (id == R.id.fm_panelContent) {
            // The song options dialog opens only while the lyric image is showing, which the
            // receiver sets when a song has been recognised.
            if (lyricImage.getVisibility() != View.INVISIBLE) {
                if(!LoginChecker.isLoggedIn()){
                    AppUtils.showLoginPrompt(getActivity());
                }else {
                    SongOperateDialog dialog = new SongOperateDialog(
                            (AbsFrameworkActivity) getActivity(), playManager.getCurrentRadio());
                    dialog.show();
                    disableViewBriefly(view);
                }
            }
        } else if (id == R.id.fm_play_collect) {
            // collect
            if (System.currentTimeMillis() - lastActionClick >= 1000) {
                lastActionClick = System.currentTimeMillis();
                toggleCollect();
                disableViewBriefly(view);
            }
        } else if (id == R.id.fm_play_more) {
            // more
            if (System.currentTimeMillis() - lastActionClick >= 1000) {
                lastActionClick = System.currentTimeMillis();
                // The programme list is for the station on the visible page, which may differ from
                // the playing one during a wrap jump.
                PlayItemFragment item = getCurrentItemFragment();
                RadioEntry entry = item.getRadioEntry();
                if (entry != null) {
                    //弹出直播单
                    if(!LoginChecker.isLoggedIn()){
                        AppUtils.showLoginPrompt(getActivity());
                        return;
                    }
                    // A dialog is kept for the station last shown. Tapping again on the same
                    // station reuses it, while a different station gets a new dialog.
                    if (lastRadioId == entry.getRadioKey()) {
                        if (programDialog != null) {
                            programDialog.show();
                        } else {
                            programDialog = new ProgramPopupDialog(getActivity(), entry);
                            programDialog.show();
                        }
                    } else {
                        programDialog = new ProgramPopupDialog(getActivity(), entry);
                        programDialog.show();
                    }
                    lastRadioId = entry.getRadioKey();
                }
                // The 1000 ms window and the disable both apply even when a login prompt returned
                // early or the entry was null; after the early return, only the window applies.
                disableViewBriefly(view);
            }
        } else if(id == R.id.fm_play_page_share_btn){
            if (System.currentTimeMillis() - lastActionClick >= 1000) {
                lastActionClick = System.currentTimeMillis();
                if(!LoginChecker.isLoggedIn()){
                    AppUtils.showLoginPrompt(getActivity());
                }else {
                    // Sharing runs after a 150 ms delay through shareDelayed, and shareRadio
                    // checks login again.
                    shareDelayed(view);
                }
            }
        }
    }

    /**
     * Prevents a repeat tap on the same view for 400 ms, restoring it from a Runnable posted to
     * that view.
     */
    private void disableViewBriefly(final View view) {
        if (view != null) {
            view.setEnabled(false);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 400);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The controller stops listening while the fragment is paused; onResume registers it again
        // and redraws it.
        if (playController != null) {
            playController.unregister();
        }
        if (errorNotifier != null) {
            errorNotifier.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (playController != null) {
            playController.register();
            // Because updates were missed while paused, the icon is chosen from the service state:
            // playing shows the pause control, buffering shows loading, otherwise idle.
            if (PlaybackServiceProxy.isPlaying()) {
                playController.showPaused();
            } else if (PlaybackServiceProxy.isBuffering()) {
                playController.showLoading();
            } else {
                playController.showIdle();
            }
        }
        if (errorNotifier != null) {
            errorNotifier.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            // Unregistering can throw if the receiver is no longer registered; that failure is
            // ignored and the field is cleared either way.
            try {
                getActivity().unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            receiver = null;
        }
        if (imageLoader != null) {
            imageLoader.clearCache();
            imageLoader.closeCache();
        }
        // Clears the static handle so the destroyed fragment is not reachable through it.
        instance = null;
    }

    /**
     * Handles the six actions registered in registerPlayReceiver, on the main thread.
     */
    private class PlayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaltatro.fm.poll.newdatas".equals(action)) {
                if(getCurrentItemFragment() == null){
                    return;
                }
                RadioEntry radioEntry = getCurrentItemFragment().getRadioEntry();
                // New poll data is shown only when the visible page is the station the playlist
                // manager says is current. Programme and song info for other stations is ignored.
                if (radioEntry != null && radioEntry.getRadioKey() == playManager.getCurrentRadioId()) {
                    if(getCurrentItemFragment() == null){
                        return;
                    }
                    PlayItemFragment playItem = getCurrentItemFragment();
                    if(playItem != null){
                        playItem.setProgramName(radioEntry.getProgramName());
                        playItem.setAnchorText(radioEntry.getCompere(),radioEntry.getProgramName());
                    }

                    SongEntry songEntry = playManager.getCurrentRadio().getSongEntry();
                    // A recognised song needs a non-empty song name. It fills the panel, shows the
                    // lyric image that enables the song options dialog, and uses the highlight
                    // colours.
                    if (songEntry != null && !TextUtils.isEmpty(songEntry.getSongName())) {
                        // 识别到歌曲
                        panelHandle.setBackgroundResource(R.drawable.fm_distinguish_song);
                        lyricImage.setBackgroundResource(R.drawable.fm_play_page_lyric_btn);
                        lyricImage.setVisibility(View.VISIBLE);
                        artistText.setText("智能识曲：" + songEntry.getSinger());
                        songNameText.setText(songEntry.getSongName());
                        artistText.setTextColor(getResources().getColor(R.color.fm_play_page_has_song_text_color));
                        songNameText.setTextColor(getResources().getColor(R.color.fm_play_page_has_song_text_color));
                        // The collapse task runs once per page. It runs if the flag is missing or
                        // true, and the flag is then set false until onPageSelected re-arms it.
                        if (!BaseApplication.getInstance().containsKey(PrefKeys.SHOW_SONG_PANEL) || BaseApplication.getInstance().getValue(PrefKeys.SHOW_SONG_PANEL).equals(true)) {
                            handler.removeCallbacks(collapsePanelTask);
                            handler.postDelayed(collapsePanelTask, 1000);
                            BaseApplication.getInstance().putValue(PrefKeys.SHOW_SONG_PANEL, false);
                        }
                    } else {
                        // 未识别到歌曲
                        panelHandle.setBackgroundResource(R.drawable.fm_distinguish_not_song);
                        lyricImage.setVisibility(View.INVISIBLE);
                        artistText.setText("智能识曲");
                        songNameText.setText(getString(R.string.fm_no_song));
                        artistText.setTextColor(getResources().getColor(R.color.fm_gray3));
                        songNameText.setTextColor(getResources().getColor(R.color.fm_gray3));
                    }
                }
            } else if ("com.zaltatro.fm.playdata.complete.refresh".equals(action)) {
                Log.i("playfragment", "come braodcast refresh");
                final int fm_from = intent.getIntExtra("fm_from", -1);
                // Only fm_from values 0 and 2 make the pager follow the service position. Marker 1
                // stops onPageSelected from sending another playback command.
                if(fm_from == 0 || fm_from == 2){
                    pageState = 1;
                    viewPager.setCurrentItem(PlaybackServiceProxy.getQueuePosition(), true);
                }
            } else if ("com.zaltatro.fm.quality.stream.change".equals(action)) {
                refreshStreamQuality();
            } else if ("com.zaltatro.fm.playdata.complete.init".equals(action)) {
                // Rebuilds the pages from the service queue. Marker 4 makes the jump to the
                // service position a plain record in onPageSelected, and pageCount is refreshed so
                // the wrap logic uses the new size.
                pagerAdapter.clear();
                pagerAdapter.setRadioEntries(PlaybackServiceProxy.getQueue());
                pagerAdapter.notifyDataSetChanged();
                pageState = 4;
                pageCount = pagerAdapter.getCount();
                viewPager.setCurrentItem(PlaybackServiceProxy.getQueuePosition(), true);
                // Reapplies the three-page rule: exactly three pages locks swiping and hides the
                // arrows, and any other count enables both.
                if(pageCount != 3){
                    viewPager.setCanScroll(true);
                    prevButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                }else{
                    viewPager.setCanScroll(false);
                    prevButton.setVisibility(View.INVISIBLE);
                    nextButton.setVisibility(View.INVISIBLE);
                }
            } else if("com.zaltatro.fm.show.cntroll.pane".equals(action)){
                // The visibility checks keep repeated broadcasts from applying the same change
                // again.
                if(controlPane.getVisibility() == View.GONE){
                    showControlPane();
                }
            } else if("com.zaltatro.fm.hide.cntroll.pane".equals(action)){
                if(controlPane.getVisibility() == View.VISIBLE){
                    hideControlPane();
                }
            }
        }

    }

    /**
     * Returns the fragment for the pager's current position. A fresh, unattached PlayItemFragment
     * is returned when there is no pager or no pages, so callers get an object rather than null.
     * Wrapping instantiateItem in startUpdate/finishUpdate follows the adapter transaction
     * protocol, so an existing page fragment is returned for that position.
     */
    private PlayItemFragment getCurrentItemFragment() {
        PlayItemFragment item = null;
        if(viewPager == null){
            item = new PlayItemFragment();
            return item;
        }
        if (pagerAdapter.getCount() > 0) {
            pagerAdapter.startUpdate(viewPager);
            item = (PlayItemFragment) pagerAdapter.instantiateItem(
                    viewPager, viewPager.getCurrentItem());
            pagerAdapter.finishUpdate(viewPager);
        } else {
            item = new PlayItemFragment();
        }
        return item;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Menu and volume keys are consumed: they hide the control pane and open the stream
            // quality dialog, so the volume keys do not change volume here.
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                hideControlPane();
                FlowQualityDialog dialog = new FlowQualityDialog(getActivity());
                dialog.show();
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Back is always consumed, and the player fragment is hidden only when it is
                // showing.
                if(isFMPlayerFragmentShowing()){
                    hidePlayerFragmentToRight(true);
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    static final int HANDLER_MSG_CIRCLE_SCROLL = 276;

    static final int HANDLER_MSG_CREATE_IV = 0x10001;

    /**
     * Holds the fragment weakly, so delayed messages such as the 600 ms wrap jump do not keep a
     * destroyed fragment alive. Messages are ignored once the fragment is gone or no longer alive.
     */
    static class PlayHandler extends Handler {
        private final WeakReference<FmPlayFragment> fragmentRef;

        public PlayHandler(FmPlayFragment fragment) {
            fragmentRef = new WeakReference<FmPlayFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            FmPlayFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAlive()) {
                return;
            }
            switch (msg.what) {
                case HANDLER_MSG_CIRCLE_SCROLL:
                    // The marker is set before the jump, so the resulting onPageSelected records
                    // the new page without sending a playback command.
                    fragment.setPageState(5);
                    int circlePosition = msg.arg1;
                    fragment.setPageItem(circlePosition, false);
                    break;
                case HANDLER_MSG_CREATE_IV:
                    if (fragment.usesSmoothScroller()) {

                    }
                    break;
            }
        }
    }

    /**
     * Posted one second after a song is first recognised on a page, and cancelled by
     * onPageSelected and by any new recognition.
     */
    Runnable collapsePanelTask = new Runnable() {
        @Override
        public void run() {
            panel.setOpen(true, true);
        }
    };

    @Override
    public boolean hasPlayingBar() {
        return false;
    }

    @Override
    public void onCardScrolled(PlayerCard card, int currentStatus,
                  float percentOfCompleted, int offsetPixels) {
    }

    @Override
    public void onCardScrollEnd(PlayerCard card, int prevPosition, int curPosition) {

        // Resyncing here makes the next onPageSelected compare its direction against the service's
        // queue position, not a page value that may be out of date.
        if ((prevPosition == 0 && curPosition == 1) || (prevPosition == 2 && curPosition == 1)) {// 回到播放卡片时，以播放服务的当前位置为准
            currentPage = PlaybackServiceProxy.getQueuePosition();
        }
    }

    @Override
    public void onCardChanged(PlayerCard card, int prevPosition, int curPosition) {
        // A card change counts as a scroll, so a pending marker such as 1, 2, 4 or 5 is discarded,
        // and the header follows the visible page.
        pageState = 3;
        PlayItemFragment playItem = getCurrentItemFragment();
        RadioEntry entry = playItem.getRadioEntry();
        if (entry != null) {
            setRadioName(entry.getChannelName());
            if (CollectManager.getInstance().isCollected(entry.getRadioKey())) {
                hasCollectIcon.setVisibility(View.VISIBLE);
                noCollectIcon.setVisibility(View.INVISIBLE);
            } else {
                hasCollectIcon.setVisibility(View.INVISIBLE);
                noCollectIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCardStateChanged(PlayerCard card, int state) {
    }

    @Override
    public boolean hasMenu() {
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Lets swipes that start outside the pager, on its root container, move the pages.
        return viewPager.dispatchTouchEvent(motionEvent);
    }

    /**
     * 收藏操作
     */
    private void toggleCollect() {
        // Flips the favourite state of the visible page's station. It saves the new state, swaps
        // the two icons, shows a toast and reports the action, with 1 as the last report argument
        // for adding and 2 for removing. A null entry does nothing.
        PlayItemFragment playItem = getCurrentItemFragment();
        RadioEntry entry = playItem.getRadioEntry();
        if (entry != null) {
            if (CollectManager.getInstance().isCollected(entry.getRadioKey())) {
                // 取消收藏
                CollectManager.getInstance().saveCollect(entry, false, 0);
                hasCollectIcon.setVisibility(View.INVISIBLE);
                noCollectIcon.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), R.string.fm_collect_cancel_tip, Toast.LENGTH_SHORT)
                        .show();
                KpiReporter.getInstance(getActivity()).report(5, 0L, 0L, 0, 2);
            } else {
                // 开始收藏
                CollectManager.getInstance().saveCollect(entry, true, 0);
                hasCollectIcon.setVisibility(View.VISIBLE);
                noCollectIcon.setVisibility(View.INVISIBLE);
                Toast.makeText(getActivity(), R.string.fm_collect_success_tip, Toast.LENGTH_SHORT)
                        .show();
                KpiReporter.getInstance(getActivity()).report(5, 0L, 0L, 0, 1);
            }
        }
    }

    private void shareDelayed(View view){
        // Posted to the tapped view, so the share runs 150 ms after the click.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                shareRadio();
            }
        }, 150L);
    }

    /**
     * 分享操作
     */
    private void shareRadio() {
        // Checks network first, then login; both failure paths use the application context.
        if (!NetworkUtil.isNetworkAvailable(KGCommonApplication.getContext())) {
            Toast.makeText(KGCommonApplication.getContext(), R.string.comm_no_network, Toast.LENGTH_SHORT).show();
        } else if(!LoginChecker.isLoggedIn()){
            AppUtils.showLoginPrompt(KGCommonApplication.getContext());
        }else{
            // The snapshot of the play pager is saved before the share activity starts, and that
            // activity receives the fixed snapshot path together with the visible page's entry.
            DeviceUtils.saveViewAsImage(getActivity(), getActivity().findViewById(R.id.fm_play_pager_id));
            String filePath = GlobalConstants.VIEW_SNAPSHOT_PATH;
            RadioEntry entry = getCurrentItemFragment().getRadioEntry();
            Intent intent = new Intent(getActivity(), FmPlayShareActivity.class);
            intent.putExtra("from_play_page", true);
            intent.putExtra("play_page_screenshot_path", filePath);
            intent.putExtra("radioEntry",entry);
            startActivity(intent);
        }
    }

    // 显示控制面板
    private void showControlPane(){
        // Shown by the show broadcast only when the pane is GONE.
        controlPane.setVisibility(View.VISIBLE);
    }
    // 隐藏控制面板
    private void hideControlPane(){
        // Uses GONE, not INVISIBLE, which is the state the show broadcast checks for before
        // showing the pane again.
        controlPane.setVisibility(View.GONE);
    }

}
