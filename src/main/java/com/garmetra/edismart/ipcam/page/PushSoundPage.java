/*
 * Page listing seven push notification sounds. The current choice is read from
 * DeviceSession.pushSound into selectedIndex before the layout is built, and the list highlights
 * it. Each click moves the highlight and starts a SoundPreviewThread. onSave stores the index as
 * text in DeviceSession.pushSound, updates the push service registration on a background thread
 * when push is registered, and writes the choice to the device's database record before going
 * back.
 */
package com.garmetra.edismart.ipcam.page;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garmetra.edismart.R;
import com.garmetra.edismart.common.db.DeviceData;
import com.garmetra.edismart.ipcam.state.AppState;
import com.garmetra.edismart.ipcam.state.DeviceSession;
import com.garmetra.sdk.LifeManager;

import app.ui.PushSoundAdapter;

import java.util.List;

public class PushSoundPage extends MyFrameLayout{
    int selectedIndex;
    private String mytag = "PushSoundPage";
    private PushSoundAdapter soundAdapter;
    private ListView soundList;
    private MainFrame mainFrame;
    private Context context;
    MediaPlayer mediaPlayer;

    public PushSoundPage(MainFrame mainFrame, LifeManager lifeManager) {
        super(mainFrame.getContext());
        this.mainFrame = mainFrame;
        context = mainFrame.getContext();
        initPage();
    }

    /**
     * Finds the record for DeviceSession.deviceMac and sets its push sound only when key is
     * "strPushSound". Returns null if no record matches.
     */
    private DeviceData findDevice(String key,String value) {
        List<DeviceData> list = DeviceSession.databaseManager.getAllDevices();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getDuid().equals(DeviceSession.deviceMac)) {
                if(key.equals("strPushSound"))list.get(i).setPushSound(value);
                return list.get(i);
            }
        }
        return null;
    }

    /**
     * loadSelectedIndex runs before inflating and binding, because setupSoundList reads
     * selectedIndex to preselect a row.
     */
    private void initPage() {
        loadSelectedIndex();
        LayoutInflater.from(context).inflate(R.layout.ic_pushsound_page, this, true);
        bindViews();
    }

    private void setupSoundList() {
        // There are seven labels, so the valid indexes are 0 to 6; the range check below keeps a
        // stored value outside that range from being selected.
        String[] data = {
                getResources().getString(R.string.ic_str_push_sound0),
                getResources().getString(R.string.ic_str_push_sound1),
                getResources().getString(R.string.ic_str_push_sound2),
                getResources().getString(R.string.ic_str_push_sound3),
                getResources().getString(R.string.ic_str_push_sound4),
                getResources().getString(R.string.ic_str_push_sound5),
                getResources().getString(R.string.ic_str_push_sound6)};
        soundAdapter = new PushSoundAdapter(getContext(), data);
        soundList.setAdapter(soundAdapter);

        if (selectedIndex > -1 && selectedIndex < 7) {
            soundAdapter.setSelectedPosition(selectedIndex);
        }

        soundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                soundAdapter.setSelectedPosition(position);
                soundAdapter.notifyDataSetChanged();
                selectedIndex = position;
                new SoundPreviewThread(PushSoundPage.this).start();
            }
        });
    }

    public void updateNotifySound(){
        Log.e(mytag, "update notify sound");
        // The index is stored as text; for example, index 3 becomes "3".
        DeviceSession.pushSound =  selectedIndex+"";


        if (DeviceSession.pushRegistered) {
            // The registration update runs on its own thread, and the page goes back without
            // waiting for it.
            new Thread() {
                @Override
                public void run() {
                        // Protocol versions below 50000 with an id shorter than 64 characters are
                        // registered under the MAC, as the device list does. All others send the device id.
                        if ((DeviceSession.cameraInfo.protocolVersion < 50000) && (DeviceSession.deviceMac.length() < 64)) {
                            mainFrame.getEpns().updateDevice("EPNS", DeviceSession.cloudUser, DeviceSession.username, DeviceSession.password, DeviceSession.pushSound, null);
                        } else {
                            mainFrame.getEpns().updateDevice("EPNS", DeviceSession.deviceMac, DeviceSession.username, DeviceSession.password, DeviceSession.pushSound, null);
                        }
                }
            }.start();
        }
        // findDevice sets the sound on the matching record, and updateDevice writes that record to
        // the database.
        DeviceData record =findDevice("strPushSound",selectedIndex+"");
        DeviceSession.databaseManager.updateDevice(record);
        hideWaiting();
        setAction(context,"action.back");
    }

    /**
     * This page sends no custom CGI request, so there is no reply to handle.
     */
    @Override
    public void onResponse(int job, int customId, byte[] data, final int length) {

    }

    @Override
    public void onCancel() {
        mainFrame.leftButton.setEnabled(false);
        setAction(getContext(), "action.back");
        // Goes back and sets the current page to 3, the index that getPageIndex gives
        // PushNotifyPage.
        AppState.currentPage = 3;
    }

    @Override
    public void onSave() {
        // Saves directly without showing the waiting overlay; updateNotifySound still sends
        // action.hide.waiting before going back.
        updateNotifySound();
    }

    @Override
    public void setCurrentPage() {
        AppState.currentPage = getPageIndex(PushSoundPage.class.getSimpleName());
    }

    @Override
    public void setBtnStyle(int setType) {
        setButtonState(mainFrame.rightButton, R.drawable.m_done, View.VISIBLE, true);
    }

    @Override
    public void setTitle() {
        mainFrame.titleText.setText(R.string.ic_str_push_sound_select);
    }

    public void bindViews() {
        soundList = (ListView) findViewById(R.id.ic_sound_list);
        setupSoundList();
    }

    /**
     * A null pushSound selects 0, and an empty one leaves selectedIndex at its default of 0.
     * Otherwise, if the string contains any digit from 0 to 6, the whole string is parsed, so "5"
     * gives 5. A string with none of those digits, such as "9", leaves the index unchanged.
     */
    public void loadSelectedIndex() {
        if (ipcamConfig == null)
            return;
        if (DeviceSession.pushSound != null) {
            if (DeviceSession.pushSound.length() > 0) {
                for (int i = 0; i < 7; i++) {
                    if (DeviceSession.pushSound.contains(String.valueOf(i))) {
                        selectedIndex = Integer.parseInt(DeviceSession.pushSound);
                        break;
                    }
                }
            }
        } else {
            selectedIndex = 0;
        }


    }

}
