// Stand-in for the Weibo share SDK wrapper: no Weibo client here, so a share is recorded in
// SHARED ({imagePath, text}) and completed at once, which closes the share screen as the
// returning Weibo flow would.
package com.zaltatro.common.share.platform;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeiboShare {

	public static final List<String[]> SHARED = Collections.synchronizedList(new ArrayList<String[]>());

	private final Activity activity;

	public WeiboShare(Activity activity) {
		this.activity = activity;
	}

	public void share(String imagePath, String text) {
		SHARED.add(new String[] { imagePath, text });
		activity.finish();
	}

	/** The stand-in completes in share(), so no result comes back through the activity. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
