/*
 * Shows the lyrics of a radio entry's current song in a full-width dialog pinned to the top of the
 * screen. bindViews sets the title and either shows the no-song state or calls startDownload,
 * which runs on a new thread. That thread looks for a cached .krc file and then a .lrc file,
 * downloads with LyricDownloader when neither exists, parses the file and flattens it into
 * lyricContent. It reports by posting one of three message codes to handler, which switches among
 * four mutually exclusive layouts. show() suppresses PlayItemFragment animation, and dismiss()
 * lifts the suppression and broadcasts a restart intent.
 */
package com.zaltatro.fm.play;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.StringUtil;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.fm.framework.component.base.BaseDialog;
import com.zaltatro.fm.play.helper.LyricDownloader;
import com.zaltatro.fm.play.adapter.PlayItemFragment;
import com.zaltatro.framework.lyric.KrcLyricLoader;
import com.zaltatro.framework.lyric.LrcLyricLoader;
import com.zaltatro.framework.lyric.LyricData;

import java.util.Locale;

public class ProgramLyricDialog extends BaseDialog implements View.OnClickListener{
    /**
     * Message codes the download thread posts to handler. Each is sent after removing any pending
     * message with the same code, so at most one of each is queued.
     */
    private static final int MSG_UI_LOAD_LRC_SUCCESS = 513;
    private static final int MSG_UI_NO_LRC = 514;
    private static final int MSG_UI_DOWNLOAD_LRC_ERROR = 515;

    private View rootView;
    private View lyricBackground;
    private View loadingLayout;
    private View refreshLayout;
    private View noSongLayout;
    private TextView lyricText;
    private View lyricLayout;
    private RadioEntry radioEntry;
    private SongEntry songEntry;
    private TextView titleText;
    private ImageButton backButton;
    private LyricDownloader lyricDownloader;
    /**
     * Written by the download thread before it posts MSG_UI_LOAD_LRC_SUCCESS, and read by handler
     * when that message arrives.
     */
    private String lyricContent;
    private String lyricUrl;
    /**
     * Kept for the cache directory and for the broadcast in dismiss().
     */
    private Activity activity;

    /**
     * entry must be non-null and is stored before initViews, because bindViews calls
     * radioEntry.getSongEntry() and may start a download straight away. The window is then placed
     * at the top-left, full width and content height.
     */
    public ProgramLyricDialog(Activity context, RadioEntry entry) {
        super(context, R.style.fm_program_dialog_style);
        activity = context;
        this.radioEntry = entry;
        initViews(context);
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.x = 0;
        wmlp.y = 0;
        wmlp.gravity = Gravity.LEFT | Gravity.TOP;
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(wmlp);
        setCanceledOnTouchOutside(true);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        rootView = inflater.inflate(R.layout.fm_fragment_song_lrc, null);
        bindViews(rootView);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        addContentView(rootView, params);
    }

    private void bindViews(final View v) {
        lyricBackground = v.findViewById(R.id.fm_song_lrc_bg);
        lyricText = (TextView)v.findViewById(R.id.fm_song_lrc_text);

        loadingLayout = v.findViewById(R.id.fm_lrc_loading_layout);
        refreshLayout = v.findViewById(R.id.fm_lrc_refresh_layout);
        noSongLayout = v.findViewById(R.id.fm_lrc_no_song);
        backButton = (ImageButton)v.findViewById(R.id.fm_play_title_back_image);
        // The title bar's back button is reused as a close button.
        backButton.setImageResource(R.drawable.ic_common_title_bar_close);
        titleText = (TextView)v.findViewById(R.id.fm_common_title_txt);

        // With no song, the title falls back to fixed text instead of a song name.
        songEntry = radioEntry.getSongEntry();
        if (songEntry != null) {
            titleText.setText(songEntry.getSongName());
        } else {
            titleText.setText("查看歌词");
        }

        lyricLayout = v.findViewById(R.id.fm_lrc_layout);

        // Returning true consumes every touch on the background, so taps there never reach views
        // behind it.
        lyricBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return true;
            }
        });

        refreshLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // Both click listeners are set first. A missing song or an empty lyric URL then shows the
        // no-song layout, and only a song with a URL starts loading.
        if (songEntry == null) {
            showNoSong();
        } else {
            lyricUrl = songEntry.getLyricUrl();
            if (StringUtil.isEmpty(lyricUrl)) {
                showNoSong();
            } else {
                showLoading();
                startDownload();
            }
        }
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        // Refresh reruns the whole load, cache check included, on a fresh thread each time it is
        // tapped.
        if (id == R.id.fm_lrc_refresh_layout) {
            showLoading();
            startDownload();
        } else if (id == R.id.fm_play_title_back_image) {
            dismiss();
        }

    }

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * created the dialog; the views are changed only here, not on the download thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UI_LOAD_LRC_SUCCESS: {
                    lyricText.setText(lyricContent);
                    showLyricLayout();
                    break;
                }
                case MSG_UI_NO_LRC: {
                    showNoSong();
                    break;
                }
                case MSG_UI_DOWNLOAD_LRC_ERROR: {
                    showRefresh();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * The cache name joins singer, song name and hash with dashes. For example, singer "A/B", song
     * "Hi" and hash "7f" give "A/B-Hi-7f", stored as "A_B-Hi-7f" under cacheDir/lyric/. A .krc
     * file wins over a .lrc one. If the download throws, the error code is posted and the refresh
     * layout appears; if the downloader returns an empty path, the no-lyric code is posted.
     */
    private void startDownload() {
        new Thread() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                sb.append(songEntry.getSinger()).append("-");
                sb.append(songEntry.getSongName()).append("-");
                sb.append(songEntry.getHash());
                String fileName = toFileName(sb.toString());
                String saveDir = activity.getCacheDir().getAbsolutePath() + "/lyric/";
                String lyrFilePath = saveDir + fileName;
                boolean isLyrFileExist = FileUtil.isFileExist(lyrFilePath + ".krc");
                if (isLyrFileExist) {
                    lyrFilePath += ".krc";
                } else if (FileUtil.isFileExist(lyrFilePath + ".lrc")) {
                    lyrFilePath += ".lrc";
                    isLyrFileExist = true;
                }
                if (!isLyrFileExist) {
                    FileUtil.createDirectory(saveDir);
                    lyricDownloader = new LyricDownloader(lyricUrl, fileName, saveDir);
                    try {
                        lyrFilePath = lyricDownloader.download();
                    } catch (Exception e) {
                        handler.removeMessages(MSG_UI_DOWNLOAD_LRC_ERROR);
                        handler.sendEmptyMessage(MSG_UI_DOWNLOAD_LRC_ERROR);
                        e.printStackTrace();
                        return;
                    }
                }
                if (StringUtil.isEmpty(lyrFilePath)) {
                    handler.removeMessages(MSG_UI_NO_LRC);
                    handler.sendEmptyMessage(MSG_UI_NO_LRC);
                } else {
                    // Extensions are compared in lower case with Locale.US, so ".KRC" also matches
                    // and the device locale cannot change the letters. A file with neither
                    // extension is deleted and reported as having no lyrics.
                    String filePathTemp = lyrFilePath.toLowerCase(Locale.US);
                    LyricData lyricData = null;
                    if (filePathTemp.endsWith(".krc")) {
                        KrcLyricLoader lyricLoader = new KrcLyricLoader();
                        lyricData = lyricLoader.load(lyrFilePath);
                    } else if (filePathTemp.endsWith(".lrc")) {
                        LrcLyricLoader lyricLoader = new LrcLyricLoader();
                        lyricData = lyricLoader.load(lyrFilePath);
                    } else {
                        FileUtil.deleteFile(lyrFilePath);
                        handler.removeMessages(MSG_UI_NO_LRC);
                        handler.sendEmptyMessage(MSG_UI_NO_LRC);
                        return;
                    }
                    // A parse with no data, no lyric info or only empty text deletes the cached
                    // file, so the next attempt downloads it again.
                    if (lyricData != null && lyricData.lyricInfo != null) {
                        String[][] words = lyricData.lyricInfo.getWords();
                        StringBuilder lyricBuilder = new StringBuilder();
                        // The words in each row are joined without separators and each row ends in
                        // a newline; for example, {{"Hel","lo"},{"you"}} becomes "Hello\nyou\n".
                        for (int i = 0; i < words.length; i++) {
                            for (int j = 0; j < words[i].length; j++) {
                                lyricBuilder.append(words[i][j]);
                            }
                            lyricBuilder.append("\n");
                        }
                        lyricContent = lyricBuilder.toString();
                        if (!StringUtil.isEmpty(lyricContent)) {
                            handler.removeMessages(MSG_UI_LOAD_LRC_SUCCESS);
                            handler.sendEmptyMessage(MSG_UI_LOAD_LRC_SUCCESS);
                        } else {
                            FileUtil.deleteFile(lyrFilePath);
                            handler.removeMessages(MSG_UI_NO_LRC);
                            handler.sendEmptyMessage(MSG_UI_NO_LRC);
                        }
                    } else {
                        FileUtil.deleteFile(lyrFilePath);
                        handler.removeMessages(MSG_UI_NO_LRC);
                        handler.sendEmptyMessage(MSG_UI_NO_LRC);
                    }

                }
            }
        }.start();
    }

    /**
     * Replaces only '/', so names cannot add directory levels under the lyric folder; every other
     * character is kept.
     */
    private static String toFileName(final String name) {
        return name.replace('/', '_');
    }

    /**
     * Each of the four show methods makes exactly one of the loading, refresh, lyric and no-song
     * layouts visible.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
        lyricLayout.setVisibility(View.GONE);
        noSongLayout.setVisibility(View.GONE);
    }

    private void showRefresh() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        lyricLayout.setVisibility(View.GONE);
        noSongLayout.setVisibility(View.GONE);
    }

    private void showLyricLayout() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        lyricLayout.setVisibility(View.VISIBLE);
        noSongLayout.setVisibility(View.GONE);
    }

    private void showNoSong() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        lyricLayout.setVisibility(View.GONE);
        noSongLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Animation is re-enabled and the restart broadcast sent before the window closes; the
     * broadcast is skipped only when no activity was given.
     */
    @Override
    public void dismiss() {
        PlayItemFragment.setAnimationSuppressed(false);
        if (activity != null) {
            activity.sendBroadcast(new Intent("fm_play_page_start_animition_action"));
        }
        super.dismiss();
    }

    @Override
    public void show() {
        // Suppression is switched on after the dialog is shown and stays on until dismiss() clears
        // it.
        super.show();
        PlayItemFragment.setAnimationSuppressed(true);
    }

}
