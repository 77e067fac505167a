// Stand-in for the share SDKs' result listener (QQ / QZone UI listener shape); the SDKs cannot be had here.
package com.zaltatro.common.share.platform;

public interface ShareListener {

	void onComplete(ShareResult result);

	void onError(ShareError error);

	void onCancel(ShareCancel cancel);
}
