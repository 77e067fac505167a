/*
 * Shows a full-width dialog anchored to the bottom of the screen where the user picks one of three
 * stream quality modes (low, high, auto) and sets the music stream volume. initViews reads the
 * saved mode from MessagePrefs once into currentFlowStream to highlight that option, and onClick
 * compares taps against that snapshot. Choosing a different mode saves it, broadcasts a
 * quality-change intent, dismisses the dialog and shows a toast. Volume keys change the music
 * stream through AudioManager and post handler messages that read the real volume back into the
 * seek bar, while dragging the bar writes the stream volume directly. Each dismiss() call also
 * broadcasts an intent to show the control pane.
 */
package com.zaltatro.fm.play;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.android.R;
import com.zaltatro.common.widget.KGSeekBar;
import com.zaltatro.fm.framework.component.base.BaseDialog;

/**
 * 流量模式 画质 选择Dialog
 * 
 */
public class FlowQualityDialog extends BaseDialog implements View.OnClickListener {

    private View rootView;

    private LinearLayout lowLayout;

    private LinearLayout highLayout;

    private LinearLayout autoLayout;

    private TextView lowName;

    private TextView lowText;

    private TextView highName;

    private TextView highText;

    private TextView autoName;

    private TextView autoText;

    private ImageView lowIcon;

    private ImageView highIcon;

    private ImageView autoIcon;

    private ImageView lowIconBg;

    private ImageView highIconBg;

    private ImageView autoIconBg;

    // 最大音量
    private int maxVolume;

    // 当前音量
    private int currentVolume;

    /**
     * Volume read back after a volume-up key press; it is only used to move the seek bar.
     */
    private int upVolume;

    /**
     * Same as upVolume, for volume-down key presses.
     */
    private int downVolume;

    /**
     * Fetched in initViews; the seek bar listener, the handler and onKeyDown all rely on it being
     * set.
     */
    private AudioManager audioManager;

    private KGSeekBar volumeSeekBar;

    /**
     * Saved mode read once in initViews and not refreshed after setFlowStream; a successful pick
     * dismisses the dialog anyway.
     */
    private String currentFlowStream;

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * built the dialog. What 1 follows a raise and 2 follows a lower, and both read the stream
     * volume after the adjustment, so the bar shows the value the system clamped to; for example,
     * pressing up at a maximum of 15 reads 15 again.
     */
    @SuppressLint("HandlerLeak")
    private Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    upVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    volumeSeekBar.setProgress(upVolume);
                    break;
                case 2:
                    downVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    volumeSeekBar.setProgress(downVolume);
                    break;
            }
        }
    };

    /**
     * onProgressChanged fires for drags and for programmatic setProgress calls alike. It writes
     * the progress to the music stream with flags 0, so there is no system volume panel or sound,
     * then reads the volume back and puts it on the bar so the bar matches what the stream
     * accepted.
     */
    private SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeSeekBar.setProgress(currentVolume);
        }

    };

    /**
     * initViews inflates and attaches the content first. The window is then pinned to the
     * bottom-left corner at offset 0,0, full width and content height, with background dimming
     * removed and outside touches cancelling the dialog.
     */
    public FlowQualityDialog(Context context) {
        super(context, R.style.fm_flow_dialog_style);
        initViews(context);
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.x = 0;
        wmlp.y = 0;
        wmlp.gravity = Gravity.LEFT | Gravity.BOTTOM;
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(wmlp);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCanceledOnTouchOutside(true);
    }

    @SuppressLint("NewApi")
    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        rootView = inflater.inflate(R.layout.fm_flow_page, null);

        // 初始化流量模式三种不同的流量选项
        lowLayout = (LinearLayout) rootView.findViewById(R.id.fm_flow_low_layout);
        highLayout = (LinearLayout) rootView.findViewById(R.id.fm_flow_high_layout);
        autoLayout = (LinearLayout) rootView.findViewById(R.id.fm_flow_auto_layout);
        lowName = (TextView) rootView.findViewById(R.id.fm_flow_low_name);
        lowText = (TextView) rootView.findViewById(R.id.fm_flow_low_text);
        highName = (TextView) rootView.findViewById(R.id.fm_flow_high_name);
        highText = (TextView) rootView.findViewById(R.id.fm_flow_high_text);
        autoName = (TextView) rootView.findViewById(R.id.fm_flow_auto_name);
        autoText = (TextView) rootView.findViewById(R.id.fm_flow_auto_text);
        lowIcon = (ImageView) rootView.findViewById(R.id.fm_flow_low_icon);
        highIcon = (ImageView) rootView.findViewById(R.id.fm_flow_high_icon);
        autoIcon = (ImageView) rootView.findViewById(R.id.fm_flow_auto_icon);
        lowIconBg = (ImageView) rootView.findViewById(R.id.fm_flow_low_icon_bg);
        highIconBg = (ImageView) rootView.findViewById(R.id.fm_flow_high_icon_bg);
        autoIconBg = (ImageView) rootView.findViewById(R.id.fm_flow_auto_icon_bg);
        volumeSeekBar = (KGSeekBar) rootView.findViewById(R.id.fm_volume_seekbar);

        lowLayout.setOnClickListener(this);
        highLayout.setOnClickListener(this);
        autoLayout.setOnClickListener(this);

        // 根据流量属性选中对应的流量模式
        currentFlowStream = com.zaltatro.fm.prefs.MessagePrefs.getInstance().getFlowStream();

        // Only LOW and HIGH are matched exactly; any other stored value, including an unknown one,
        // highlights auto. The chosen option gets white text and a selected icon, and exactly one
        // of the three icon backgrounds is visible.
        if (currentFlowStream.equals(com.zaltatro.fm.prefs.FlowStreamType.LOW)) {

            lowName.setTextColor(Color.WHITE);
            lowText.setTextColor(Color.WHITE);
            lowIcon.setSelected(true);
            lowIconBg.setVisibility(View.VISIBLE);
            highIconBg.setVisibility(View.GONE);
            autoIconBg.setVisibility(View.GONE);
        } else if (currentFlowStream.equals(com.zaltatro.fm.prefs.FlowStreamType.HIGH)) {
            highName.setTextColor(Color.WHITE);
            highText.setTextColor(Color.WHITE);
            highIcon.setSelected(true);
            lowIconBg.setVisibility(View.GONE);
            highIconBg.setVisibility(View.VISIBLE);
            autoIconBg.setVisibility(View.GONE);
        } else {
            autoName.setTextColor(Color.WHITE);
            autoText.setTextColor(Color.WHITE);
            autoIcon.setSelected(true);
            lowIconBg.setVisibility(View.GONE);
            highIconBg.setVisibility(View.GONE);
            autoIconBg.setVisibility(View.VISIBLE);
        }
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // 获取系统最大音量
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Max is set before the initial progress so the bar covers 0..maxVolume. The change
        // listener is attached only after setProgress, so this first sync does not write the
        // volume back to the stream.
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.init(context);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setProgress(currentVolume);
        volumeSeekBar.setOnSeekBarChangeListener(volumeChangeListener);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Attached with match-parent width and wrap height, to fill the window sized in the
        // constructor.
        addContentView(rootView, params);
    }

    /**
     * Tapping the already-selected option does nothing and leaves the dialog open. Otherwise the
     * order is save, broadcast, dismiss, toast; the toast uses the application context because the
     * dialog has just been dismissed.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.fm_flow_low_layout) {
            if (!currentFlowStream.equals(com.zaltatro.fm.prefs.FlowStreamType.LOW)) {
                com.zaltatro.fm.prefs.MessagePrefs.getInstance().setFlowStream(com.zaltatro.fm.prefs.FlowStreamType.LOW);
                sendQualityChangeBroadcast();
                dismiss();
                Toast.makeText(getContext().getApplicationContext(),
                        getContext().getResources().getString(R.string.fm_flow_low_tip), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.fm_flow_high_layout) {
            if (!currentFlowStream.equals(com.zaltatro.fm.prefs.FlowStreamType.HIGH)) {
                com.zaltatro.fm.prefs.MessagePrefs.getInstance().setFlowStream(com.zaltatro.fm.prefs.FlowStreamType.HIGH);
                sendQualityChangeBroadcast();
                dismiss();
                Toast.makeText(getContext().getApplicationContext(),
                        getContext().getResources().getString(R.string.fm_flow_high_tip), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.fm_flow_auto_layout) {
            if (!currentFlowStream.equals(com.zaltatro.fm.prefs.FlowStreamType.AUTO)) {
                com.zaltatro.fm.prefs.MessagePrefs.getInstance().setFlowStream(com.zaltatro.fm.prefs.FlowStreamType.AUTO);
                sendQualityChangeBroadcast();
                dismiss();
                Toast.makeText(getContext().getApplicationContext(),
                        getContext().getResources().getString(R.string.fm_flow_auto_tip), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tells receivers of this action that the saved quality mode changed; nothing is sent if the
     * dialog has no context.
     */
    private void sendQualityChangeBroadcast() {
        Intent intent = new Intent("com.zaltatro.fm.quality.stream.change");
        if (null != getContext()) {
            getContext().sendBroadcast(intent);
        }
    }

    /**
     * Returns true for volume and menu keys, and false for back and any other key, which are
     * reported as not consumed. Example with a maximum of 15 and volume 7: volume up raises the
     * stream to 8 with a feedback sound, message 1 reads 8 and moves the bar, and the listener
     * writes 8 back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsume = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.dismiss();
                isConsume = false;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // 增大音量
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_PLAY_SOUND);
                volumeHandler.sendEmptyMessage(1);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // 降低音量
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_PLAY_SOUND);
                volumeHandler.sendEmptyMessage(2);
                break;
            case KeyEvent.KEYCODE_MENU:
                this.dismiss();
                break;
            default:
                isConsume = false;
                break;
        }

        return isConsume;
    }

    /**
     * Runs for every path through dismiss(), including back, menu and a successful option click,
     * and always sends the control-pane broadcast after the dialog closes.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        // 显示控制面板
        getContext().sendBroadcast(new Intent("com.zaltatro.fm.show.cntroll.pane"));
    }
}
