package com.brinono.affair.widget;

/**
 * 单列选择器的代理接口，仅有一个方法
 * didFinishedSelection
 *
 */
public interface SWPickerViewDelegate {
    /**
     * 当用户点击完成选择后被调用
     * @param selected 用户点击完成时选择项的行标志
     */
    void didFinishedSelection(int selected);
}
