/*
 * Holds the configuration keys for the FM module. Each key is a ConfigKey wrapping a dotted name
 * under the "listen.fm" prefix, grouped here by channel, resources, lists, stats and URLs. Other
 * code reads a value by passing a key to ConfigManager.getConfig, as FMNetworkRequester does with
 * CHANNEL_DEFAULT when it builds request URLs.
 */
package com.zaltatro.fm.app;

public interface FMChannelKeys extends com.zaltatro.common.config.ConfigKeys {

    /**
     * Interface fields are public, static and final even without the modifiers, so each key object
     * is built once, when the interface is first initialized. RequestPackage.getUrl reads
     * CHANNEL_DEFAULT and puts its value in front of the request parameters.
     */
    public static final com.zaltatro.common.config.ConfigKey CHANNEL_DEFAULT = new com.zaltatro.common.config.ConfigKey("listen.fm.channel.default");
    public static final com.zaltatro.common.config.ConfigKey CHANNEL_BACKUP = new com.zaltatro.common.config.ConfigKey("listen.fm.channel.backup");

    public static final com.zaltatro.common.config.ConfigKey RES_DOWNLOAD = new com.zaltatro.common.config.ConfigKey("listen.fm.res.download");
    public static final com.zaltatro.common.config.ConfigKey IMAGE_LOGO_PRE = new com.zaltatro.common.config.ConfigKey("listen.fm.image.logopre");

    public static final com.zaltatro.common.config.ConfigKey RANK_LOCATION = new com.zaltatro.common.config.ConfigKey("listen.fm.rank.location");
    public static final com.zaltatro.common.config.ConfigKey RANK_LIST = new com.zaltatro.common.config.ConfigKey("listen.fm.rank.list");
    public static final com.zaltatro.common.config.ConfigKey PROGRAM_LIST = new com.zaltatro.common.config.ConfigKey("listen.fm.program.list");
    public static final com.zaltatro.common.config.ConfigKey SOUNDHOUND_LIST = new com.zaltatro.common.config.ConfigKey("listen.fm.soundhound.list");
    public static final com.zaltatro.common.config.ConfigKey PROGRAM_CHANNEL_DATE_LIST = new com.zaltatro.common.config.ConfigKey("listen.fm.program.channeldatelist");

    public static final com.zaltatro.common.config.ConfigKey STATS_KPI = new com.zaltatro.common.config.ConfigKey("listen.fm.stats.kpi");
    public static final com.zaltatro.common.config.ConfigKey STATS_REALTIME = new com.zaltatro.common.config.ConfigKey("listen.fm.stats.realtime");
    public static final com.zaltatro.common.config.ConfigKey STATS_PERFORMANCE = new com.zaltatro.common.config.ConfigKey("listen.fm.stats.performance");

    public static final com.zaltatro.common.config.ConfigKey URL_SINGER_SONG = new com.zaltatro.common.config.ConfigKey("listen.fm.url.singersong");

}
