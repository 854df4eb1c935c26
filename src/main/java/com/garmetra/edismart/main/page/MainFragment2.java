/*
 * Shows the home screen's top bar and a ViewFlipper stack of pages: the device list page, with an
 * edit page or an add-device page pushed after it. Forward moves append a view and call showNext,
 * and back moves call showPrevious; when the out animation ends, its listener either refreshes the
 * top buttons or trims the pages after the current one. A daemon timer, throttled to one check per
 * minute through lastScanTime, drives the "new device" icon. The icon's tag links the timer,
 * device-search callbacks and Wi-Fi scan broadcasts. Receivers are registered in onResume and
 * removed in onPause, and lifecycle and device events are forwarded to devListPage once it exists.
 */
package com.garmetra.edismart.main.page;

import androidx.fragment.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.net.json.LocationList;
import app.net.json.SearchResult;
import app.net.json.SearchResultParser;

import com.garmetra.edismart.MainActivity;
import com.garmetra.edismart.MainApplication;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;

import app.wifi.WifiUtils;
import app.wifi.AppPrefs;

import dialogs.MainMenuDialogFragment;

import app.data.AppLog;

import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Pages sit in pageFlipper in navigation order, with the device list first. Most handlers branch
 * on the class of the current view rather than on a child index.
 */
public class MainFragment2 extends Fragment {

    private TextView		titleText;
    private ImageButton     leftButton;
    private ImageButton     rightButton;
    private ImageButton     editButton;
    /**
     * Its tag serves as a small state flag. 0 means nothing is pending, 1 is the value
     * handleSearchResults requires before acting, and 2 makes scanResultReceiver act on the next
     * scan broadcast. Readers cast it to Integer and unbox it.
     */
    private ImageView newNotifyIcon;
    private ViewFlipper		pageFlipper;

    private Animation		inFromLeftAnim;
    private Animation		outToRightAnim;
    private Animation		inFromRightAnim;
    private Animation		outToLeftAnim;
    private Animation		fadeInAnim;
    private Animation		fadeOutAnim;
    /**
     * These load the same resources as fadeInAnim and fadeOutAnim but are separate instances.
     * Leaving the edit page therefore ends in cleanupPages, while entering it through fadeOutAnim
     * ends in updateTopButtons.
     */
    private Animation		fadeInEditAnim;
    private Animation		fadeOutEditAnim;
    /**
     * Created in onResume and cancelled and nulled in onPause, so at most one WifiScanTask is
     * scheduled while the fragment is resumed.
     */
    private Timer			scanTimer;
    /**
     * Volatile because the timer thread writes it and cleanupPages reads it on the UI thread.
     */
    private volatile boolean	hasScanResult;
    private Location_DevListPage	devListPage;
    private WaitingPage		waitingPage;
    /**
     * Time in milliseconds of the last check. WifiScanTask skips any tick within 60000 ms of it,
     * and setting it to 0 lets the next visible tick run the check at once.
     */
    private volatile long	lastScanTime = 0;
    /**
     * When true, one onResume stops after registering receivers and creating the list page, then
     * clears the flag.
     */
    private boolean			skipNextResume = false;

    /**
     * Registered on the activity for the system Wi-Fi scan broadcast; it only acts on a scan
     * started under tag 2.
     */
    private BroadcastReceiver scanResultReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            if (!isVisible()) return;

            String action = intent.getAction();

            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // tag 2: a Wi-Fi scan was requested for the notify icon
                if(2 == (Integer) newNotifyIcon.getTag()) {

                    // The tag is cleared before the page checks, so a later broadcast is ignored
                    // even when this one returns early.
                    newNotifyIcon.setTag(0);

                    Class<?> currentPageClass = pageFlipper.getCurrentView().getClass();
                    if (Location_DevListPage.class != currentPageClass) return;

                    if (isLocationMode) return;

                    // The icon follows whether getSetupNetworks returns any entry: a non-empty
                    // list shows it, an empty one hides it.
                    List<ScanResult> setupNetworks = WifiUtils.getSetupNetworks(MainApplication.getAppContext());

                    if(!setupNetworks.isEmpty()) {
                        hasScanResult = true;
                    }else {
                        hasScanResult = false;
                    }

                    if(hasScanResult) {
                        newNotifyIcon.setVisibility(View.VISIBLE);
                    }else {
                        newNotifyIcon.setVisibility(View.INVISIBLE);
                    }

                    // Restarts the 60-second throttle of WifiScanTask.
                    lastScanTime = System.currentTimeMillis();
                }
            }
        }
    };

    /**
     * Receives the local broadcasts registered in onResume: waiting page control, push messages
     * and the "next" callback.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            // Also taken while the list's entry animation runs, when isVisible() is still false
            if (!isAdded() || isHidden()) return;

            String action = intent.getAction();

            if(action != null) {
                switch(action) {
                    case "waiting.main.page":
                        Bundle aBundle = intent.getExtras();
                        // GONE is the default only when the intent carries no extras.
                        int visibility = View.GONE;
                        if(aBundle!=null) {
                            // Bundle.getInt returns 0 for a missing key, and 0 equals
                            // View.VISIBLE, so extras without this key show the waiting page.
                            visibility = aBundle.getInt("waiting.page.visible");
                        }

                        AppLog.debug("MainFragment ACTION_WAITING_PAGE visible=" + visibility);
                        if(visibility == View.VISIBLE) {
                            waitingPage.showMessage("");
                        }else{
                            waitingPage.hideAsync();
                        }

                        break;
                    // Push messages go to the list page, and are dropped before the first onResume
                    // has created it.
                    case "com.garmetra.edilife.gcm.recv.pn": {
                        if(devListPage != null) devListPage.onGcmMessage(intent);
                    }
                    break;
                    case "com.garmetra.edilife.mainfragment.callback.action.next": {
                        // The last case has no break, which is harmless since nothing follows it.
                        hideNotifyIcon(context, intent);
                    }
                }
            }
        }
    };

    /**
     * Set only by refreshPages from the stored start mode. When true, the notify icon logic is
     * skipped and the left button goes back instead of opening the menu.
     */
    private boolean isLocationMode = false;

    /**
     * Builds the top bar, loads the animations, attaches the end listeners and shows the waiting
     * page. The device list page is created later, in onResume.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.m_frame, container, false);

        AppLog.debug("MainFragment onCreateView");
        titleText = (TextView) view.findViewById(R.id.m_main_frame_top_txt_title);
        leftButton = (ImageButton) view.findViewById(R.id.m_main_frame_top_btn_left);
        editButton = (ImageButton) view.findViewById(R.id.m_main_frame_top_btn_edit);
        rightButton = (ImageButton) view.findViewById(R.id.m_main_frame_top_btn_right);
        pageFlipper = (ViewFlipper) view.findViewById(R.id.m_main_frame_lay_page);
        newNotifyIcon = (ImageView) view.findViewById(R.id.m_main_frame_top_txt_new_notify);

        leftButton.setOnClickListener(clickedView -> onLeftButtonClick(clickedView));
        editButton.setOnClickListener(clickedView -> onEditButtonClick(clickedView));
        rightButton.setOnClickListener(clickedView -> onRightButtonClick(clickedView));

        inFromLeftAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_in_from_left);
        outToRightAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_out_to_right);
        inFromRightAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_in_from_right);
        outToLeftAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_out_to_left);
        fadeInAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_fade_in);
        fadeOutAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_fade_out);

        fadeInEditAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_fade_in);
        fadeOutEditAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_fade_out);

        // outToRightAnim is the default out animation of showNextPage, so its end refreshes the
        // top bar for the page just shown.
        outToRightAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                updateTopButtons();
            }
        });

        // fadeOutAnim is the out animation used when the edit page is opened.
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                updateTopButtons();
            }
        });

        // outToLeftAnim is the default out animation of showPreviousPage, so its end trims the
        // pages after the one returned to.
        outToLeftAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                cleanupPages();
            }
        });

        // fadeOutEditAnim is used when the edit page closes with Done, so its end also trims the
        // pages.
        fadeOutEditAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                cleanupPages();
            }
        });

        // The waiting page is added to the content frame, not the flipper, so it overlays the
        // pages until a waiting.main.page broadcast hides it.
        waitingPage = new WaitingPage(getActivity());
        waitingPage.setVisibility(View.VISIBLE);
        ((FrameLayout) view.findViewById(R.id.m_main_frame_lay_content)).addView(waitingPage);
        waitingPage.showMessage("");
        // Resume will instantiate/show device page
        return view;
    }

    private void onLeftButtonClick(View clickedView) {
        handleLeftButton();
    }

    private void onEditButtonClick(View clickedView) {
        handleEditButton();
    }

    private void onRightButtonClick(View clickedView) {
        handleRightButton();
    }

    /**
     * Does nothing until onResume has created devListPage. On hide, the list is paused with true
     * while an AddDeviceFragment exists and with false otherwise; on show, it is resumed.
     */
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        AppLog.debug("MainFragment onHiddenChanged hidden="+hidden);
        if (null == devListPage) return;
        if (hidden) {
            // the fragment is hidden
            FragmentManager fm = getActivity().getSupportFragmentManager();

            if ((null == fm.findFragmentByTag(AddDeviceFragment.class.getName()))) {
                devListPage.onPause(false);
            } else {
                devListPage.onPause(true);
            }
        } else {
            // not hidden
            devListPage.onResume();
        }
    }

    public void onResume() {

        super.onResume();

        titleText.setText(getResources().getText(R.string.title_home));
        IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Both receivers are registered before any early return, so the unregister calls in
        // onPause always match a registration.
        getActivity().registerReceiver(scanResultReceiver, scanFilter);

        IntentFilter ifilter = new IntentFilter();

        ifilter.addAction("com.garmetra.edilife.mainfragment.callback.action.next");
        ifilter.addAction("waiting.main.page");
        ifilter.addAction("com.garmetra.edilife.gcm.recv.pn");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionReceiver, ifilter);

        // Only the first resume creates the list page and fills the flipper through refreshPages;
        // later resumes reuse the same page.
        if (null == devListPage) {
            devListPage = new Location_DevListPage(getActivity());
            refreshPages();
        }

        // skip the rest of this resume once when requested
        if (skipNextResume) {
            skipNextResume = false;
            return;
        }

        if (null == scanTimer) {
            scanTimer = new Timer(true);
            // Timer(true) is a daemon thread; the task first runs after 2000 ms and then every
            // 5000 ms.
            scanTimer.schedule(new WifiScanTask(), 0x7d0, 0x1388);
        }

        // Clears any request pending from before the pause, so a late search result or scan
        // broadcast is not acted on.
        newNotifyIcon.setTag(0);

        hasScanResult = false;

        FragmentManager fm = getActivity().getSupportFragmentManager();

        AppLog.debug("MainFragment onResume has AddFragment=" + (null == fm.findFragmentByTag(AddDeviceFragment.class.getName())));

        // While an AddDeviceFragment exists, the list page is not resumed here.
        if ((null == fm.findFragmentByTag(AddDeviceFragment.class.getName()))) {
            // not in add mode
            devListPage.onResume();
        }
    }

    public void onPause() {
        super.onPause();
        if (null != devListPage) {
            // A selected index of -1 pauses the list with true; any other index pauses it with
            // false.
            if(-1 == devListPage.getSeledIndex()){
                devListPage.onPause(true);
            } else {
                devListPage.onPause(false);
            }
        }

        if ((null != scanTimer)) {
            scanTimer.cancel();
            scanTimer = null;
        }

        // Matches the registrations made in onResume.
        getActivity().unregisterReceiver(scanResultReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionReceiver);
    }

    public void onBackPressed() {
        AppLog.debug(this.getClass().getSimpleName() + " onBackPressed");

        Class<?> aClass = pageFlipper.getCurrentView().getClass();

        // When the list page is the only child, Back closes the activity; with more pages, or on
        // another page, it goes to handleLeftButton.
        if (Location_DevListPage.class == aClass) {
            if (pageFlipper.getChildCount() == 0x1) {
                ((MainActivity) getActivity()).closeActivity();
            } else {
                handleLeftButton();
            }
        } else {
            handleLeftButton();
        }
    }

    /**
     * Acts only when the current page is the list page. The button is disabled during page
     * transitions until a posted button state enables it again.
     */
    public void handleLeftButton() {

        // ignore clicks if this button disabled or invisible
        if (!leftButton.isEnabled() || !leftButton.isShown()) return;

        Class<?> aClass = pageFlipper.getCurrentView().getClass();

        if (Location_DevListPage.class == aClass) {
            if(isLocationMode && pageFlipper.getChildCount() > 1) {
                // In location mode with pages stacked, this goes back; otherwise the main menu
                // dialog opens just under the button.
                popToPage(Location_DevListPage.class);
            }else{
                MainMenuDialogFragment mFragment = new MainMenuDialogFragment();
                mFragment.setDeviceMode(isLocationMode);
                // The dialog is placed at the button's bottom edge plus its bottom padding; a
                // bottom of 120 with padding 8 gives 128.
                mFragment.setYOffset(leftButton.getBottom() + leftButton.getPaddingBottom());
                mFragment.show(getFragmentManager(), MainMenuDialogFragment.class.getName());
            }
        }
    }

    /**
     * Hides the notify icon and opens the edit page with the current list page's location data.
     */
    public void handleEditButton() {
        newNotifyIcon.setVisibility(View.INVISIBLE);
        Class<?> aClass = pageFlipper.getCurrentView().getClass();

        if (Location_DevListPage.class == aClass) {
            // Show edit page over device list
            Location_DevListPage pageView = (Location_DevListPage) pageFlipper.getCurrentView();

            showEditPage(pageView.getLocationData());
        }
    }

    /**
     * Its effect depends on the current page: add a device from the list page, or confirm the add
     * or edit page.
     */
    public void handleRightButton() {

        Class<?> aClass = pageFlipper.getCurrentView().getClass();

        if (Location_DevListPage.class == aClass) {
            if(isLocationMode) {
                Location_DevListPage pageView = (Location_DevListPage) pageFlipper.getCurrentView();
                showAddDevPage(pageView.getLocationData());
            }else {
                List<?> dbDevList = DatabaseManager.getInstance().getAllDevices();
                // With exactly 16 stored devices, a warning toast is shown instead of the add
                // request.
                if(dbDevList.size() == 16) {
                    showDeviceLimitWarning();
                }else {
                    // ask the activity to start adding a device
                    Intent intent = new Intent();
                    intent.setAction("com.garmetra.edilife.mainactivity.callback.action.click.add");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }
        } else {
            // add device page over device list, check done
            Class<?> currentPageClass = pageFlipper.getCurrentView().getClass();

            // Done on the add page applies the location to the selected devices, reloads the list
            // and slides back with the default animations.
            if (Location_AddDevPage.class == currentPageClass) {
                Location_AddDevPage pageView = (Location_AddDevPage) pageFlipper.getCurrentView();
                pageView.applyLocationToSelected();
                devListPage.refreshDatabase();
                showPreviousPage(null, null);

            } else {
                // check over edit/delete page's done
                Class<?> aClass2 = pageFlipper.getCurrentView().getClass();
                if (Location_DevListEditPage.class == aClass2) {
                    Location_DevListEditPage pageView = (Location_DevListEditPage) pageFlipper.getCurrentView();
                    // The whole stored device list is replaced by this result.
                    List<DeviceData> result = pageView.getResult();
                    AppLog.debug("Location_DevListEditPage result size="+result.size());
                    // Runs before refreshDatabase so the list reloads the replaced data.
                    DatabaseManager.getInstance().replaceAllDevices(result);
                    AppLog.debug("Location_DevListEditPage resul2 size="+result.size());
                    devListPage.refreshDatabase();
                    // The edit fade animations are used here, so this transition ends in
                    // cleanupPages.
                    showPreviousPage(fadeInEditAnim, fadeOutEditAnim);
                    // let the next timer tick check again right away
                    lastScanTime = 0l;
                }
            }
        }
    }
    /**
     * Passes the bitmap and angle to the edit page only when it is the current page; otherwise
     * they are dropped.
     */
    public void applyEditedImage(final Bitmap bmp, final int nAngle){
        Class<?> aClass2 = pageFlipper.getCurrentView().getClass();
        if (Location_DevListEditPage.class == aClass2) {
            Location_DevListEditPage pageView = (Location_DevListEditPage) pageFlipper.getCurrentView();
            pageView.applyRotation(bmp, nAngle);
        }
    }

    /**
     * Clears every page. refreshAdapter runs only when the start mode actually flips the location
     * flag. Start mode 1 shows the list page of the first stored location (no page lists the
     * locations). Any other mode adds the list page directly, with no animation.
     */
    public void refreshPages() {
        // Starts from an empty flipper, so the list page becomes the only child.
        pageFlipper.removeAllViews();
        // start mode 1 is the location mode
        if(AppPrefs.getStartMode(getActivity()) == 1) {
            if(!isLocationMode) {
                devListPage.refreshAdapter();
            }
            isLocationMode = true;
            showListPage(AppPrefs.getLocation(getActivity()).getLocation(0));
        }else{
            if(isLocationMode) {
                devListPage.refreshAdapter();
            }
            isLocationMode = false;
            showListPage(null);
        }
    }

    /**
     * Forwarded to the list page, and ignored before the first onResume has created it.
     */
    public void onFirmwareUpgrading(final Intent intent) {

        if (null != devListPage) devListPage.setFWUpgrading(intent);
    }

    /**
     * Forwarded to the list page; ignored while devListPage is null.
     */
    public void onDeviceReboot(final Intent intent) {

        if (null != devListPage) devListPage.setReboot(intent);
    }

    /**
     * Forwarded to the list page; ignored while devListPage is null.
     */
    public void onActBackStatus(final Intent intent) {

        if (null != devListPage) devListPage.setActBackStatus(intent);
    }

    /**
     * Forwards the device id to the list page's deleteDevice; ignored while devListPage is null.
     */
    public void onDeviceUpdated(final String strDUID) {
        if (null != devListPage) devListPage.deleteDevice(strDUID);
    }

    private void hideNotifyIcon(Context context, Intent intent) {
        // The context and intent are not used; any "next" callback simply hides the icon.
        newNotifyIcon.setVisibility(View.INVISIBLE);
    }



    /**
     * Ignored while the fragment is not visible. Job 90 goes to handleSearchResults, and every
     * other job goes to the list page.
     */
    public void onLifeCallback(final String strDUID, int nJob, int nCustomID, byte[] bpData, final int nDataSize, int nReturn) {

        if (!isVisible()) return;

        AppLog.debug("MainFragment  onLifeCallback");
        // job 90: search results
        if (90 == nJob) {
            handleSearchResults(strDUID, nCustomID, bpData, nDataSize, nReturn);
        } else {
            if (null != devListPage)
                devListPage.onDeviceEvent(strDUID, nJob, nCustomID, bpData, nDataSize, nReturn);
        }
    }

    /**
     * Acts only when the tag is 1, then clears it. It drops results that are not vendor GARMETRA,
     * model EW-7611PM, or a MAC already in the database. If any result is left, the notify icon is
     * shown and the Wi-Fi scan is skipped.
     */
    private void handleSearchResults(final String strDUID, int nCustomID, byte[] bpData, final int nDataSize, int nReturn) {

        // tag 1: a device search was requested for the notify icon
        if(1 != (Integer) newNotifyIcon.getTag()) return;
        // The tag is cleared first, so one request handles only one result set.
        newNotifyIcon.setTag(0);

        lastScanTime = System.currentTimeMillis();

        Class<?> aClass = pageFlipper.getCurrentView().getClass();

        if (Location_DevListPage.class == aClass) {

            // In location mode the notify icon is not used, so the results are not inspected.
            if(isLocationMode) return;

            final SearchResultParser parser = new SearchResultParser();
            // Only the first nDataSize bytes are decoded, using the platform default charset.
            List<SearchResult> lstSearch = parser.parseSearchResults(new String(bpData, 0, nDataSize));

            if (null != lstSearch && 0 < lstSearch.size()) {
                // A ListIterator lets non-matching results be removed in place while walking the
                // list.
                final ListIterator li = lstSearch.listIterator();
                List<DeviceData> lstDB = DatabaseManager.getInstance().getAllDevices();

                while (li.hasNext()) {
                    SearchResult search = (SearchResult) li.next();

                    if (!search.vendor.equalsIgnoreCase("GARMETRA")) {
                        li.remove();
                        continue;
                    }

                    if (search.model.equalsIgnoreCase("EW-7611PM")) {
                        li.remove();
                        continue;
                    }

                    boolean blExist = false;

                    // Each remaining result is compared by MAC, ignoring case, against every
                    // stored device.
                    for (int nAdd = 0; nAdd < lstDB.size(); nAdd++) {
                        DeviceData db = (DeviceData) lstDB.get(nAdd);
                        // device exists in DB
                        if (search.macAddress.equalsIgnoreCase(db.getMac())) {
                            blExist = true;

                            try {
                                // update UID
                                if ((50000 == Integer.parseInt(search.protocolVersion)) && (!search.uid.equals(db.getDuid()))) {
                                    db.setDuid(search.uid);
                                    DatabaseManager.getInstance().updateDevice(db);
                                    devListPage.refreshDatabase();
                                }
                            } catch (Exception ignored) {}
                            break;
                        }
                    }

                    if (blExist) {
                        li.remove();
                        continue;
                    }
                }

                // Any result left is a device not yet stored. The icon is shown through a post,
                // and the Wi-Fi scan is skipped.
                if (0 < lstSearch.size()) {
                    hasScanResult = true;
                    newNotifyIcon.post(() -> showNotifyIcon());
                    lastScanTime = System.currentTimeMillis();
                    return;
                }
                // Every result was filtered out, so the code falls through to the Wi-Fi scan
                // check. A null or empty parse result also reaches it, with hasScanResult
                // unchanged.
                hasScanResult = false;
            }

            // A scan starts only when manual add is enabled and Wi-Fi is the active, enabled
            // network. Tag 2 is set before startScan so the broadcast is handled.
            if(AddDeviceFragment.manualAddEnabled && WifiUtils.getActiveNetworkType(getActivity()) == ConnectivityManager.TYPE_WIFI) {
                WifiManager mgrWifi = (WifiManager) MainApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
                if (mgrWifi != null && mgrWifi.isWifiEnabled()) {
                    newNotifyIcon.setTag(2);
                    mgrWifi.startScan();
                }
            }else {
                // Without a scan, the throttle restarts so the next check waits another minute.
                lastScanTime = System.currentTimeMillis();
            }
        }
    }

    private void showNotifyIcon() {
        newNotifyIcon.setVisibility(View.VISIBLE);
    }

    // update the top bar and remove all pages after the current one
    public void cleanupPages() {

        // Only the list page gets top bar changes here; other pages keep the state set by
        // updateTopButtons.
        Class<?> aClass = pageFlipper.getCurrentView().getClass();

        if (Location_DevListPage.class == aClass) {
            titleText.setText(R.string.title_home);
            postButtonState(editButton, R.drawable.m_top_edit, View.VISIBLE, true);
            if(isLocationMode) {
                postButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
                postButtonState(rightButton, R.drawable.m_top_add, View.VISIBLE, true);
            }else {

                postButtonState(leftButton, R.drawable.m_top_menu, View.VISIBLE, true);
                postButtonState(rightButton, R.drawable.m_top_add, View.VISIBLE, true);
                if (hasScanResult) {
                    newNotifyIcon.setVisibility(View.VISIBLE);
                } else {
                    newNotifyIcon.setVisibility(View.INVISIBLE);
                }
            }
        }

        int nIdx = 0;
        int nCurIdx = -1;

        // getChildAt returns null past the last child, which ends the loop. After a removal, the
        // next child shifts into nIdx, so nIdx is not advanced.
        while (null != pageFlipper.getChildAt(nIdx)) {

            if (0 <= nCurIdx) {
                // already found current child, remove from here
                pageFlipper.removeViewAt(nIdx);
            } else if (pageFlipper.getCurrentView().getClass() == pageFlipper.getChildAt(nIdx).getClass()) {
                nCurIdx = nIdx;
                nIdx++;
            } else {
                nIdx++;
            }
        }
    }

    public void updateTopButtons() {

        // The icon is always hidden here; cleanupPages shows it again for the list page when
        // hasScanResult is set.
        newNotifyIcon.setVisibility(View.INVISIBLE);

        Class<?> aClass = pageFlipper.getCurrentView().getClass();

        if (Location_DevListPage.class == aClass) {
            // Outside location mode, only the edit button is set for the list page here;
            // cleanupPages sets the left and right buttons.
            if(isLocationMode) {
                postButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
                postButtonState(rightButton, R.drawable.m_top_add, View.VISIBLE, true);
            }
            postButtonState(editButton, R.drawable.m_top_edit, View.VISIBLE, true);
        } else {
            Class<?> aClass2 = pageFlipper.getCurrentView().getClass();
            if (Location_DevListEditPage.class == aClass2) {
                postButtonState(leftButton, -1, View.INVISIBLE, false);
                postButtonState(editButton, -1, View.INVISIBLE, false);
                postButtonState(rightButton, R.drawable.m_done, View.VISIBLE, true);
            } else {
                Class<?> aClass3 = pageFlipper.getCurrentView().getClass();
                if (Location_AddDevPage.class == aClass3) {
                    postButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
                    postButtonState(editButton, -1, View.INVISIBLE, false);
                    postButtonState(rightButton, R.drawable.m_done, View.VISIBLE, true);
                }
            }
        }
    }

    /**
     * Posting applies the state on the button's UI thread after the current work, such as an
     * animation callback, has finished.
     */
    private void postButtonState(final ImageButton btn, final int nResId, final int nVisibility, final boolean bEnabled) {

        btn.post(() -> applyButtonState(nResId, btn, nVisibility, bEnabled));
    }

    private static void applyButtonState(int nResId, ImageButton btn, int nVisibility, boolean bEnabled) {

        // -1 keeps the current image or visibility; View visibility constants are never -1. The
        // enabled state is always applied.
        if (-1 != nResId) btn.setImageResource(nResId);
        if (-1 != nVisibility) btn.setVisibility(nVisibility);
        btn.setEnabled(bEnabled);
    }

    /**
     * In location mode the list slides in through showNextPage, so updateTopButtons runs at the
     * end. Otherwise it is added directly, with no animation or top bar update.
     */
    private void showListPage(LocationList.Location locationData) {
        if(isLocationMode) {
            devListPage.setLocationData(locationData);
            showNextPage(devListPage, null, null);
        }else {
            devListPage.setLocationData(null);
            pageFlipper.addView(devListPage);
        }
    }

    private void showAddDevPage(LocationList.Location locationData) {
        Location_AddDevPage addDevPage = new Location_AddDevPage(pageFlipper.getContext(), locationData);
        showNextPage(addDevPage, null, null);
    }

    private void showEditPage(LocationList.Location data) {
        // The edit page opens with a fade, so its out animation ends in updateTopButtons.
        Location_DevListEditPage devEditListPage = new Location_DevListEditPage(pageFlipper.getContext());
        devEditListPage.setLocationData(data);
        showNextPage(devEditListPage, fadeInAnim, fadeOutAnim);

    }

    // add a page and show it
    private void showNextPage(View v, Animation in, Animation out) {

        // only allow UI thread to do this
        if (Looper.myLooper() != Looper.getMainLooper()) {

            Log.w("Warning", "show_next must run on main thread");
            return;
        }

        Animation animIn, animOut;

        if (null == in) animIn = inFromLeftAnim;
        else animIn = in;

        if (null == out) animOut = outToRightAnim;
        else animOut = out;

        pageFlipper.setInAnimation(animIn);
        pageFlipper.setOutAnimation(animOut);

        pageFlipper.addView(v);

        // addView appends at the end, so showNext reaches the new page when the current page is
        // last, which cleanupPages restores after a backward move ends.
        pageFlipper.showNext();

        // All three buttons stay disabled until a posted button state from updateTopButtons or
        // cleanupPages enables them.
        leftButton.setEnabled(false);
        editButton.setEnabled(false);
        rightButton.setEnabled(false);
        // animate the visible top bar items out
        if (leftButton.isShown()) {
            // The same Animation object drives both the outgoing page and these top bar views.
            leftButton.startAnimation(animOut);
        }
        if (editButton.isShown()) {
            editButton.startAnimation(animOut);
        }
        if (rightButton.isShown()) {
            rightButton.startAnimation(animOut);
        }
        if (titleText.isShown()) {
            titleText.startAnimation(animOut);
        }
        if (newNotifyIcon.isShown()) {
            newNotifyIcon.startAnimation(animOut);
        }
    }

    // return to a previous page
    private void popToPage(Class<?> clsTo) {

        int nFrom = -1;
        int nTo = -1;

        for (int n = 0; n < pageFlipper.getChildCount(); n++) {
            // A child whose class equals clsTo is only ever taken as the destination, never as the
            // current page.
            if (clsTo == pageFlipper.getChildAt(n).getClass()) {
                nTo = n;
            } else if (pageFlipper.getCurrentView().getClass() == pageFlipper.getChildAt(n).getClass()) {
                nFrom = n;
            }
        }
        if ((-1 == nFrom) || (-1 == nTo)) {

            return;
        }

        final int nDeleteFrom = nTo + 1;
        final int fnCurrIdx = nFrom;

        pageFlipper.post(() -> removePagesBetween(nDeleteFrom, fnCurrIdx));
    }

    private void removePagesBetween(int nDeleteFrom, int fnCurrIdx) {

        // Each removal is at the same index, because the following children shift left; the loop
        // runs fnCurrIdx - nDeleteFrom times.
        for (int n = nDeleteFrom; n < fnCurrIdx; n++) {

            // remove each view right after destination
            pageFlipper.removeViewAt(nDeleteFrom);
        }

        // show the destination page
        showPreviousPage(null, null);
    }

    // return to a previous page
    private void showPreviousPage(Animation in, Animation out) {

        // only allow UI thread to do this
        if (Looper.myLooper() != Looper.getMainLooper()) {

            Log.w("Warning", "show_Previous must run on main thread");
            return;
        }

        Animation animIn, animOut;

        if (null == in) animIn = inFromRightAnim;
        else animIn = in;

        if (null == out) animOut = outToLeftAnim;
        else animOut = out;

        pageFlipper.setInAnimation(animIn);
        pageFlipper.setOutAnimation(animOut);

        // showPrevious shows the child before the current one, wrapping to the last child from
        // index 0.
        pageFlipper.showPrevious();

        leftButton.setEnabled(false);
        rightButton.setEnabled(false);
        // animate the visible top bar items out
        if (leftButton.isShown()) {
            leftButton.startAnimation(animOut);
        }
        if (editButton.isShown()) {
            editButton.startAnimation(animOut);
        }
        if (rightButton.isShown()) {
            rightButton.startAnimation(animOut);
        }
        if (titleText.isShown()) {
            titleText.startAnimation(animOut);
        }
        if (newNotifyIcon.isShown()) {
            newNotifyIcon.startAnimation(animOut);
        }
    }

    public void showDeviceLimitWarning() {
        // Read on the calling thread, while the toast itself is shown through a post to the
        // fragment's view.
        final String str = getResources().getString(R.string.m_devicie_overflow);
        showToastOnUi(str);
    }

    public void reloadDevListPage() {
        devListPage.clearNotifications();
    }

    private void showToastOnUi(String str) {

        getView().post(() -> showToast(str));
    }

    private void showToast(String str) {

        // A short toast centred on the screen.
        Toast aToast = Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT);
        aToast.setGravity(Gravity.CENTER, 0, 0);
        aToast.show();
    }

    /**
     * Runs on the Timer's background thread and touches views only through post. The checks go in
     * order: visibility, throttle, network, then connected SSID or Wi-Fi scan.
     */
    private class WifiScanTask extends TimerTask {

        public void run() {

            if (!MainFragment2.this.isVisible()) {
                // Resetting the timestamp lets the first tick after the fragment becomes visible
                // run the check at once.
                lastScanTime = 0;
                return;
            }

            // With lastScanTime = 100000, every tick is skipped until the clock reaches 160000.
            if (System.currentTimeMillis() < (lastScanTime + 60000L)) {
                return;
            }

            // Without a network, the timestamp is left unchanged, so the check is retried on the
            // next 5-second tick.
            if (!WifiUtils.isNetworkConnected(MainApplication.getAppContext())) return;

            // Stamped before the branches, so a started scan is not repeated while its broadcast
            // is pending.
            lastScanTime = System.currentTimeMillis();

            // check connected state
            if (null != WifiUtils.getConnectedSsid(MainApplication.getAppContext())) {
                // A connected SSID sets the flag and shows the icon without any scan.
                hasScanResult = true;
                newNotifyIcon.post(() -> showNotifyIconOnUi());
            } else if(AddDeviceFragment.manualAddEnabled && WifiUtils.getActiveNetworkType(MainApplication.getAppContext()) == ConnectivityManager.TYPE_WIFI) {
                WifiManager mgrWifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (mgrWifi != null && mgrWifi.isWifiEnabled()) {
                    // Tag 2 makes scanResultReceiver handle the scan broadcast that startScan
                    // produces. Other scan broadcasts are ignored. Posted so the tag is set on
                    // the icon's thread.
                    newNotifyIcon.post(() -> {
                        newNotifyIcon.setTag(2);
                        mgrWifi.startScan();
                    });
                }
            } else {
                // When no scan can run, the timestamp is stamped again so the next check waits a
                // full minute.
                lastScanTime = System.currentTimeMillis();
            }
        }

        private void showNotifyIconOnUi() {
            newNotifyIcon.setVisibility(View.VISIBLE);
        }
    }
}
