package com.zaltatro.fm.common;

import com.zaltatro.common.network.handler.ResponseHandler;

/**
 * 以字节数组接收响应的处理器基类；T 为 getResponseData 填充的结果类型
 */
public abstract class BaseResponseHandler<T> implements ResponseHandler {
}
