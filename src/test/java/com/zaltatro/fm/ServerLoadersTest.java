package com.zaltatro.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.fm.radio.ChannelKeysLoader;
import com.zaltatro.fm.radio.ChannelResponse;
import com.zaltatro.fm.radio.LocationChannelLoader;
import com.zaltatro.fm.radio.SongLoader;
import com.zaltatro.stub.server.FmStandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

/**
 * The app's loaders, through its settings and network client, against the FM stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLoadersTest {

	@Before
	public void startServer() {
		FmStandInServer.start();
	}

	/** 北京 (category 7) → its channels; their keys → the same channels and the songs on air. */
	@Test
	public void categoryChannelsThenProgrammesAndSongsByKeys() throws Exception {
		ChannelResponse byLocation = new LocationChannelLoader(KGCommonApplication.getContext())
				.loadChannelsByLocation(7);
		assertTrue(byLocation.isSuccess());
		List<RadioEntry> channels = byLocation.getChannels();
		assertEquals(12, channels.size());
		StringBuilder keys = new StringBuilder();
		for (RadioEntry c : channels) {
			assertTrue(c.getChannelName(), c.getChannelName().startsWith("北京"));
			assertFalse(c.getFrequency().isEmpty());
			assertFalse(c.getProgramName().isEmpty());
			assertTrue(c.getImageUrl().endsWith("/fm/image/" + c.getRadioKey() + "/160x160"));
			keys.append(keys.length() == 0 ? "" : "*").append(c.getRadioKey());
		}
		RadioEntry first = channels.get(0);
		assertEquals(7001, first.getRadioKey());
		assertEquals("北京新闻广播", first.getChannelName());

		ChannelResponse byKeys = ChannelKeysLoader.getInstance().loadChannels(keys.toString());
		assertTrue(byKeys.isSuccess());
		assertEquals(channels.size(), byKeys.getChannels().size());
		for (int i = 0; i < channels.size(); i++) {
			RadioEntry a = channels.get(i), b = byKeys.getChannels().get(i);
			assertEquals(a.getRadioKey(), b.getRadioKey());
			assertEquals(a.getChannelName(), b.getChannelName());
			assertEquals(a.getFrequency(), b.getFrequency());
			assertEquals(a.getProgramName(), b.getProgramName());
		}

		HashMap<Long, SongEntry> songs = SongLoader.getInstance().loadSongs(keys.toString());
		assertEquals(channels.size(), songs.size());
		for (RadioEntry c : channels) {
			SongEntry song = songs.get(c.getRadioKey());
			assertFalse(song.getSongName().isEmpty());
			assertFalse(song.getSinger().isEmpty());
			assertTrue(song.getLyricUrl().endsWith(".lrc"));
		}
	}

	/** Unknown keys and categories get empty lists; the loaders report no data instead of failing. */
	@Test
	public void unknownKeysGiveNoData() throws Exception {
		ChannelResponse byKeys = ChannelKeysLoader.getInstance().loadChannels("424242");
		assertFalse(byKeys.isSuccess());
		assertTrue(byKeys.getChannels().isEmpty());
		assertNull(SongLoader.getInstance().loadSongs("424242"));
		ChannelResponse byLocation = new LocationChannelLoader(KGCommonApplication.getContext())
				.loadChannelsByLocation(424242);
		assertFalse(byLocation.isSuccess());
		assertNotNull(byLocation.networkInfo);
	}
}
