// Stand-in for the WeChat share SDK wrapper: reports an installed client that supports timeline
// shares and records each share in SHARED ({"timeline"|"friend", url, title, desc, thumb byte count}).
package com.zaltatro.common.share.platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeixinShare {

	/** API level of a client that can share to the timeline. */
	public static final int TIMELINE_API_VERSION = 0x21020001;

	public static final List<String[]> SHARED = Collections.synchronizedList(new ArrayList<String[]>());

	public boolean isInstalled() {
		return true;
	}

	public int getSupportApiVersion() {
		return TIMELINE_API_VERSION;
	}

	public boolean share(boolean timeline, String url, String title, String desc, byte[] thumb) {
		SHARED.add(new String[] { timeline ? "timeline" : "friend", url, title, desc,
				String.valueOf(thumb == null ? 0 : thumb.length) });
		return true;
	}
}
