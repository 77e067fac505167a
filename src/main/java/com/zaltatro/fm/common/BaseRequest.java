/*
 * Base class for request descriptions. Subclasses supply the URL, method, body and module name.
 * This class holds optional parameters that are turned into path segments in insertion order.
 */
package com.zaltatro.fm.common;

import org.apache.http.HttpEntity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一次请求：地址、方法、请求体，以及按插入顺序排列的参数
 */
public abstract class BaseRequest {

	private LinkedHashMap<String, Object> params;

	public void setParams(LinkedHashMap<String, Object> params) {
		this.params = params;
	}

	/**
	 * 参数按插入顺序拼成路径后缀，每个值前加 "/"：{"0":"v7","1":"program_list","2":"1*2"} 得到
	 * "/v7/program_list/1*2"；没有参数时为 ""
	 */
	public String getParamsString() {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				// Keys are ignored and only values are used; a null value appends "/null".
				sb.append('/').append(param.getValue());
			}
		}
		return sb.toString();
	}

	public abstract String getUrl();

	public abstract String getRequestType();

	/** POST 请求体，GET 时为 null */
	public abstract HttpEntity getPostRequestEntity();

	public abstract String getRequestModuleName();
}
