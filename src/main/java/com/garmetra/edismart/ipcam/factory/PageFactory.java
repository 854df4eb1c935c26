/*
 * Static factories that build the camera screen's settings pages, each bound to the MainFrame that
 * hosts it and the LifeManager it talks through. Each call constructs a fresh page and nothing is
 * cached, so opening a target twice gives two separate instances. Every page is returned as the
 * shared MyFrameLayout type, so the caller can hold any of them alike.
 */
package com.garmetra.edismart.ipcam.factory;

import com.garmetra.edismart.ipcam.page.DateTimePage;
import com.garmetra.edismart.ipcam.page.IpcamSetting;
import com.garmetra.edismart.ipcam.page.MainFrame;
import com.garmetra.edismart.ipcam.page.MyFrameLayout;
import com.garmetra.edismart.ipcam.page.PushPage;
import com.garmetra.edismart.ipcam.page.PushSoundPage;
import com.garmetra.sdk.LifeManager;

/**
 * Builds the pages MainFrame opens for an "action.next" target.
 */
public class PageFactory {
    /**
     * The device settings page; the other three factories follow the same pattern for the push,
     * push sound and date-time pages.
     */
    public static MyFrameLayout createDeviceSettingPage(MainFrame mainFrame, LifeManager lifeManager) {
        return new IpcamSetting(mainFrame, lifeManager);
    }

    public static MyFrameLayout createPushPage(MainFrame mainFrame, LifeManager lifeManager) {
        return new PushPage(mainFrame, lifeManager);
    }

    public static MyFrameLayout createPushSoundPage(MainFrame mainFrame, LifeManager lifeManager) {
        return new PushSoundPage(mainFrame, lifeManager);
    }

    public static MyFrameLayout createDateTimePage(MainFrame mainFrame, LifeManager lifeManager) {
        return new DateTimePage(mainFrame, lifeManager);
    }
}
