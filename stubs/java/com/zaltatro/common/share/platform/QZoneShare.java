// Stand-in for the QZone share SDK wrapper: no QQ client here, so a share is recorded in SHARED
// ({title, summary, targetUrl, imageUrl}) and answered to the listener as completed (code 1).
package com.zaltatro.common.share.platform;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QZoneShare {

	public static final List<String[]> SHARED = Collections.synchronizedList(new ArrayList<String[]>());

	/** Nothing to set up without the SDK's app id registration. */
	public void init() {
	}

	public void share(Activity activity, ShareListener listener, String title, String summary,
			String targetUrl, String imageUrl) {
		SHARED.add(new String[] { title, summary, targetUrl, imageUrl });
		listener.onComplete(new ShareResult(1, "shared"));
	}

	/** The stand-in answers at once in share(), so no result comes back through the activity. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
