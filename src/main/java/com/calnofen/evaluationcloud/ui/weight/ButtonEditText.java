/*
 * A compound input field: an EditText with an error line, an underline and a text button,
 * configured from XML attributes. The constructor reads the hint, theme, button label, input type
 * and maximum length, then inflates the layout and applies each setting to the inner views.
 * showErro and hideErro switch between the error look and the normal look and record which one is
 * showing. The look they change depends on the theme: theme 0 recolours the underline, while other
 * themes swap the EditText background. Callers reach the inner EditText and button through getters
 * to attach their own listeners.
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

public class ButtonEditText extends LinearLayout {
    private EditText et;
    View view;
    private TextView tvErro;
    private View bgLine;
    private String hint;
    /**
     * 0 means an underline with no padding; 1 means a filled background, no underline and left
     * padding; any other value keeps the layout's defaults.
     */
    private int themeType = 0;
    private boolean erroShowing = false;
    private TextView tvButton;
    private String buttonName;
    /**
     * -1 means no limit; any other value becomes a LengthFilter of that many characters.
     */
    private int maxLength;
    private LinearLayout liContent;

    private int inputType;//0 单行文本，1纯数字，2密码

    public ButtonEditText(Context context, AttributeSet attr) {
        super(context, attr);
        TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.ButtonEditText);
        // The TypedArray is recycled in finally, so it is released even if reading an attribute
        // throws.
        try {
            hint = typedArray.getString(R.styleable.ButtonEditText_et_hint);
            themeType = typedArray.getInt(R.styleable.ButtonEditText_et_theme, 0);

            buttonName = typedArray.getString(R.styleable.ButtonEditText_et_button);

            inputType = typedArray.getInt(R.styleable.ButtonEditText_et_inputType, 0);//0 单行文本，1纯数字，2密码
            maxLength = typedArray.getInt(R.styleable.ButtonEditText_et_maxLength, -1);//默认位-1
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
        // Passing this as root attaches the inflated views as children of this LinearLayout, so
        // the findViewById calls below search only that subtree.
        view = LayoutInflater.from(context).inflate(R.layout.layout_button_edittext, this);
        et = view.findViewById(R.id.et);
        liContent = view.findViewById(R.id.liContent);
        // Case 0 forces plain text, so a type set in the layout XML is overridden here.
        switch (inputType) {
            case 0:
                et.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case 1:
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 2:
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
        }
        if (maxLength != -1) {
            // This replaces any filters set in the layout; for example, et_maxLength 11 stops
            // input at 11 characters.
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
                // A 12dp left inset, converted to pixels for the screen density, keeps the text
                // off the edge of the filled background.
                et.setPadding(DeviceUtils.dip2px(context, 12), 0, 0, 0);
                bgLine.setVisibility(View.GONE);
                et.setBackgroundResource(R.drawable.shape_f5f5f5);
                break;
        }
        tvErro = view.findViewById(R.id.tv_erro);
        tvButton = view.findViewById(R.id.tv_button);
        tvButton.setText(buttonName);
    }

    public void showErro(String erro) {
        erroShowing = true;
        // With theme 1 the error drawable replaces shape_f5f5f5, and only hideErro puts the filled
        // background back.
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
            // Resets the underline to the light grey used as the normal state.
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
        // Reflects only the last showErro or hideErro call, not whether the current text is valid.
        return erroShowing;
    }

    public TextView getTvButton() {
        return tvButton;
    }

    public EditText getEditText() {
        return et;
    }
}
