// Stand-in for TimePickerDialog (com.jzxiang.pickerview), written for this project from its callers:
// a DialogFragment showing Android's own android.app.DatePickerDialog (YEAR_MONTH_DAY, limited to the
// min/max milliseconds) or android.app.TimePickerDialog (HOURS_MINS, 24 h), started at the current
// milliseconds. On confirm the listener gets the picked date (at the starting time of day), or today
// at the picked hour and minute. The wheel options (texts, colours, size, cyclic, theme colour) have
// no counterpart in Android's pickers and are accepted without effect.
package com.jzxiang.pickerview;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.util.Calendar;

public class TimePickerDialog extends DialogFragment {

    private OnDateSetListener callBack;
    private String title;
    private String cancelText;
    private String sureText;
    private long minMillseconds = Long.MIN_VALUE;
    private long maxMillseconds = Long.MAX_VALUE;
    private long currentMillseconds = System.currentTimeMillis();
    /**
     * The library itself defaults to Type.ALL; this stub defaults to YEAR_MONTH_DAY and shows the
     * date picker for every type except HOURS_MINS.
     */
    private Type type = Type.YEAR_MONTH_DAY;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar current = Calendar.getInstance();
        current.setTimeInMillis(currentMillseconds);
        AlertDialog dialog;
        if (type == Type.HOURS_MINS) {
            dialog = new android.app.TimePickerDialog(requireContext(), (view, hourOfDay, minute) -> {
                Calendar picked = Calendar.getInstance();
                picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
                picked.set(Calendar.MINUTE, minute);
                picked.set(Calendar.SECOND, 0);
                picked.set(Calendar.MILLISECOND, 0);
                dateSet(picked.getTimeInMillis());
            }, current.get(Calendar.HOUR_OF_DAY), current.get(Calendar.MINUTE), true);
        } else {
            DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(), (view, year, month, dayOfMonth) -> {
                current.set(year, month, dayOfMonth);
                dateSet(Math.max(minMillseconds, Math.min(maxMillseconds, current.getTimeInMillis())));
            }, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
            if (minMillseconds != Long.MIN_VALUE) {
                datePickerDialog.getDatePicker().setMinDate(minMillseconds);
            }
            if (maxMillseconds != Long.MAX_VALUE) {
                datePickerDialog.getDatePicker().setMaxDate(maxMillseconds);
            }
            dialog = datePickerDialog;
        }
        // Both Android pickers handle their own button clicks (positive reports, negative cancels).
        DialogInterface.OnClickListener buttons = (DialogInterface.OnClickListener) dialog;
        if (sureText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, sureText, buttons);
        }
        if (cancelText != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, buttons);
        }
        if (title != null) {
            dialog.setTitle(title);
        }
        return dialog;
    }

    private void dateSet(long millseconds) {
        if (callBack != null) {
            callBack.onDateSet(this, millseconds);
        }
    }

    public static class Builder {

        private final TimePickerDialog dialog = new TimePickerDialog();

        public Builder setCallBack(OnDateSetListener listener) {
            dialog.callBack = listener;
            return this;
        }

        public Builder setTitleStringId(String title) {
            dialog.title = title;
            return this;
        }

        public Builder setCancelStringId(String cancel) {
            dialog.cancelText = cancel;
            return this;
        }

        public Builder setSureStringId(String sure) {
            dialog.sureText = sure;
            return this;
        }

        public Builder setYearText(String year) {
            return this;
        }

        public Builder setMonthText(String month) {
            return this;
        }

        public Builder setDayText(String day) {
            return this;
        }

        public Builder setCyclic(boolean cyclic) {
            return this;
        }

        public Builder setMinMillseconds(long millseconds) {
            dialog.minMillseconds = millseconds;
            return this;
        }

        public Builder setMaxMillseconds(long millseconds) {
            dialog.maxMillseconds = millseconds;
            return this;
        }

        public Builder setCurrentMillseconds(long millseconds) {
            dialog.currentMillseconds = millseconds;
            return this;
        }

        public Builder setThemeColor(int color) {
            return this;
        }

        public Builder setType(Type type) {
            dialog.type = type;
            return this;
        }

        public Builder setWheelItemTextNormalColor(int color) {
            return this;
        }

        public Builder setWheelItemTextSelectorColor(int color) {
            return this;
        }

        public Builder setWheelItemTextSize(int size) {
            return this;
        }

        public TimePickerDialog build() {
            return dialog;
        }
    }
}
