/*
 * Shows a full-width dialog pinned to the bottom of the screen with four actions for the playing
 * radio entry: cancel, collect its song, show lyrics and download its song. The constructor
 * inflates the view and wires each action to onClick. onClick dispatches on the clicked view's id
 * and dismisses the dialog after each action, except a lyrics request made with no network.
 */
package com.zaltatro.fm.play;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zaltatro.android.R;
import com.zaltatro.common.base.AbsFrameworkActivity;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.fm.framework.component.base.BaseDialog;

public class SongOperateDialog extends BaseDialog implements
		View.OnClickListener {

	private final AbsFrameworkActivity activity;
	private View dialogView;
	private View cancelView;
	private LinearLayout collectLayout;
	private LinearLayout showLrcLayout;
	private LinearLayout downloadLayout; 
	private final RadioEntry radioEntry;

	public SongOperateDialog(AbsFrameworkActivity activity, RadioEntry radioEntry) {
		super(activity, R.style.fm_lrc_dialog_style);
		this.activity = activity;
		this.radioEntry=radioEntry;
		initViews(activity);

		// Anchors the window bottom-left with no offset and at full width, so the dialog sits as a
		// sheet along the bottom edge while its height follows the content.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.x = 0;
		lp.y = 0;
		lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
		setCanceledOnTouchOutside(true);
	}
	
	private void initViews(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		dialogView = inflater.inflate(R.layout.fm_song_operate_dialog, null);

		cancelView = dialogView.findViewById(R.id.fm_flow_cancel_text);
		collectLayout = (LinearLayout) dialogView.findViewById(R.id.fm_song_collect_layout);
		showLrcLayout = (LinearLayout)dialogView.findViewById(R.id.fm_song_showlrc_layout);
		downloadLayout=(LinearLayout)dialogView.findViewById(R.id.fm_song_download_layout);
		
		cancelView.setOnClickListener(this);
		collectLayout.setOnClickListener(this);
		showLrcLayout.setOnClickListener(this);
		downloadLayout.setOnClickListener(this);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		addContentView(dialogView, params);
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.fm_flow_cancel_text) {
			this.dismiss();

		} else if (vid == R.id.fm_song_collect_layout) {
			com.zaltatro.common.module.fm.FmSongHelper.collectSong(activity,radioEntry.getSongEntry());
			dismiss();
		} else if (vid == R.id.fm_song_showlrc_layout) {
			// With no network the toast is shown and the method returns before dismiss, so the
			// dialog stays open.
			if (!NetworkUtil.isNetworkAvailable(activity)) {
				Toast.makeText(activity.getApplicationContext(),
						R.string.fm_no_network, Toast.LENGTH_SHORT).show();
				return;
			} else {
				if(radioEntry != null) {
					// The broadcast reaches the receiver in PlayItemFragment, which stops the play
					// animation on the pager page whose radio key matches the current channel,
					// before the lyric dialog opens over it.
					activity.sendBroadcast(new Intent(
							"fm_play_page_stop_animition_action"));
					ProgramLyricDialog programLyricDialog = new ProgramLyricDialog(activity,radioEntry);
					programLyricDialog.show();
				}
				// Dismisses even when radioEntry is null, in which case no lyric dialog opens.
				dismiss();
			}
		} else if (vid == R.id.fm_song_download_layout) {
			com.zaltatro.common.module.fm.FmSongHelper.downloadSong(activity,radioEntry.getSongEntry());
			dismiss();
		}
		
	}

	
}
