/*
 * Wraps the QQ share call and maps its callbacks to Handler messages on the main looper, where the
 * owning activity is closed, with a toast for errors. The constructor initialises the platform
 * share object, and the activity must forward onActivityResult so the callbacks arrive. Unlike the
 * QZone wrapper, it shows no toast on success or cancel and does not check whether the activity is
 * already finishing.
 */
package com.zaltatro.fm.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.share.platform.QqShare;
import com.zaltatro.common.share.platform.ShareCancel;
import com.zaltatro.common.share.platform.ShareError;
import com.zaltatro.common.share.platform.ShareListener;
import com.zaltatro.common.share.platform.ShareResult;

public class QqShareHelper {
	private Activity	activity;
	private QqShare	shareHelper		= new QqShare();

	public QqShareHelper(Activity activity) {
		this.activity = activity;
		shareHelper.init();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (shareHelper != null) {
			shareHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void share(String title, String summary, String targetUrl,
			String imgUrl) {
		doShare(title, summary, targetUrl, imgUrl);
	}

	private void doShare(String title, String summary,
			String targetUrl, String imgUrl) {
		shareHelper.share(activity, new ShareListener() {


			@Override
			public void onError(ShareError error) {
				// The error text goes in obj, and case 2 shows it.
				Message message = new Message();
				message.what = 2;
				message.obj = error.getMessage();
				handler.sendMessage(message);
			}

			@Override
			public void onComplete(ShareResult uiResponse) {
				handler.sendEmptyMessage(0);
			}

			@Override
			public void onCancel(ShareCancel cancel)
			{
				handler.sendEmptyMessage(4);
			    
			}
		},  title, summary,
				targetUrl, imgUrl);
	}

	/**
	 * Codes 0 (complete) and 4 (cancel) only finish the activity, and code 2 toasts the error text
	 * and then finishes. Codes 1 and 3 are handled but never sent by the listener here, and any
	 * other code is ignored.
	 */
	Handler	handler	= new Handler(KGCommonApplication.getContext()
			.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				Toast.makeText(KGCommonApplication.getContext(),
						"请安装最新版本的QQ客户端!", Toast.LENGTH_LONG).show();
				break;
			case 0:
				activity.finish();
				break;
			case 2:
				Toast.makeText(KGCommonApplication.getContext(), (String) message.obj,
						Toast.LENGTH_SHORT).show();
				activity.finish();
				break;
			case 3:
				Toast.makeText(KGCommonApplication.getContext(), "网络问题请稍后再试",
						Toast.LENGTH_SHORT).show();
				activity.finish();
				break;
			case 4:
				activity.finish();
				break;

			}
		}
	};
}
