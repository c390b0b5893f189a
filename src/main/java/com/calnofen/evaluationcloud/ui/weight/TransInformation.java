package com.calnofen.evaluationcloud.ui.weight;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows lowercase letters as uppercase. Only the display changes; getText() keeps what was typed.
 */
public class TransInformation extends ReplacementTransformationMethod {
    private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    @Override
    protected char[] getOriginal() {
        return LOWER;
    }

    @Override
    protected char[] getReplacement() {
        return UPPER;
    }
}
