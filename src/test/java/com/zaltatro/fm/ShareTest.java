/*
 * Tests the channel share screen, FmPlayShareActivity, for each target in its grid. setUp captures
 * the two intents that start it. One comes from the first near row's share button, with
 * from_play_page false. The other comes from the player page after playing that row, with
 * from_play_page true and a non-empty screenshot file. Each test builds the screen from an intent,
 * taps a grid cell (0 WeChat friend, 1 timeline, 2 QQ, 3 QZone, 4 Weibo, 5 other apps) and waits
 * for the screen to finish. It then compares what the share stubs recorded in SHARED, or the
 * chooser the screen started, with text() and link().
 */
package com.zaltatro.fm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.share.platform.QZoneShare;
import com.zaltatro.common.share.platform.QqShare;
import com.zaltatro.common.share.platform.ShareError;
import com.zaltatro.common.share.platform.ShareListener;
import com.zaltatro.common.share.platform.ShareResult;
import com.zaltatro.common.share.platform.WeiboShare;
import com.zaltatro.common.share.platform.WeixinShare;
import com.zaltatro.fm.app.PlaybackServiceProxy;
import com.zaltatro.fm.main.FmLauncherActivity;
import com.zaltatro.fm.share.FmPlayShareActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sharing a channel: the share screen is started from a near row's 分享 and from the
 * player page; each test takes one target kind, from both where the two take different paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * A logo URL is this prefix, the radio key and "/160x160"; QQ and QZone receive that URL as
	 * the image.
	 */
	private static final String LOGO = "http://127.0.0.1:18090/fm/image/";
	private Intent rowIntent;
	private Intent pageIntent;

	@After
	public void tearDown() {
		FmTestSupport.resetAppState();
	}

	@Before
	public void setUp() throws Exception {
		FmLauncherActivity activity = FmTestSupport.launchSignedIn();
		final ListView near = (ListView) activity.findViewById(R.id.fm_near_listview);
		FmTestSupport.waitUntil(() -> near.getChildCount() > 2);
		// The share button shows only in an expanded row, hence the more button and the isShown
		// check.
		near.getChildAt(1).findViewById(R.id.fm_near_more_btn_view).performClick(); // expand the row
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertTrue(near.getChildAt(1).findViewById(R.id.fm_near_share).isShown());
		near.getChildAt(1).findViewById(R.id.fm_near_share).performClick();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		// getNextStartedActivity takes the intent off the shadow's list, so the later call for the
		// page's share gets the next one.
		rowIntent = shadowOf(activity).getNextStartedActivity();
		assertFalse(rowIntent.getBooleanExtra("from_play_page", true));

		// The same row is played, so both intents carry the same channel.
		near.performItemClick(near.getChildAt(1), 1, 1);
		FmTestSupport.waitUntil(PlaybackServiceProxy::isPlaying);
		activity.findViewById(R.id.fm_playing_bar).performClick();
		FmTestSupport.idle();
		activity.findViewById(R.id.fm_play_page_share_btn).performClick();
		ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
		pageIntent = shadowOf(activity).getNextStartedActivity();
		assertTrue(pageIntent.getBooleanExtra("from_play_page", false));
		// The screenshot file exists before the share screen starts; Weibo and other apps later
		// send that very path.
		assertTrue(new File(pageIntent.getStringExtra("play_page_screenshot_path")).length() > 0);
	}

	/** Opens the share screen from the intent and taps the target at that grid position. */
	private FmPlayShareActivity share(Intent intent, int position) throws Exception {
		// Each call builds a fresh screen through create, start, resume and visible.
		return tap(Robolectric.buildActivity(FmPlayShareActivity.class, intent).setup().get(), position);
	}

	/** The share runs on a worker thread; every target ends by closing the screen. */
	private static FmPlayShareActivity tap(FmPlayShareActivity share, int position) throws Exception {
		GridView grid = (GridView) share.findViewById(R.id.common_share_grid);
		grid.performItemClick(grid.getChildAt(position), position, position);
		// isFinishing is the one signal that every target gives; idling after it runs the toasts
		// posted along the way.
		FmTestSupport.waitUntil(share::isFinishing);
		FmTestSupport.idle();
		return share;
	}

	private static RadioEntry radio(Intent intent) {
		return intent.getParcelableExtra("radioEntry");
	}

	private static String text(RadioEntry radio) {
		return radio.getProgramName() + "节目很好听哦，小伙伴们都来听一下~";
	}

	private static String link(RadioEntry radio, String source) {
		// Each target tags its link with its own source: weixin, wxquan, qq, qzone, weibo or
		// other.
		return "http://fm.shenghai.example/share/channel/" + radio.getRadioKey() + "/?source=" + source;
	}

	private static String[] last(List<String[]> shared) {
		// The SHARED lists are static and never cleared here, so they grow across tests, and only
		// the newest entry belongs to the share just made.
		return shared.get(shared.size() - 1);
	}

	/** WeChat, QQ and QZone take the row's and the player page's share the same way: the row's here. */
	@Test
	public void weixinFriendAndTimeline() throws Exception {
		RadioEntry radio = radio(rowIntent);
		share(rowIntent, 0);
		// Index 4 is the thumbnail's byte count, which varies, so only the first four fields are
		// compared and the count only has to be positive.
		String[] friend = last(WeixinShare.SHARED);
		assertArrayEquals(new String[] { "friend", link(radio, "weixin"), radio.getChannelName(), text(radio) },
				Arrays.copyOf(friend, 4));
		assertTrue(Integer.parseInt(friend[4]) > 0);
		share(rowIntent, 1);
		assertArrayEquals(new String[] { "timeline", link(radio, "wxquan"), radio.getChannelName(), text(radio) },
				Arrays.copyOf(last(WeixinShare.SHARED), 4));
	}

	@Test
	public void qqSharesAndToastsTheErrorItGets() throws Exception {
		RadioEntry radio = radio(rowIntent);
		share(rowIntent, 2);
		assertArrayEquals(new String[] { radio.getChannelName(), text(radio), link(radio, "qq"),
				LOGO + radio.getRadioKey() + "/160x160" }, last(QqShare.SHARED));

		// On a fresh screen, reflection swaps the QQ helper's shareHelper for one that reports an
		// error; the screen must toast that error's message.
		FmPlayShareActivity share = Robolectric.buildActivity(FmPlayShareActivity.class, rowIntent).setup().get();
		ReflectionHelpers.setField(ReflectionHelpers.getField(share, "qqHelper"), "shareHelper", new QqShare() {
			@Override
			public void share(Activity activity, ShareListener listener, String title, String summary,
					String targetUrl, String imageUrl) {
				listener.onError(new ShareError("QQ 未登录"));
			}
		});
		tap(share, 2);
		assertEquals("QQ 未登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void qzoneToastsSuccessAndClosesOnOtherCodes() throws Exception {
		RadioEntry radio = radio(rowIntent);
		// Clears toasts so the 分享成功 checked below comes from this share.
		ShadowToast.reset();
		share(rowIntent, 3);
		assertArrayEquals(new String[] { radio.getChannelName(), text(radio), link(radio, "qzone"),
				LOGO + radio.getRadioKey() + "/160x160" }, last(QZoneShare.SHARED));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		FmPlayShareActivity share = Robolectric.buildActivity(FmPlayShareActivity.class, rowIntent).setup().get();
		ReflectionHelpers.setField(ReflectionHelpers.getField(share, "qzoneHelper"), "shareHelper", new QZoneShare() {
			@Override
			public void share(Activity activity, ShareListener listener, String title, String summary,
					String targetUrl, String imageUrl) {
				// Code 3 is neither 1 nor 2. The test passes if tap() returns, meaning the screen
				// still finishes; no toast is asserted.
				listener.onComplete(new ShareResult(3, null));
			}
		});
		tap(share, 3);
	}

	@Test
	public void weiboWithScreenshotFromPlayerPageAndLogoFromRow() throws Exception {
		// Both intents give the same text but different images: the row gives a non-empty image
		// file, and the page sends its screenshot path itself.
		for (Intent intent : new Intent[] { rowIntent, pageIntent }) {
			RadioEntry radio = radio(intent);
			share(intent, 4);
			String[] shared = last(WeiboShare.SHARED);
			assertEquals("<<" + radio.getChannelName() + ">>" + text(radio) + "（来自#声海安卓版#） " + link(radio, "weibo"),
					shared[1]);
			assertTrue(new File(shared[0]).length() > 0);
			if (intent == pageIntent) {
				assertEquals(intent.getStringExtra("play_page_screenshot_path"), shared[0]);
			}
		}
	}

	@Test
	public void otherAppsGetChooserWithTextAndImage() throws Exception {
		// EXTRA_TEXT joins text and link with no separator, and the image goes as a file Uri in
		// EXTRA_STREAM.
		for (Intent intent : new Intent[] { rowIntent, pageIntent }) {
			RadioEntry radio = radio(intent);
			Intent send = chooserSend(share(intent, 5));
			assertEquals(text(radio) + link(radio, "other"), send.getStringExtra(Intent.EXTRA_TEXT));
			File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
			assertTrue(image.length() > 0);
			if (intent == pageIntent) {
				assertEquals(intent.getStringExtra("play_page_screenshot_path"), image.getPath());
			}
		}
		// the logo cannot be had: the text goes alone, without the earlier share's image
		FmTestSupport.withReply("listen.fm.channel.default", 404, "", () -> {
			Intent send = chooserSend(share(rowIntent, 5));
			// Null shows that the image from the loop's earlier shares is not reused when this
			// logo fails.
			assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
			return null;
		});
	}

	private static Intent chooserSend(FmPlayShareActivity share) {
		// The share screen's shadow holds the chooser it started; the SEND intent inside it
		// carries the text and image.
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}
}
