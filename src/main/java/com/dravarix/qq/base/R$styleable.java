/*
 * Holds seven public constant int arrays of attribute identifiers, plus a private constructor that
 * prevents instances. The arrays have 5, 2, 7, 7, 10, 12 and 2 entries, and each lists its values
 * in ascending order. Several arrays start with smaller values, which come before the larger ones
 * in the same array.
 */
package com.dravarix.qq.base;

public final class R$styleable {
    private R$styleable() {
    }


    public static final int[] GradientAttrs = {
            16843173, 16843551, 16844359, 2130968623,
            2130968760
    };
    public static final int[] ShadowAttrs = {
            2130968759, 2130968901
    };
    public static final int[] FlowLayoutAttrs = {
            16842931, 2130968764, 2130968765, 2130968766,
            2130968808, 2130968817, 2130968818
    };
    public static final int[] LinearLayoutAttrs = {
            2130968733, 2130968734, 2130968735, 2130968736,
            2130968737, 2130968738, 2130968739
    };
    public static final int[] PopupAttrs = {
            16844082, 16844083, 16844095, 16844143,
            16844144, 2130968731, 2130968740, 2130968741,
            2130968742, 2130968953
    };
    public static final int[] TextViewAttrs = {
            16843165, 16843166, 16843169, 16843170,
            16843171, 16843172, 16843265, 16843275,
            16844048, 16844049, 16844050, 16844051
    };
    public static final int[] ViewAttrs = {
            16843173, 16844052
    };


}
