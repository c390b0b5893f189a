/*
 * Chooses the title and items by indexing both arrays with type, then hands them to the base list
 * picker. It wraps the caller's listener so that only the chosen text is passed on and the index
 * is dropped. A type outside 0..2 throws ArrayIndexOutOfBoundsException while the dialog is being
 * constructed.
 */
package com.calnofen.evaluationcloud.ui.weight.dialog;

import android.app.Activity;

/**
 * Fixed lists for the student form: type 0 gender, 1 ethnic group, 2 nationality.
 */
public class SingleSelectorDialog extends CustomSingleSelectorDialog {
    private static final String[] TITLES = {"请选择考生性别", "请选择考生民族", "请选择考生国籍"};
    /**
     * The ethnic list has 57 entries and the nationality list has 12, so both exceed the base
     * class's 6-row limit and scroll inside the fixed height. The 2-item gender list keeps its
     * natural height.
     */
    private static final String[][] ITEMS = {
            {"男", "女"},
            {"汉族", "蒙古族", "回族", "藏族", "维吾尔族", "苗族", "彝族", "壮族", "布依族", "朝鲜族",
                    "满族", "侗族", "瑶族", "白族", "土家族", "哈尼族", "哈萨克族", "傣族", "黎族", "傈僳族",
                    "佤族", "畲族", "高山族", "拉祜族", "水族", "东乡族", "纳西族", "景颇族", "柯尔克孜族", "土族",
                    "达斡尔族", "仫佬族", "羌族", "布朗族", "撒拉族", "毛南族", "仡佬族", "锡伯族", "阿昌族", "普米族",
                    "塔吉克族", "怒族", "乌孜别克族", "俄罗斯族", "鄂温克族", "德昂族", "保安族", "裕固族", "京族", "塔塔尔族",
                    "独龙族", "鄂伦春族", "赫哲族", "门巴族", "珞巴族", "基诺族", "其他"},
            {"中国", "美国", "英国", "法国", "德国", "日本", "韩国", "俄罗斯", "加拿大", "澳大利亚", "新加坡", "其他"}
    };

    public SingleSelectorDialog(Activity activity, int type, final OnSelectedLitener listener) {
        // The base class's two-argument callback is adapted here; it fires after the base dialog
        // has already dismissed itself.
        super(activity, TITLES[type], ITEMS[type], (selected, index) -> {
            if (listener != null) listener.onSelected(selected);
        });
    }

    public interface OnSelectedLitener {
        void onSelected(String message);
    }
}
