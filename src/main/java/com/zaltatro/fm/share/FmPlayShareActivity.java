/*
 * Builds share text and a link for a radio channel from the launching intent, then sends them to
 * the target picked in the share list, or to the system chooser. initData fills the shared fields
 * once in onCreate: the title, the content, the base link, the screenshot flag and its path. Each
 * shareTo method reads these fields and appends its own source tag to the link. The QQ and QZone
 * helpers are built up front so onActivityResult can pass results on, while the Weibo helper is
 * created only when that target is picked. The Weixin and generic paths close the activity at
 * once, and the QQ and QZone helpers close it from their callbacks.
 */
package com.zaltatro.fm.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zaltatro.android.R;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.share.platform.WeiboShare;
import com.zaltatro.common.share.ui.AbsShareActivity;
import com.zaltatro.common.share.ui.ShareItem;
import com.zaltatro.common.util.BitmapUtil;
import com.zaltatro.common.util.StorageUtil;
import com.zaltatro.fm.util.DeviceUtils;

import java.io.File;

public class FmPlayShareActivity extends AbsShareActivity {

	private Activity					activity;
	private RadioEntry					radioEntry;

	/**
	 * When true, the Weibo and generic paths share the play page screenshot at screenshotPath
	 * instead of the channel image.
	 */
	private boolean						fromPlayPage;
	private String						screenshotPath;
	private String						shareTitle;
	private String						shareUrl;
	private String						shareContent;

	/**
	 * Used only in the Weibo text, between the title and the tagged link.
	 */
	private String						sourceSuffix;

	private WeiboShare					weiboHelper		= null;
	private QqShareHelper				qqHelper		= null;
	private QZoneShareHelper			qzoneHelper		= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();

	}

	/**
	 * With a channel named X and program 早间新闻节目, the title becomes <<X>>早间新闻 followed by the
	 * invitation. The link ends in ?source= so each target can append its tag, such as weibo or
	 * qq. Without a channel, both texts are a generic invitation and the link is empty.
	 */
	private void initData() {

		activity = this;

		Intent intent = getIntent();
		fromPlayPage = intent.getBooleanExtra("from_play_page", false);
		screenshotPath = intent.getStringExtra("play_page_screenshot_path");

		radioEntry = intent.getParcelableExtra("radioEntry");

		sourceSuffix = "（来自#声海安卓版#）";

		if (null != radioEntry) {
			shareTitle = "<<" + radioEntry.getChannelName() + ">>"
					+ stripProgramSuffix(radioEntry.getProgramName()) + "节目很好听哦，小伙伴们都来听一下~";
			shareContent = stripProgramSuffix(radioEntry.getProgramName())
					+ "节目很好听哦，小伙伴们都来听一下~";
			shareUrl = "http://fm.shenghai.example/share/channel/" + radioEntry.getRadioKey()
					+ "/?source=";
		} else {

			shareTitle = "声海收音机直播很好听哦，小伙伴们都来听一下~";
			shareContent = "声海收音机直播很好听哦，小伙伴们都来听一下~";
			shareUrl = "";

		}

		// Built before any item is picked, so onActivityResult always has them to forward to.
		qqHelper = new QqShareHelper(activity);
		qzoneHelper = new QZoneShareHelper(activity);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (null != weiboHelper) {
			weiboHelper.onActivityResult(requestCode, resultCode, data);
		}
		if (null != qzoneHelper) {
			qzoneHelper.onActivityResult(requestCode, resultCode, data);
		} else if (null != qqHelper) {
			qqHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected boolean onShareItemSelected(ShareItem item) {
		switch (item.getType()) {
		case 0:
			shareToWeixin(false);
			break;
		case 1:
			shareToWeixin(true);
			break;
		case 3:
			shareToQq();
			break;
		case 4:
			shareToQzone();
			break;
		case 5:
			shareToWeibo();
			break;
		case 6:
			shareToOther();
			break;
		}
		return true;
	}

	//微博
	private void shareToWeibo() {
		// Kept in the field, not a local, so later onActivityResult calls reach this helper.
		weiboHelper = new WeiboShare(activity);
		// From the play page the screenshot is the image. Otherwise the saved channel logo, or an
		// empty image path and only the text when it could not be saved.
		if (fromPlayPage) {
			weiboHelper.share(screenshotPath,
					shareTitle + sourceSuffix + " " + shareUrl + "weibo");
		} else {
			Bitmap bitmap = BitmapUtil.loadBitmap(DeviceUtils
					.getRadioImageUrl(radioEntry.getRadioKey()));
			String savePath = StorageUtil.getShareImagePath();
			String imagePath = "";
			if (bitmap != null) {
				boolean succ = BitmapUtil.saveBitmap(bitmap, savePath,
						Bitmap.CompressFormat.JPEG);
				if (succ) {
					imagePath = savePath;
				}
			}
			weiboHelper.share(imagePath, shareTitle + sourceSuffix + " " + shareUrl + "weibo");
		}
	}

	//微信好友、朋友圈
	private void shareToWeixin(boolean timeLine) {
		WeixinShareHelper weixinHelper = new WeixinShareHelper(
				activity.getApplicationContext());
		if (timeLine) {
			weixinHelper.share(activity, timeLine, radioEntry.getChannelName(), shareContent,
					DeviceUtils.getRadioImageUrl(radioEntry.getRadioKey()), shareUrl
							+ "wxquan");
		} else {
			weixinHelper.share(activity, timeLine, radioEntry.getChannelName(), shareContent,
					DeviceUtils.getRadioImageUrl(radioEntry.getRadioKey()), shareUrl
							+ "weixin");
		}
		finish();
	}

	//QQ空间
	private void shareToQzone() {
		qzoneHelper.share(radioEntry.getChannelName(), shareContent, shareUrl + "qzone",
				DeviceUtils.getRadioImageUrl(radioEntry.getRadioKey()));
	}

	//QQ好友
	private void shareToQq() {
		qqHelper.share(radioEntry.getChannelName(), shareContent, shareUrl + "qq",
				DeviceUtils.getRadioImageUrl(radioEntry.getRadioKey()));
	}

	//其他
	private void shareToOther() {
		shareByIntent(activity, radioEntry.getChannelName(), shareContent,
				DeviceUtils.getRadioImageUrl(radioEntry.getRadioKey()),
				shareUrl + "other");
		finish();
	}

	private void shareByIntent(final Context context, String title,
			String content, String img, String url) {

		String iconPath;
		// The screenshot is reused as is. Otherwise the channel image is downloaded and written to
		// the share image path, cleared first of an earlier share's file, before the file is checked.
		if (fromPlayPage) {
			iconPath = screenshotPath;
		} else {
			Bitmap iconBitmap = BitmapUtil.loadBitmap(img);
			iconPath = StorageUtil.getShareImagePath();
			new File(iconPath).delete();
			BitmapUtil.saveBitmap(iconBitmap, iconPath, Bitmap.CompressFormat.JPEG);
		}
		File iconFile = new File(iconPath);

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (iconFile.exists()) {
			shareIntent
					.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(iconFile));
			shareIntent.putExtra(Intent.EXTRA_TEXT, content + url);
			shareIntent.setType("image/*");
			context.startActivity(Intent.createChooser(shareIntent,
					context.getString(R.string.share_chooser_title)));
		} else {
			shareIntent.putExtra(Intent.EXTRA_TEXT, content + url);
			shareIntent.setType("text/*");
			context.startActivity(Intent.createChooser(shareIntent,
					context.getString(R.string.share_chooser_title)));
		}

	}

	//去掉结尾的 节目 二字
	private String stripProgramSuffix(String str) {
		if (!TextUtils.isEmpty(str)) {
			if (str.endsWith("节目")) {
				return str.substring(0, str.length() - 2);
			}
		} else {
			str = "直播";
		}
		return str;
	}
}
