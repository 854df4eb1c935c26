/*
 * Previews a push sound on a background thread. It releases any player the page still holds, then
 * starts a new one for the page's current selection, keeping that player on the page so the next
 * preview can stop it.
 */
package com.garmetra.edismart.ipcam.page;

import android.media.MediaPlayer;

import com.garmetra.edismart.R;

/**
 * Plays the sound selected on a PushSoundPage, stopping the one still playing. Sound 0 has no
 * preview.
 */
class SoundPreviewThread extends Thread {
    /**
     * Indexed by the page's selectedIndex. Slot 0 is a placeholder so each index matches its sound
     * number.
     */
    private static final int[] SOUNDS = {0, R.raw.sound1, R.raw.sound2, R.raw.sound3, R.raw.sound4, R.raw.sound5, R.raw.sound6};
    private final PushSoundPage page;

    SoundPreviewThread(PushSoundPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        // Locking the page stops two preview threads for the same page from releasing or replacing
        // each other's player midway.
        synchronized (page) {
            if (page.mediaPlayer != null) {
                page.mediaPlayer.stop();
                page.mediaPlayer.release();
                page.mediaPlayer = null;
            }
            int index = page.selectedIndex;
            // An index of 0 or out of range only stops the old sound and leaves mediaPlayer null.
            if (index > 0 && index < SOUNDS.length) {
                page.mediaPlayer = MediaPlayer.create(page.getContext(), SOUNDS[index]);
                page.mediaPlayer.start();
            }
        }
    }
}
