package com.garmetra.edismart.ipcam.page;

import android.text.Editable;
import android.text.TextWatcher;

import com.garmetra.edismart.R;

/**
 * Watches the id dialog's input: OK is enabled only while the id has exactly 12 characters.
 */
class SettingTextWatcher implements TextWatcher {
    private final IpcamSetting page;

    SettingTextWatcher(IpcamSetting page) {
        this.page = page;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        page.dialogView.findViewById(R.id.ic_ok).setEnabled(s.length() == 12);
    }
}
