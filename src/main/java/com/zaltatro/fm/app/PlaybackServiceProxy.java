/*
 * Wraps the background playback service behind static methods. They reach KGFmPlaybackServiceUtil
 * by class name through reflection, so this class has no compile-time reference to it. Each call
 * looks up the class and the named static method again, then invokes it with null as the receiver.
 * It catches every exception and only prints the stack trace. Failures therefore never reach the
 * caller: commands do nothing, and queries return false, 0 or null.
 */
package com.zaltatro.fm.app;

import com.zaltatro.common.module.fm.IFmPlayStateListener;
import com.zaltatro.common.module.fm.model.RadioEntry;

import java.lang.reflect.Method;

/**
 * 背景播放服务代理
 */
public class PlaybackServiceProxy {

    /**
     * 开始播放
     */
    public static void play() {
        // Class.forName throws when the service class is absent, and getMethod throws when the
        // name or parameter types do not match. invoke wraps anything the service throws in
        // InvocationTargetException. The single catch swallows all of these alike.
        try {
            Class<?> clazz = Class.forName("com.zaltatro.framework.service.fm.KGFmPlaybackServiceUtil");
            Method method = clazz.getMethod("playKGFm");
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 暂停播放
     */
    public static void pause() {
        try {
            Class<?> clazz = Class.forName("com.zaltatro.framework.service.fm.KGFmPlaybackServiceUtil");
            Method method = clazz.getMethod("pauseKGFm");
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 结束播放
     */
    public static void stop() {
        try {
            Class<?> clazz = Class.forName("com.zaltatro.framework.service.fm.KGFmPlaybackServiceUtil");
            Method method = clazz.getMethod("stopKGFm");
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否正在播放
     */
    public static boolean isPlaying() {
        boolean isPlaying = false;
        try {
            Class<?> clazz = Class.forName("com.zaltatro.framework.service.fm.KGFmPlaybackServiceUtil");
            Method method = clazz.getMethod("isKGFmPlaying");
            // If the service returns null, unboxing it throws NullPointerException; that exception
            // is caught, so the result falls back to false.
            isPlaying = (Boolean) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPlaying;
    }

    /**
     * 是否正在缓冲
     */
    public static boolean isBuffering() {
        boolean isBuffering = false;
        try {
            Class<?> clazz = Class.forName("com.zaltatro.framework.service.fm.KGFmPlaybackServiceUtil");
            Method method = clazz.getMethod("isKGFmBuffering");
            isBuffering = (Boolean) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isBuffering;
    }

    /**
     * 设置电台列表数据源
     *
     * @param channel  电台列表
     * @param position 起始播放的索引
     */
    public static void setDataSource(RadioEntry[] channel, int position) {
        try {
            Class<?> clazz = Class.forName("com.zaltatro.framework.service.fm.KGFmPlaybackServiceUtil");
            // getMethod matches parameter types exactly, so the service method must take a
            // RadioEntry array and a primitive int. position is boxed for invoke and unboxed again
            // by reflection.
            Method method = clazz.getMethod("setKGFmDataSource", new Class[] { RadioEntry[].class, int.class });
            method.invoke(null, channel, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加播放状态监听
     */
    public static void addPlayStateListener(IFmPlayStateListener listener) {
        try {
            Class<?> clazz = Class.forName("com.zaltatro.framework.service.fm.KGFmPlaybackServiceUtil");
            // The lookup uses this exact method name and the IFmPlayStateListener parameter. If
            // either differs in the service, the call does nothing apart from printing the stack
            // trace.
            Method method = clazz.getMethod("addKGKGFmPlayStateListener",new Class[] { IFmPlayStateListener.class });
            method.invoke(null, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 移除播放状态监听
     */
    public static void removePlayStateListener(IFmPlayStateListener listener) {
        try {
            Class<?> clazz = Class.forName("com.zaltatro.framework.service.fm.KGFmPlaybackServiceUtil");
            Method method = clazz.getMethod("removeKGKGFmPlayStateListener",new Class[] { IFmPlayStateListener.class });
            method.invoke(null, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前播放频道id
     */
    public static long getCurrentChannelId() {
        // Stays 0 if the lookup or the call fails.
        long channelId = 0l;
        try {
            Class<?> clazz = Class.forName("com.zaltatro.framework.service.fm.KGFmPlaybackServiceUtil");
            Method method = clazz.getMethod("getKGFmCurrentChannelId");
            channelId = (Long) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channelId;
    }

    /**
     * 播放下一个节目
     */
    public static void next(int from) {
        try {
            Class<?> clazz = Class.forName("com.zaltatro.framework.service.fm.KGFmPlaybackServiceUtil");
            // int.class rather than Integer.class, so the lookup finds only a method declared with
            // a primitive int parameter.
            Method method = clazz.getMethod("nextKGFm", new Class[] { int.class });
            method.invoke(null, from);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放上一个节目
     */
    public static void prev(int from) {
        try {
            Class<?> clazz = Class.forName("com.zaltatro.framework.service.fm.KGFmPlaybackServiceUtil");
            Method method = clazz.getMethod("prevKGFm", new Class[] { int.class });
            method.invoke(null, from);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取正在播放电台所在的位置
     */
    public static int getQueuePosition() {
        // A failed call also returns 0, the same value as the first queue position, so a failure
        // reads as the first entry.
        int position = 0;
        try {
            Class<?> clazz = Class.forName("com.zaltatro.framework.service.fm.KGFmPlaybackServiceUtil");
            Method method = clazz.getMethod("getKGFmQueuePosition");
            position = (Integer) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return position;
    }

    /**
     * 获取播放的电台列表
     */
    public static RadioEntry[] getQueue() {
        // Returns null on failure, so callers must check the result before indexing it.
        RadioEntry[] radioList = null;
        try {
            Class<?> clazz = Class.forName("com.zaltatro.framework.service.fm.KGFmPlaybackServiceUtil");
            Method method = clazz.getMethod("getKGFmQueue");
            radioList = (RadioEntry[]) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return radioList;
    }

    /**
     * 当前播放器是否是背景播放器
     */
    public static boolean isCurrentUsePlayer(){
        // Also false on failure, so a missing service reads the same as not using this player.
        boolean isCurrentUsePlayer = false;
        try {
            Class<?> clazz = Class.forName("com.zaltatro.framework.service.fm.KGFmPlaybackServiceUtil");
            Method method = clazz.getMethod("isCurrentUseKGFmPlayer");
            isCurrentUsePlayer = (Boolean) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isCurrentUsePlayer;
    }
}
