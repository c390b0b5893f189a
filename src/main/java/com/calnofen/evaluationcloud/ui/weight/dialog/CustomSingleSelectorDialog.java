package com.calnofen.evaluationcloud.ui.weight.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnofen.evaluationcloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List picker: tapping a row delivers that row's text and position, then closes the dialog.
 * "取消" closes it without a call. Java, so that Kotlin overrides may take String or String?.
 */
public class CustomSingleSelectorDialog extends Dialog {
    private final String title;
    private final String[] items;
    private final OnSelectedLitener listener;

    public CustomSingleSelectorDialog(Activity activity, String[] items, OnSelectedLitener listener) {
        this(activity, "请选择", items, listener);
    }

    CustomSingleSelectorDialog(Activity activity, String title, String[] items, OnSelectedLitener listener) {
        super(activity, R.style.Dialog);
        this.title = title;
        this.items = items == null ? new String[0] : items;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_single_selector);
        ((TextView) findViewById(R.id.tv_selector_title)).setText(title);
        findViewById(R.id.tv_selector_cancel).setOnClickListener(v -> dismiss());

        // A null item (the callers build their arrays with arrayOfNulls) shows and is delivered as "".
        final List<String> labels = new ArrayList<>();
        for (String item : items) {
            labels.add(item == null ? "" : item);
        }
        ListView list = findViewById(R.id.lv_selector);
        list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(Color.BLACK);
                tv.setGravity(Gravity.CENTER);
                return tv;
            }
        });
        // Long lists (ethnic groups) scroll inside a fixed height instead of filling the screen.
        if (labels.size() > 6) {
            list.getLayoutParams().height = (int) (300 * getContext().getResources().getDisplayMetrics().density);
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (listener != null) {
                listener.onSelected(labels.get(position), position);
            }
        });
    }

    @Override
    public void show() {
        if (!isShowing()) super.show();
    }

    public interface OnSelectedLitener {
        void onSelected(String selected, int index);
    }
}
