package com.garmetra.edismart.smartplug.picker.time;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Time picker dialog that hands the chosen time to its listener together with the tag it was
 * shown under, so one listener can serve several pickers.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public interface OnTimeSetListener {
        void onTimeSet(String tag, int hourOfDay, int minute);
    }

    private OnTimeSetListener listener;
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;

    public static TimePickerFragment newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.listener = listener;
        fragment.hourOfDay = hourOfDay;
        fragment.minute = minute;
        fragment.is24HourMode = is24HourMode;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(requireActivity(), this, hourOfDay, minute, is24HourMode);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // A picker recreated by the system has no listener and is only closed.
        if (listener != null) {
            listener.onTimeSet(getTag(), hourOfDay, minute);
        }
    }
}
