/*
 * Lets the user pick one of seven push-notification sounds, plays a preview on each tap, and saves
 * the choice in onStart. loadSettings reads the current sound from DeviceConfig and this device's
 * push-register flag from the database. setupSoundList marks the saved index and plays sounds 1 to
 * 6 on a worker thread. Saving writes the index to the device record, DeviceConfig and encrypted
 * preferences, re-registers push with the cloud when the flag is 1, and then returns to the
 * previous page.
 */
package com.garmetra.edismart.smartplug.page;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garmetra.edismart.R;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;

import app.ui.PushSoundAdapter;
import app.data.DeviceConfig;
import app.dialog.MainFragment2;
import app.secureprefs.SecurePrefs;
import app.util2.AppUtil;

import java.util.List;

public class PushSoundPage extends BasePage {

	private MainFragment2 parentFragment;

	private ListView soundListView;
	private PushSoundAdapter soundAdapter;

	/**
	 * Index into the seven-entry list; 0 plays no preview.
	 */
	private int selectedSound;
	/**
	 * Shared by the preview threads, which lock the page so that one player is released before the
	 * next is created.
	 */
	private MediaPlayer mediaPlayer;

	/**
	 * Push-register value from this device's database row; it stays 0 when no row matches.
	 */
	private int pushEnabledFlag;

	public PushSoundPage(MainFragment2 parent) {
		super(parent.getActivity().getApplicationContext());
		parentFragment = parent;

		initViews();

	}

	private void initViews() {
		loadSettings();
		inflateLayout();
	}

	/**
	 * The push sound is kept in DeviceConfig.pushSound. A null value gives 0, and an empty string
	 * leaves selectedSound as it was. Otherwise the
	 * whole string is parsed once it contains any digit 0 to 6. "3" gives 3, while "12" gives 12,
	 * which setupSoundList then leaves unselected.
	 */
	public void loadSettings() {
		/* Load sound */
		String sounds = DeviceConfig.getInstance().pushSound;

		if (sounds == null) {
			selectedSound = 0;
		} else if (!sounds.isEmpty()) {
			for (int i = 0; i < 7; i++) {
				if (sounds.contains(String.valueOf(i))) {
					selectedSound = Integer.parseInt(sounds);
					break;
				}
			}
		}

		List<DeviceData> databaseData;
		databaseData = DatabaseManager.getInstance().getAllDevices();
		// Every row is scanned, so if several rows share the UID the last one wins.
		for (DeviceData data : databaseData) {
			if (data.getDuid().equals(parentFragment.getDeviceUid())) {
				pushEnabledFlag = data.getPushRegister();
			}
		}

	}

	public void inflateLayout() {
		inflate(getContext(), R.layout.sp_pushsound_page, this);
		soundListView = (ListView) findViewById(R.id.ic_sound_list);

		setupSoundList();

	}

	@Override
	public void refresh() {

	}

	@Override
	public void onStart() {

		// saveSound also sets DeviceConfig.pushSound, which the sendPush call below reads, so it
		// must run first; the database update is skipped when no row matches the UID.
		DeviceData newDB = saveSound("strPushSound", "" + selectedSound);
		if (newDB != null)
			DatabaseManager.getInstance().updateDevice(newDB);

		// The sound index is also stored as an encrypted int keyed by the device UID.
		SecurePrefs.putEncryptedInt(getContext(), parentFragment.getDeviceUid(), selectedSound);

		/* Register */
		if (pushEnabledFlag == 1) {
			parentFragment.getCloudClient().sendPush("EPNS", parentFragment.getDeviceUid(),
					DeviceConfig.getInstance().username, DeviceConfig.getInstance().password, DeviceConfig.getInstance().pushSound,
					null);
		}
		AppUtil.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onBack() {
		AppUtil.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
	}

	@Override
	public void setTitle() {
		AppUtil.fadeTextResource(parentFragment.titleText, R.string.ic_str_push_sound_select);
	}

	@Override
	public void setBtnStyle(int style) {
		// The left and right buttons always use style 2; only the edit button follows the given
		// style.
		AppUtil.updateButtonImage(parentFragment.leftButton, R.drawable.m_back, View.VISIBLE, 2);
		AppUtil.updateButtonImage(parentFragment.rightButton, R.drawable.sp_save, View.VISIBLE, 2);
		AppUtil.updateButtonImage(parentFragment.editButton, parentFragment.editButton.getImageResource(), View.GONE, style);
	}

	private void setupSoundList() {
		String[] _name = { getResources().getString(R.string.ic_str_push_sound0),
				getResources().getString(R.string.ic_str_push_sound1),
				getResources().getString(R.string.ic_str_push_sound2),
				getResources().getString(R.string.ic_str_push_sound3),
				getResources().getString(R.string.ic_str_push_sound4),
				getResources().getString(R.string.ic_str_push_sound5),
				getResources().getString(R.string.ic_str_push_sound6) };

		soundAdapter = new PushSoundAdapter(getContext(), _name);
		soundListView.setAdapter(soundAdapter);
		// The bounds match the seven names, so a list position is also the sound number played on
		// tap.
		if (selectedSound > -1 && selectedSound < _name.length)
			soundAdapter.setSelectedPosition(selectedSound);

		soundListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				soundAdapter.setSelectedPosition(position);
				soundAdapter.notifyDataSetChanged();
				selectedSound = position;

				/* Play sound */
				new Thread() {
					public void run() {
						// Each tap starts its own thread; the lock makes stop, release and create
						// run for one thread at a time.
						synchronized (PushSoundPage.this) {
						// The previous preview is stopped and released before any new one starts,
						// so picking 0 just silences the current sound.
						if (mediaPlayer != null) {
							mediaPlayer.stop();
							mediaPlayer.release();
							mediaPlayer = null;
						}
						switch (selectedSound) {
						case 1:
							mediaPlayer = MediaPlayer.create(getContext(), R.raw.sound1);
							mediaPlayer.start();
							break;
						case 2:
							mediaPlayer = MediaPlayer.create(getContext(), R.raw.sound2);
							mediaPlayer.start();
							break;
						case 3:
							mediaPlayer = MediaPlayer.create(getContext(), R.raw.sound3);
							mediaPlayer.start();
							break;
						case 4:
							mediaPlayer = MediaPlayer.create(getContext(), R.raw.sound4);
							mediaPlayer.start();
							break;
						case 5:
							mediaPlayer = MediaPlayer.create(getContext(), R.raw.sound5);
							mediaPlayer.start();
							break;
						case 6:
							mediaPlayer = MediaPlayer.create(getContext(), R.raw.sound6);
							mediaPlayer.start();
							break;
						default:
							break;
						}
						}
					}
				}.start();
			}
		});
	}

	/**
	 * Returns the row whose UID matches the current device, and changes its sound and DeviceConfig
	 * only when key is "strPushSound"; returns null if no row matches.
	 */
	private DeviceData saveSound(String key, String sound) {
		List<DeviceData> mDataBase = DatabaseManager.getInstance().getAllDevices();
		for (int i = 0; i < mDataBase.size(); i++) {
			if (((DeviceData) mDataBase.get(i)).getDuid().equals(parentFragment.getDeviceUid())) {
				if (key.equals("strPushSound")) {
					DeviceConfig.getInstance().pushSound = sound;
					((DeviceData) mDataBase.get(i)).setPushSound(sound);
				}
				return (DeviceData) mDataBase.get(i);
			}
		}
		return null;
	}

}
