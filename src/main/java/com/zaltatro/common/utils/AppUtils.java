/*
 * Shows two small user prompts: a login dialog and a short offline toast. The dialog's positive
 * button sets the shared login flag through LoginChecker.
 */
package com.zaltatro.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.zaltatro.android.R;
import com.zaltatro.common.login.LoginChecker;

public class AppUtils {

	/**
	 * 提示需要登录；确认即登录
	 */
	public static void showLoginPrompt(Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.fm_login_prompt_title)
				.setMessage(R.string.fm_login_prompt_message)
				.setPositiveButton(R.string.fm_login_prompt_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming only sets the login flag to true. The negative button just
						// closes the dialog and leaves the flag unchanged.
						LoginChecker.setLoggedIn(true);
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.fm_login_prompt_cancel, null)
				.show();
	}

	/** 离线模式下不能联网 */
	public static void showOfflineTip(Context context) {
		Toast.makeText(context, R.string.fm_offline_tip, Toast.LENGTH_SHORT).show();
	}
}
