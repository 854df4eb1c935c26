package com.garmetra.edismart.ipcam.state;

/**
 * The camera screen's flags and counters, shared by HomeActivity, MainFrame and the pages. The
 * device and its data live in DeviceSession.
 */
public class AppState {
    /** Reconnects and login retries made since the last login success; more than 3 stops them. */
    public static int retryCount;
    /** The getPageIndex number of the page shown, -1 for none. */
    public static int currentPage;
    /** The target of the last "action.next". */
    public static int pageTarget;
    public static int badgeCount;
    public static int lastOrientation;

    /** Set while a custom CGI request waits for its answer. */
    public static boolean customCgiPending;
    public static boolean isPortrait = true;
    public static boolean liveViewActive;
    /** Lets the next connect callback through to the login, once. */
    public static boolean ipcamConnecting;
    public static boolean rtspRunning;
    public static boolean rtspStarting;
    public static boolean pushMode;
    public static boolean immersiveLocked;
    /** Set while a MessageDialog is up, so at most one shows. */
    public static boolean dialogShowing;
    public static boolean saving;
    public static boolean reserved;
    public static boolean orientationChanged;
    public static boolean inSettings;
    public static boolean backFromSettings;
}
