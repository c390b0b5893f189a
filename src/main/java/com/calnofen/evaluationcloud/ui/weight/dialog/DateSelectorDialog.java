/*
 * Shows a DatePicker capped at today and opened on 1 January 2010. The confirm button reads the
 * picker's year, month and day, builds the date string, closes the dialog and then calls the
 * listener. No date is kept in the dialog itself; the picker is read only at the moment of
 * confirmation.
 */
package com.calnofen.evaluationcloud.ui.weight.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import com.calnofen.evaluationcloud.R;

import java.util.Locale;

/**
 * Birthday picker. "确定" delivers the date as "yyyy年MM月dd" (e.g. "2001年09月15"), the format
 * StudentInfoActivity parses; "取消" closes without a call. Dates after today can't be picked.
 */
public class DateSelectorDialog extends Dialog {
    private final OnSelectedLitener listener;

    public DateSelectorDialog(Activity activity, OnSelectedLitener listener) {
        super(activity, R.style.Dialog);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_selector);
        final DatePicker picker = findViewById(R.id.dp_date);
        // The cap is taken once, when the dialog is created, so a dialog left open past midnight
        // still stops at the previous day.
        picker.setMaxDate(System.currentTimeMillis());
        // DatePicker months are zero-based, so 0 is January.
        picker.updateDate(2010, 0, 1);
        findViewById(R.id.tv_date_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.tv_date_confirm).setOnClickListener(v -> {
            // getMonth() is zero-based, so September comes back as 8 and +1 gives "09".
            String date = String.format(Locale.CHINA, "%04d年%02d月%02d",
                    picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
            // The dialog is closed before the callback, so a listener that opens another dialog
            // does not stack it on this one.
            dismiss();
            if (listener != null) listener.onSelected(date);
        });
    }

    @Override
    public void show() {
        // Repeated taps that call show() again leave the single visible dialog as it is.
        if (!isShowing()) super.show();
    }

    public interface OnSelectedLitener {
        void onSelected(String message);
    }
}
