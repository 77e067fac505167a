/*
 * Launches the app with native graphics, prints the visible texts and a screenshot path, and
 * checks the title and the three tab labels on the main screen.
 */
package com.zaltatro.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zaltatro.android.R;
import com.zaltatro.fm.main.FmLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The start: the launcher opens on the main screen. Also the README's start command: it prints the
 * texts of the screen and writes target/fm-main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void launcherShowsMainScreenWithThreeTabs() throws Exception {
		FmLauncherActivity activity = FmTestSupport.launch();
		final View decor = activity.getWindow().getDecorView();
		// Waits until more than six visible texts appear, giving the screen time to fill in before
		// printing.
		FmTestSupport.waitUntil(() -> FmTestSupport.texts(decor).size() > 6);
		List<String> texts = FmTestSupport.texts(decor);
		System.out.println("Screen texts: " + texts);
		// The file is written under target, relative to the working directory of the run.
		System.out.println("Screenshot: " + FmTestSupport.screenshot(decor, "fm-main-screen.png").getAbsolutePath());

		assertEquals("收音机", ((android.widget.TextView) decor.findViewById(R.id.fm_common_title_txt)).getText().toString());
		assertTrue(texts.contains("附近"));
		assertTrue(texts.contains("全部"));
		assertTrue(texts.contains("我的"));
	}
}
