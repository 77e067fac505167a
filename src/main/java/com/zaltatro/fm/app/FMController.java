/*
 * Keeps one process-wide FMController that starts and stops the FM services. initLocation clears
 * the stored position in MessagePrefs and asks LocationHelper for a fix. Its callback writes the
 * province, city, coordinates and address back to MessagePrefs, then broadcasts a change intent.
 * exit releases CollectManager, unregisters location updates and stops playback through
 * PlaybackServiceProxy.
 */
package com.zaltatro.fm.app;

import android.content.Intent;
import android.text.TextUtils;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.fm.framework.location.GpsLocation;
import com.zaltatro.fm.framework.location.LocationCallback;
import com.zaltatro.fm.framework.location.LocationHelper;
import com.zaltatro.fm.mycenter.CollectManager;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.util.DeviceUtils;

/**
 * 整个FM播放的总控中心
 */
public final class FMController {

    private static FMController instance;
    private LocationCallback locationListener;

    private FMController() {
    }

    /**
     * Created lazily; the method is synchronized on the class so that concurrent first calls build
     * only one controller.
     */
    public static synchronized FMController getInstance() {
        if (instance == null) {
            instance = new FMController();
        }
        return instance;
    }

    public void init() {
    }

    public void exit() {
        CollectManager.getInstance().release();
        LocationHelper.getInstance(KGCommonApplication.getContext()).unregister();
        // Stops only when the proxy reports playing or buffering; both calls report false if their
        // reflective calls fail.
        if(PlaybackServiceProxy.isPlaying() || PlaybackServiceProxy.isBuffering()){
            PlaybackServiceProxy.stop();
        }
    }

    public void initLocation() {
        // Cleared first so that a position from an earlier run is not left behind if no usable fix
        // arrives.
        MessagePrefs.getInstance().setLatitude(0);
        MessagePrefs.getInstance().setLongitude(0);
        MessagePrefs.getInstance().setLocationAddr("");

        locationListener = new LocationCallback() {

            @Override
            public void onLocationReceived(GpsLocation loc) {
                if (loc == null) {
                    return;
                }
                // A fix with no province is dropped whole: no prefs change and no broadcast is
                // sent.
                if (TextUtils.isEmpty(loc.getProvince())) {
                    return;
                }
                String provinceName = loc.getProvince();
                provinceName = DeviceUtils.trimCityName(provinceName);
                LogUtil.log("fmlog", "location success " + provinceName);
                MessagePrefs.getInstance().setCanGetUserProvince(true);
                MessagePrefs.getInstance().setUserProvince(provinceName);
                MessagePrefs.getInstance().setProvince(provinceName);
                // An empty city keeps the city stored before.
                if (!TextUtils.isEmpty(loc.getCity())) {
                    MessagePrefs.getInstance().setCity(loc.getCity());
                }
                MessagePrefs.getInstance().setLatitude((float) loc.getLatitude());
                MessagePrefs.getInstance().setLongitude((float) loc.getLongitude());
                if(loc.isHasAddr()) {
                    MessagePrefs.getInstance().setLocationAddr(loc.toAddressString());
                }
                // Sent last so that receivers see every value written above.
                KGCommonApplication.getContext().sendBroadcast(new Intent("com.zaltatro.fm.locatinchange"));
            }

        };
        LocationHelper.getInstance(KGCommonApplication.getContext()).requestLocation(locationListener);
    }
}
