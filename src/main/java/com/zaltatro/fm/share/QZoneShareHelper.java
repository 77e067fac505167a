/*
 * Wraps the QZone share call and turns its callbacks into Handler messages on the main looper,
 * where a toast is shown and the owning activity is closed. The constructor initialises the
 * platform share object, and share posts one item. The activity must forward onActivityResult here
 * so the platform can deliver its callbacks. The codes sent are 1 for success, 2 for error text, 3
 * for cancel text and 0 for no toast.
 */
package com.zaltatro.fm.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zaltatro.android.R;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.share.platform.QZoneShare;
import com.zaltatro.common.share.platform.ShareCancel;
import com.zaltatro.common.share.platform.ShareError;
import com.zaltatro.common.share.platform.ShareListener;
import com.zaltatro.common.share.platform.ShareResult;
import com.zaltatro.common.utils.LogUtil;

public class QZoneShareHelper {
    private Activity	activity;
    private QZoneShare	shareHelper		= new QZoneShare();

    public QZoneShareHelper(Activity activity) {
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
			Message message = new Message();
			message.what = 2;
			message.obj = error.getMessage();
			handler.sendMessage(message);
	    }

	    @Override
	    public void onComplete(ShareResult uiResponse) {
			// Code 1 (success) and code 2 (failure with message) are toasted. Any other code
			// only closes the activity.
			switch (uiResponse.getCode()) {
			case 1:
			    handler.sendEmptyMessage(1);
			    break;
			case 2:
			    Message message = Message.obtain();
			    message.what = 2;
			    message.obj = uiResponse.getMessage();
			    handler.sendMessage(message);
			    break;
			default:
			    handler.sendEmptyMessage(0);
			    break;
			}
	    }

	    @Override
	    public void onCancel(ShareCancel cancel) {
		// A cancel is sent as code 3 with the fixed 取消分享 text, so it reaches the same toast path
		// as errors.
		LogUtil.log("IRequestListener.onCancle:");
		Message message = new Message();
		message.what = 3;
		message.obj = "取消分享";
		handler.sendMessage(message);

	    }
	}, title, summary, targetUrl,
		imgUrl);
    }

    /**
     * Bound to the application's main looper, so callbacks arriving on any thread are handled on
     * the UI thread. Once the activity is finishing, messages are ignored. Otherwise every
     * message, known code or not, ends with finish after an optional toast.
     */
    private Handler	handler	= new Handler(KGCommonApplication.getContext()
	    .getMainLooper()) {
	@Override
	public void handleMessage(Message message) {
	    if (!activity.isFinishing()) {
		switch (message.what) {
		case 1:
		    Toast.makeText(KGCommonApplication.getContext(),
			    R.string.share_success, Toast.LENGTH_SHORT).show();
		    break;
		case 2:
		case 3:
		    Toast.makeText(KGCommonApplication.getContext(), (String) message.obj,
			    Toast.LENGTH_SHORT).show();
		    break;
		case 5:
		    Toast.makeText(KGCommonApplication.getContext(), (String) message.obj,
			    Toast.LENGTH_SHORT).show();
		    break;
		default:
		    break;
		}
		activity.finish();
	    }
	}
    };
}
