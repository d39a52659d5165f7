/*
 * Stand-in for the TimePickerDialog library (com.jzxiang.pickerview), which no package registry
 * serves. It shows the platform's date or time picker within the given bounds and reports the
 * picked moment on "sure"; only the members the app calls are here.
 */
package com.jzxiang.pickerview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.util.Calendar;

/**
 * build() hands the Builder itself to the new fragment, which reads it in onCreateDialog, onStart
 * and sure(). In place of the library's scrolling wheels, one platform picker appears, with a
 * 24-hour clock for HOURS_MINS, and the reported moment keeps every field of the starting moment
 * that the picker does not show.
 */
public class TimePickerDialog extends DialogFragment {
    private Builder mConfig;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(mConfig.mCurrentMillseconds);
        View picker;
        if (mConfig.mType == Type.HOURS_MINS) {
            mTimePicker = new TimePicker(getActivity());
            mTimePicker.setIs24HourView(true);
            mTimePicker.setCurrentHour(current.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setCurrentMinute(current.get(Calendar.MINUTE));
            picker = mTimePicker;
        } else {
            mDatePicker = new DatePicker(getActivity());
            // The bounds go first, so that the current day is kept within them.
            if (mConfig.mMinMillseconds > 0) {
                mDatePicker.setMinDate(mConfig.mMinMillseconds);
            }
            if (mConfig.mMaxMillseconds > 0) {
                mDatePicker.setMaxDate(mConfig.mMaxMillseconds);
            }
            mDatePicker.updateDate(current.get(Calendar.YEAR), current.get(Calendar.MONTH),
                    current.get(Calendar.DAY_OF_MONTH));
            picker = mDatePicker;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(mConfig.mTitle)
                .setView(picker)
                .setPositiveButton(mConfig.mSure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sure();
                    }
                })
                .setNegativeButton(mConfig.mCancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(mConfig.mThemeColor);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(mConfig.mThemeColor);
    }

    /**
     * The picked fields on the current moment: a date keeps its time of day, a time its day.
     */
    private void sure() {
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(mConfig.mCurrentMillseconds);
        if (mTimePicker != null) {
            picked.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
            picked.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
        } else {
            picked.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
        }
        if (mConfig.mCallBack != null) {
            mConfig.mCallBack.onDateSet(this, picked.getTimeInMillis());
        }
    }

    public static class Builder {
        private Type mType = Type.YEAR_MONTH_DAY;
        private int mThemeColor = 0xFF000000;
        private String mTitle = "";
        private String mSure = "";
        private String mCancel = "";
        private long mMinMillseconds = 0;
        private long mMaxMillseconds = 0;
        private long mCurrentMillseconds = System.currentTimeMillis();
        private OnDateSetListener mCallBack = null;

        public Builder setType(Type type) {
            mType = type;
            return this;
        }

        public Builder setThemeColor(int color) {
            mThemeColor = color;
            return this;
        }

        public Builder setTitleStringId(String title) {
            mTitle = title;
            return this;
        }

        public Builder setSureStringId(String sure) {
            mSure = sure;
            return this;
        }

        public Builder setCancelStringId(String cancel) {
            mCancel = cancel;
            return this;
        }

        /**
         * The platform pickers label their own fields, so the unit texts are not shown.
         */
        public Builder setYearText(String text) {
            return this;
        }

        public Builder setMonthText(String text) {
            return this;
        }

        public Builder setDayText(String text) {
            return this;
        }

        public Builder setHourText(String text) {
            return this;
        }

        public Builder setMinuteText(String text) {
            return this;
        }

        public Builder setMinMillseconds(long millseconds) {
            mMinMillseconds = millseconds;
            return this;
        }

        public Builder setMaxMillseconds(long millseconds) {
            mMaxMillseconds = millseconds;
            return this;
        }

        public Builder setCurrentMillseconds(long millseconds) {
            mCurrentMillseconds = millseconds;
            return this;
        }

        public Builder setCallBack(OnDateSetListener callBack) {
            mCallBack = callBack;
            return this;
        }

        public TimePickerDialog build() {
            TimePickerDialog dialog = new TimePickerDialog();
            dialog.mConfig = this;
            return dialog;
        }
    }
}
