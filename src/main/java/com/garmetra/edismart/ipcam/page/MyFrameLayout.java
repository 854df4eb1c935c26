/*
 * Base class for the settings pages of the camera screen: each subclass fills in the title, button
 * style, save, cancel and response hooks, and uses the helpers here for shared UI work. Page
 * changes, going back and the waiting overlay are requested through local broadcasts with action
 * strings rather than direct calls. tryCustomCgi sends a settings request through
 * DeviceSession.lifeManager. A page's onResponse checks the custom id to recognise the reply to
 * its own request, as PushPage does with 8.
 */
package com.garmetra.edismart.ipcam.page;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edismart.R;
import com.garmetra.edismart.ipcam.HomeActivity;
import com.garmetra.edismart.ipcam.state.AppState;
import com.garmetra.edismart.ipcam.state.DeviceSession;
import com.garmetra.edismart.ipcam.widget.MessageDialog;

import app.device2.CustomDevice;
import app.util2.JsonUtil;

public abstract  class MyFrameLayout extends FrameLayout {
    private String mytag = "MyFrameLayout";
    private Boolean debug = false;
    private Context context;
    public DeviceSession ipcamConfig = new DeviceSession();
    /**
     * Receives the result of a device request; customId is the id that was passed to tryCustomCgi,
     * so a subclass ignores ids it did not send.
     */
    public abstract void onResponse(int job, int customId, byte[] data, int length);
    public abstract void setTitle();
    public abstract void setBtnStyle(int setType);
    public abstract void onSave();
    public abstract void onCancel();
    public abstract void setCurrentPage();

    /**
     * Asks for navigation to page target with a local broadcast whose action is action.next; this
     * form sends no select extra, so a receiver sees only target.
     */
    public static void setNextPageAction(Context context, int target) {
        Log.e("MyFrameLayout", "setNextPageAction have no order");
        Intent intent = new Intent();
        intent.putExtra("target", target);
        intent.setAction("action.next");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    /**
     * Sends the same broadcast, plus the select extra carrying order.
     */
    public static void setNextPageAction(Context context, int target,int order) {
        Log.e("MyFrameLayout", "setNextPageAction have order");
        Intent intent = new Intent();
        intent.putExtra("target", target);
        intent.putExtra("select", order);
        intent.setAction("action.next");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sets icon, visibility (a View constant such as View.VISIBLE) and enabled state in one call;
     * subclasses use it for the title-bar button in setBtnStyle.
     */
    public void setButtonState(ImageButton imageButton, int iconId, int dispState, boolean enable){
        imageButton.setImageResource(iconId);
        imageButton.setVisibility(dispState);
        imageButton.setEnabled(enable);
    }

    /**
     * The image change is posted to this view's message queue, so it runs on the UI thread even
     * when called from a worker thread; the view must be an ImageButton or the cast fails.
     */
    public void setSwitchImage(final boolean on, final View imageButton) {
        if (imageButton != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (on)
                        ((ImageButton) imageButton).setImageResource(R.drawable.m_on);
                    else
                        ((ImageButton) imageButton).setImageResource(R.drawable.m_off);
                }
            });

        } else {
            Log.e(mytag, "checkSwitch, view is null");
        }

    }

    /**
     * Cancels the notification posted with id 1, using the context given to the constructor.
     */
    public void cancelNotification(){
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(1);
    }

    /**
     * Only 1 counts as on; 0, 2 or any other value is off.
     */
    public boolean isOn(int state) {
        return state == 1;
    }

    public MyFrameLayout(Context context) {
        super(context);
        this.context = context;
    }
    /**
     * Maps a page name to its index, ignoring case, so PushSoundPage gives 4; a name not in the
     * list returns -1.
     */
    public int getPageIndex(String name){
        int index = -1;
        if(name.equalsIgnoreCase("IpcamSetting")){
            index = 0;
        }else if(name.equalsIgnoreCase("EventPage")){
            index = 1;
        }else if(name.equalsIgnoreCase("SoundDetectionPage")){
            index = 2;
        }else if (name.equalsIgnoreCase("PushNotifyPage")){
            index = 3;
        }else if(name.equalsIgnoreCase("PushSoundPage")){
            index = 4;
        }else if(name.equalsIgnoreCase("AdvancePage")){
            index = 5;
        }else if(name.equalsIgnoreCase("DateTimePage")){
            index = 6;
        }
        return index;
    }


    public void hideWaiting() {
       LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("action.hide.waiting"));
    }

    /**
     * Detaches page from its current parent so that it can be added to another container, because
     * a view that still has a parent cannot be added again; the second check only logs when debug
     * is on.
     */
    public void removeFromParent(FrameLayout page) {
        if (page.getParent() != null) {
            if(debug)Log.e(mytag, "page have parent : " + page.getParent().getClass().getSimpleName() + ",ID="+page.getId() + ", need remove");
            ((ViewGroup) page.getParent()).removeView(page);
        } else {
            if(debug)Log.e(mytag, "page.getParent() = null");
        }

        if (page.getParent() != null) {
            if(debug)Log.e(mytag, "after remove, parent : " + page.getParent().getClass().getSimpleName() + ", need remove");
        }

    }


    /**
     * Shows at most one message dialog at a time. The call is dropped when the message is null or
     * empty or when AppState.dialogShowing is set. The flag is set before posting, so a second
     * call made before the dialog appears is also dropped. The dialog is built on the UI thread,
     * and only while HomeActivity has an instance that is not finishing.
     */
    public void showDialog(final String message, final boolean finish) {
        if(message != null && message.length() >= 1 && !AppState.dialogShowing) {
            AppState.dialogShowing = true;
            post(new Runnable() {
                     @Override
                     public void run() {
                         if (HomeActivity.getInstance() != null) {
                             if (!HomeActivity.getInstance().isFinishing()) {
                                 MessageDialog messageDialog = new MessageDialog(HomeActivity.getInstance(), message, finish);
                                 messageDialog.show();
                             }
                         }
                     }
                 }
            );
        }

    }

    /**
     * Sends msg in the str extra of an action.show.waiting broadcast.
     */
    public void showWaiting(String textTitle, String msg) {
        Intent intent = new Intent("action.show.waiting");
        intent.putExtra("str", msg);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

    }

    /**
     * Id 1 selects the generic waiting text and id 2 the config-loading text; any other id sends
     * an empty message.
     */
    public void showWaitingById(int i) {
        String msg = "";
        switch (i) {
            case 1:
                msg = getContext().getResources().getString(R.string.m_waitting);
                break;
            case 2:
                msg = getContext().getResources().getString(R.string.loading_config);
                break;
        }

        showWaiting(null, msg);
    }



    /**
     * Sends a bare local broadcast with the given action; pages use it with action.back when they
     * cancel and after saving.
     */
    public void setAction(Context context, String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void setMaxLenth(EditText editText,int maxlenth) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxlenth)});
    }

    /**
     * The request state is static, so it is shared by every page, and each tryCustomCgi call
     * overwrites the previous call's name, settings and id.
     */
    private static String customcgi_name = null;
    private static Object customcgi_set = null;
    private static int customcgi_ID;


    /**
     * Sets AppState.customCgiPending, records the request and builds two payloads: a CustomDevice
     * descriptor for the /edilife.cgi path with the id, and a command packet tagged ACMECAM. Both
     * go to lifeManager.customCGI, and nothing is returned here.
     */
    public void tryCustomCgi(final String strName, final Object set, final int id) {
        AppState.customCgiPending = true;
        customcgi_name = null;
        customcgi_set = null;
        customcgi_ID = -1;
        customcgi_name = strName;
        customcgi_set = set;
        customcgi_ID = id;


        // The id goes into the JSON request. The packet carries the device's MAC, the command name
        // and the settings object.
        String trySetJSON = new CustomDevice(DeviceSession.deviceMac, "/edilife.cgi", customcgi_ID).toJson();
        String trySetPackage = JsonUtil.buildCommandJson("ACMECAM", DeviceSession.deviceMac, DeviceSession.cloudUser, customcgi_name, customcgi_set);
        if (debug) Log.e(mytag, "tryCustomCGI,customID = " + id + ",tryCustomCGI strJSON = \n"
                + trySetJSON);
        DeviceSession.lifeManager.customCGI( trySetJSON,  trySetPackage );
    }
}
