/*
 * Exposes the FM module to the rest of the app through IFMModule. The class holds no state, and
 * each method forwards to a single helper: reporters for stats, PollManager for the now-playing
 * text, UrlPrefs and PlayDataPrefs for stored settings, RadioPlaylistManager and RadioDbHelper for
 * channels and recent plays, CollectManager for favourites, FMController for lifecycle and
 * location, and DbFileManager for unpacking resources.
 */
package com.zaltatro.fm.app;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.db.dao.RadioDbHelper;
import com.zaltatro.fm.mycenter.CollectManager;
import com.zaltatro.fm.play.helper.RadioPlaylistManager;
import com.zaltatro.fm.poll.PollManager;
import com.zaltatro.fm.prefs.PlayDataPrefs;
import com.zaltatro.fm.prefs.UrlPrefs;
import com.zaltatro.fm.resource.DbFileManager;
import com.zaltatro.fm.stats.PerformanceReporter;
import com.zaltatro.fm.stats.RealTimeReporter;
import com.zaltatro.fm.statistics.KpiReporter;

/**
 * 提供给外界调用的便利方法
 */
public class FMMethods implements com.zaltatro.common.module.fm.IFMModule {

    public void reportKpi(int stype, long listenTimes, long validTimes, int playType, int collect){
        KpiReporter.getInstance(KGCommonApplication.getContext()).report(stype, listenTimes, validTimes, playType, collect);
    }

    public void reportRealTime(int type, int state, int buffer, int para){
        RealTimeReporter.getInstance(KGCommonApplication.getContext()).report(type, state, buffer, para);
    }

    /**
     * The KPI and realtime reporters come from getInstance, but a new PerformanceReporter is built
     * on every call here.
     */
    public void reportPerformance(String url, float bufferTime, String event){
        new PerformanceReporter(KGCommonApplication.getContext()).report(url, bufferTime, event);
    }

    public void resetRequestRadioKey(long radioKey) {
        PollManager.getInstance().resetRadioKeys(radioKey);
    }

    /**
     * Starts PollManager's poll; getCurSongInfo and getCurProgramName read from that same
     * PollManager.
     */
    public void refreshData() {
        PollManager.getInstance().startPoll();
    }

    public String getCurSongInfo() {
        return PollManager.getInstance().getCurrentSongTitle();
    }

    public String getCurProgramName() {
        return PollManager.getInstance().getCurrentPollText();
    }

    public String[] getDNSList() {
        return UrlPrefs.getInstance().getDnsList();
    }

    public String getBackUpChannelUrl() {
        return UrlPrefs.getInstance().getBackupPlayUrl();
    }

    /**
     * Loads the playlist in RadioPlaylistManager; getCurPlayRadio, getChannelList and
     * getCurPlayIndex read from that same manager.
     */
    public void initData() {
        RadioPlaylistManager.getInstance().loadPlaylist();
    }

    public RadioEntry getCurPlayRadio() {
        return RadioPlaylistManager.getInstance().getCurrentRadio();
    }

    public RadioEntry[] getChannelList() {
        return RadioPlaylistManager.getInstance().getResolvedPlaylist();
    }

    public int getCurPlayIndex() {
        return RadioPlaylistManager.getInstance().getCurrentIndex();
    }

    public long insertRecent(RadioEntry radio) {
        return RadioDbHelper.getInstance().insert(radio);
    }

    public boolean isCollect(long radioKey) {
        return CollectManager.getInstance().isCollected(radioKey);
    }

    public void setCollect(RadioEntry radioEntry, boolean collect, int pageTag) {
        CollectManager.getInstance().saveCollect(radioEntry, collect, pageTag);
    }

    /**
     * Only starts a location request; the results arrive later through FMController's callback,
     * which stores them in MessagePrefs and sends the location change broadcast.
     */
    public void initAddress() {
        FMController.getInstance().initLocation();
    }

    public void init() {
        FMController.getInstance().init();
    }

    public void exit() {
        FMController.getInstance().exit();
    }

    /**
     * Stores the value as the backup last-play index in PlayDataPrefs.
     */
    public void putLastPlayIndex(int index) {
        PlayDataPrefs.getInstance().setBackupLastPlayIndex(index);
    }

    /**
     * Builds a new DbFileManager on each call and returns the result of its unzip.
     */
    public boolean UnzipResource() {
        return new DbFileManager(KGCommonApplication.getContext()).unzip();
    }
}
