package com.zaltatro.common.config;

/**
 * 配置键集合的标记接口，各模块的键常量接口继承它
 */
public interface ConfigKeys {
}
