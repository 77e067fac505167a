/*
 * Checks in turn that Weixin is installed, that it supports timeline posts when one is asked for,
 * and that a network is available, and shows a toast for the first check that fails. When all
 * checks pass, it builds a thumbnail and hands the link, title, text and thumbnail to the Weixin
 * share object. Toasts go through runOnUiThread, so they reach the UI thread whichever thread
 * calls share.
 */
package com.zaltatro.fm.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.zaltatro.android.R;
import com.zaltatro.common.share.platform.WeixinShare;
import com.zaltatro.common.util.BitmapUtil;
import com.zaltatro.common.utils.GraphicsUtil;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.common.utils.NetworkUtil;
import com.tencent.mm.sdk.platformtools.Util;

public class WeixinShareHelper {
    private static final int	defaultIconRes	= R.drawable.default_mv_icon;
    private Context				context;
    private WeixinShare			weixinApi		= null;

    public WeixinShareHelper(Context context) {
	this.context = context;
	weixinApi = new WeixinShare();
    }

    public void share(final Activity activity, final boolean isTimeLine,
	    final String title, final String desc,
	    final String thumbUrl, final String shareUrl) {
	if (!weixinApi.isInstalled()) {
	    LogUtil.log("wei xin not founded");
	    activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    Toast.makeText(context.getApplicationContext(),
			    "请安装最新版本的微信!", Toast.LENGTH_LONG).show();
		}
	    });

	} else if (isTimeLine
		&& weixinApi.getSupportApiVersion() < WeixinShare.TIMELINE_API_VERSION) {
	    LogUtil.log("wei xin friend not suppored");
	    activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    Toast.makeText(context.getApplicationContext(),
			    "请安装最新版本的微信!", Toast.LENGTH_LONG).show();
		}
	    });
	} else if (!NetworkUtil.isNetworkAvailable(activity)) {
	    activity.runOnUiThread(new Runnable() {

		@Override
		public void run() {
		    Toast.makeText(context.getApplicationContext(), "网络问题请稍后再试", Toast.LENGTH_LONG).show();
		}
	    });
	} else {
	    // thumbData stays null only if both the downloaded image and the fallback drawable fail to
	    // decode.
	    byte[] thumbData = null;
	    Bitmap iconBitmap = BitmapUtil.loadBitmap(thumbUrl);
	    if (null != iconBitmap) {
		// The downloaded image is scaled to 150 by 150 before encoding, and the original is
		// recycled once the bytes are made.
		Bitmap scaledBitmap = GraphicsUtil.scaleBitmap(iconBitmap, 150, 150);
		thumbData = Util.bmpToByteArray(scaledBitmap, true);
		iconBitmap.recycle();
	    } else {
		// Fallback when the link gives no image: the default avatar drawable, encoded at its own
		// size without scaling.
		Bitmap bitmapResource = BitmapFactory.decodeResource(
			context.getResources(),
			R.drawable.playing_bar_default_avatar);
		if (null != bitmapResource) {
		    thumbData = Util.bmpToByteArray(bitmapResource, true);
		}
	    }
	    weixinApi.share(isTimeLine, shareUrl, title,
		    desc, thumbData);
	}
    }
}
