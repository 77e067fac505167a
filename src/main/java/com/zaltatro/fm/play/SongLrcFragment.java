/*
 * Loads and shows a song's lyrics inside a fragment built on FmBaseWorkerFragment. Load requests
 * go to workerHandler and are handled in handleWorkerMessage, which posts result codes to
 * uiHandler for handleUiMessage. The radio entry comes from the "radio_entry" argument in
 * onCreate. onActivityCreated clears the window's menu-key flag and starts a load when the song
 * has a lyric URL, and onDestroy adds the flag back. The worker looks for a cached .krc file and
 * then a .lrc file, downloads when neither exists and parses with the matching loader; a missing
 * lyric shows the lyric layout with placeholder text. Custom enter and exit animations control
 * when the background tint appears.
 */
package com.zaltatro.fm.play;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.StringUtil;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.fm.common.FmBaseWorkerFragment;
import com.zaltatro.fm.play.helper.LyricDownloader;
import com.zaltatro.framework.lyric.KrcLyricLoader;
import com.zaltatro.framework.lyric.LrcLyricLoader;
import com.zaltatro.framework.lyric.LyricData;

import java.lang.reflect.Field;
import java.util.Locale;

public class SongLrcFragment extends FmBaseWorkerFragment implements View.OnClickListener {
    /**
     * LOAD_LYRIC_DATA goes to workerHandler and the other three go to uiHandler. Each is posted
     * after removing a pending copy, so at most one of each is queued.
     */
    private static final int LOAD_LYRIC_DATA = 512;
    private static final int MSG_UI_LOAD_LRC_SUCCESS = 513;
    private static final int MSG_UI_NO_LRC = 514;
    private static final int MSG_UI_DOWNLOAD_LRC_ERROR = 515;

    private View lyricBackground;
    private View loadingLayout;
    private View refreshLayout;
    private TextView lyricText;
    private View lyricLayout;
    private RadioEntry radioEntry;
    private SongEntry songEntry;
    private TextView titleText;
    private ImageButton backButton;
    /**
     * Created afresh for each load that misses the cache.
     */
    private LyricDownloader lyricTask;
    /**
     * Written in handleWorkerMessage before MSG_UI_LOAD_LRC_SUCCESS is posted, and read in
     * handleUiMessage when that message arrives.
     */
    private String lyricContent;
    private String lyricUrl;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // radioEntry stays null when there are no arguments or no "radio_entry" key. The title
        // then shows fixed text and no load starts.
        if (this.getArguments() != null) {
            radioEntry = this.getArguments().getParcelable("radio_entry");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Not attached to container here; the fragment manager attaches the returned view.
        final View v = inflater.inflate(R.layout.fm_fragment_song_lrc, container, false);
        bindViews(v);
        return v;
    }

    private void bindViews(final View v) {
        lyricBackground = v.findViewById(R.id.fm_song_lrc_bg);
        lyricText = (TextView)v.findViewById(R.id.fm_song_lrc_text);

        loadingLayout = v.findViewById(R.id.fm_lrc_loading_layout);
        refreshLayout = v.findViewById(R.id.fm_lrc_refresh_layout);
        backButton = (ImageButton)v.findViewById(R.id.fm_play_title_back_image);
        titleText = (TextView)v.findViewById(R.id.fm_common_title_txt);

        // The title shows the channel name, not the song name.
        if (radioEntry != null) {
            titleText.setText(radioEntry.getChannelName());
        } else {
            titleText.setText("查看歌词");
        }

        lyricLayout = v.findViewById(R.id.fm_lrc_layout);

        // Returning true consumes every touch on the background, so taps never reach views behind
        // the fragment.
        lyricBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return true;
            }
        });

        refreshLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The menu-key flag cleared here is restored in onDestroy.
        clearNeedsMenuKey();
        // A null radio entry, a null song or an empty URL only sets placeholder text. A load is
        // queued on the worker only when a URL exists, and only after the loading layout is shown.
        songEntry = radioEntry == null ? null : radioEntry.getSongEntry();
        if (songEntry == null) {
            lyricText.setText("暂无歌词");
        } else {
            lyricUrl = songEntry.getLyricUrl();
            if (StringUtil.isEmpty(lyricUrl)) {
                lyricText.setText("暂无歌词");
            } else {
                showLoading();
                workerHandler.sendEmptyMessage(LOAD_LYRIC_DATA);
            }
        }
    }

    /**
     * nextAnim 0 means no custom animation, so the default is used. For an exit, the background
     * drawable's alpha is set to 0 before the animation so the tint is hidden while it plays. For
     * an enter, the tint is applied only in onAnimationEnd, as 0x40000000: black at alpha 0x40 out
     * of 0xFF.
     */
    @Override
    public Animation onCreateAnimation(final int transit, final boolean enter,
            final int nextAnim) {
        Animation anim;
        if (nextAnim == 0) {
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            if (!enter) {
                if (lyricBackground != null && lyricBackground.getBackground() != null) {
                    lyricBackground.getBackground().setAlpha(0);
                }
            }

            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (enter && lyricBackground != null) {
                        lyricBackground.setBackgroundColor(0x40000000);
                    }
                }
            });
        }
        return anim;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        addNeedsMenuKey();
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
        lyricLayout.setVisibility(View.GONE);
    }

    private void showRefresh() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        lyricLayout.setVisibility(View.GONE);
    }

    private void showLyricLayout() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        lyricLayout.setVisibility(View.VISIBLE);
    }

    private static String toFileName(final String name) {
        return name.replace('/', '_');
    }

    /**
     * The flag is looked up by name at runtime. When the field does not exist or cannot be read,
     * the exception is swallowed and the window is left unchanged. getActivity() must be non-null,
     * because a NullPointerException is not caught.
     */
    private void clearNeedsMenuKey() {
        try {
            // 通过反射获取 FLAG_NEEDS_MENU_KEY
            Field field = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY");
            int flag = field.getInt(null);
            getActivity().getWindow().clearFlags(flag);
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }
    }

    /**
     * Reverses clearNeedsMenuKey with the same lookup and the same silent failure.
     */
    private void addNeedsMenuKey() {
        try {
            Field field = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY");
            int flag = field.getInt(null);
            getActivity().getWindow().addFlags(flag);
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        // Refresh shows the loading layout and queues a new load, cache check included; back pops
        // the fragment manager's back stack.
        if (id == R.id.fm_lrc_refresh_layout) {
            showLoading();
            workerHandler.sendEmptyMessage(LOAD_LYRIC_DATA);
        } else if (id == R.id.fm_play_title_back_image) {
            getFragmentManager().popBackStack();
        }

    }

    /**
     * Example: singer "X", song "A/B" and hash "9c" name the file "X-A_B-9c", which is looked up
     * as .krc and then as .lrc under cacheDir/lyric/. The directory is created and the file
     * downloaded only when neither exists. If the download throws, the download-error code is
     * posted and handling of this message ends.
     */
    @Override
    protected void handleWorkerMessage(Message msg) {
        switch (msg.what) {
            case LOAD_LYRIC_DATA: {
                StringBuilder sb = new StringBuilder();
                // The cache name is "singer-song-hash"; the hash keeps same-named songs apart.
                sb.append(songEntry.getSinger()).append("-");
                sb.append(songEntry.getSongName()).append("-");
                sb.append(songEntry.getHash());
                String fileName = toFileName(sb.toString());
                String saveDir = context.getCacheDir().getAbsolutePath() + "/lyric/";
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
                    lyricTask = new LyricDownloader(lyricUrl, fileName, saveDir);
                    try {
                        lyrFilePath = lyricTask.download();
                    } catch (Exception e) {
                        uiHandler.removeMessages(MSG_UI_DOWNLOAD_LRC_ERROR);
                        uiHandler.sendEmptyMessage(MSG_UI_DOWNLOAD_LRC_ERROR);
                        e.printStackTrace();
                        return;
                    }
                }
                // An empty path from the downloader posts the no-lyric code. Otherwise the
                // extension, lower-cased with Locale.US, picks the loader, and a file with neither
                // extension is deleted.
                if (StringUtil.isEmpty(lyrFilePath) == false) {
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
                        uiHandler.removeMessages(MSG_UI_NO_LRC);
                        uiHandler.sendEmptyMessage(MSG_UI_NO_LRC);
                        break;
                    }
                    // Missing data, missing lyric info or all-empty text deletes the cached file,
                    // so the next load downloads it again.
                    if (lyricData != null && lyricData.lyricInfo != null) {
                        String[][] words = lyricData.lyricInfo.getWords();
                        StringBuilder lyricBuilder = new StringBuilder();
                        // The words in each row are joined with no separator and each row ends in
                        // a newline; for example, {{"La","la"},{"oh"}} gives "Lala\noh\n".
                        for (int i = 0; i < words.length; i++) {
                            for (int j = 0; j < words[i].length; j++) {
                                lyricBuilder.append(words[i][j]);
                            }
                            lyricBuilder.append("\n");
                        }
                        lyricContent = lyricBuilder.toString();
                        if (!StringUtil.isEmpty(lyricContent)) {
                            uiHandler.removeMessages(MSG_UI_LOAD_LRC_SUCCESS);
                            uiHandler.sendEmptyMessage(MSG_UI_LOAD_LRC_SUCCESS);
                        } else {
                            FileUtil.deleteFile(lyrFilePath);
                            uiHandler.removeMessages(MSG_UI_NO_LRC);
                            uiHandler.sendEmptyMessage(MSG_UI_NO_LRC);
                        }
                    } else {
                        FileUtil.deleteFile(lyrFilePath);
                        uiHandler.removeMessages(MSG_UI_NO_LRC);
                        uiHandler.sendEmptyMessage(MSG_UI_NO_LRC);
                    }
                } else {
                    uiHandler.removeMessages(MSG_UI_NO_LRC);
                    uiHandler.sendEmptyMessage(MSG_UI_NO_LRC);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * No-lyric reuses the lyric layout with placeholder text, since this fragment has no separate
     * no-song layout. A download error shows the refresh layout, and tapping it reloads.
     */
    @Override
    protected void handleUiMessage(Message msg) {
        switch (msg.what) {
            case MSG_UI_LOAD_LRC_SUCCESS: {
                lyricText.setText(lyricContent);
                showLyricLayout();
                break;
            }
            case MSG_UI_NO_LRC: {
                showLyricLayout();
                lyricText.setText("暂无歌词");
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
}
