/*
 * Namespace for HTTP constants.
 */
package com.zaltatro.common.network;

/**
 * HTTP 协议相关的常量
 */
public class HttpProtocol {

	/** 响应内容交给处理器的形式 */
	public enum ResponseType {
		/**
		 * The only form offered: the body as a byte array.
		 */
		BYTES
	}
}
