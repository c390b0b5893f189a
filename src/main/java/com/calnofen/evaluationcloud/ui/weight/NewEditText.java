/*
 * A labelled input field with an error line and an underline, configured from XML attributes and
 * inflated from layout_myedittext. The constructor reads hint, theme, input type and maximum
 * length and applies them to the inner EditText. Unlike ButtonEditText, input type 0 has no case
 * here, so whatever type the layout sets is kept. showErro and hideErro switch the error look by
 * theme and track the state in erroShowing. setEn, setHint and setSingeLine adjust the EditText
 * after construction.
 */
package com.calnofen.evaluationcloud.ui.weight;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnofen.evaluationcloud.R;
import com.elrorio.framework.util.DeviceUtils;

/**
 * Same behaviour as ButtonEditText without the button.
 */
public class NewEditText extends LinearLayout {
    private EditText et;
    View view;
    private TextView tvErro;
    private View bgLine;
    private String hint;
    /**
     * 0 means an underline with no padding; 1 means a filled background, no underline and 12dp
     * left padding.
     */
    private int themeType = 0;
    private boolean erroShowing = false;

    /**
     * -1, the attribute default, means no length limit.
     */
    private int maxLength;


    private int inputType;//0 单行文本，1纯数字，2密码

    public NewEditText(Context context, AttributeSet attr) {
        super(context, attr);
        TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.NewEditText);
        // Recycling happens in finally, so the TypedArray is released even if a read throws.
        try {
            hint = typedArray.getString(R.styleable.NewEditText_et_hint);
            themeType = typedArray.getInt(R.styleable.NewEditText_et_theme, 0);
            inputType = typedArray.getInt(R.styleable.NewEditText_et_inputType, 0);//0 单行文本，1纯数字，2密码
            maxLength = typedArray.getInt(R.styleable.NewEditText_et_maxLength, -1);//默认位-1
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
        view = LayoutInflater.from(context).inflate(R.layout.layout_myedittext, this);
        et = view.findViewById(R.id.et);
        // Only 1 (numbers) and 2 (hidden password text) change the type; 0 and any other value
        // keep the layout's input type.
        switch (inputType) {
            case 1:
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 2:
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
        }
        // Replaces any filters from the layout; for example, 6 allows at most six characters.
        if (maxLength != -1) {
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        et.setHint(hint);
        bgLine = view.findViewById(R.id.bgline);
        switch (themeType) {
            case 0:
                et.setPadding(0, 0, 0, 0);
                bgLine.setVisibility(View.VISIBLE);
                break;
            case 1:
                et.setPadding(DeviceUtils.dip2px(context, 12), 0, 0, 0);
                bgLine.setVisibility(View.GONE);
                et.setBackgroundResource(R.drawable.shape_f5f5f5);
                break;
        }
        tvErro = view.findViewById(R.id.tv_erro);

    }

    public void showErro(String erro) {
        erroShowing = true;
        // Theme 0 turns the underline red; other themes swap the EditText background for the error
        // drawable until hideErro restores shape_f5f5f5.
        if (themeType == 0) {
            bgLine.setBackgroundColor(Color.parseColor("#FF4C40"));
        } else {
            et.setBackgroundResource(R.drawable.shape_eterro);
        }
        tvErro.setVisibility(VISIBLE);
        tvErro.setText(erro);
    }

    public void hideErro() {
        erroShowing = false;
        if (themeType == 0) {
            bgLine.setBackgroundColor(Color.parseColor("#F0F0F0"));
        } else {
            et.setBackgroundResource(R.drawable.shape_f5f5f5);
        }
        tvErro.setVisibility(GONE);
    }

    /**
     * 监听输入
     */
    public void addTextChangedListener(TextWatcher watcher) {
        // The watcher is attached to the inner EditText, so it also fires for changes made through
        // setText.
        et.addTextChangedListener(watcher);
    }

    public Editable getText() {
        return et.getText();
    }

    public void setText(String text) {
        et.setText(text);
    }

    public boolean isErroShowing() {
        return erroShowing;
    }

    public void setEn(boolean en) {
        // Turns editing of the inner EditText on or off; the error state and theme are not
        // affected.
        et.setEnabled(en);
    }

    public void setHint(String hint) {
        // Replaces the hint read from the et_hint attribute.
        et.setHint(hint);
    }

    public void setSingeLine() {
        et.setSingleLine();
    }
}
