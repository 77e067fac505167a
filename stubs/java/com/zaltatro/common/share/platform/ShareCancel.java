// Stand-in for the share SDKs' cancel notice (the user backed out of the share).
package com.zaltatro.common.share.platform;

public class ShareCancel {
}
