package com.brinono.affair.widget;

/**
 * 选择器的代理接口，包含两个方法
 * titlesForColumnInPickerView
 * selectionChangedInPickerView
 *
 */
public interface PickerViewDelegate {
    /**
     * 获取指定列选择器的选项
     * @param column 列标示，从左到右依次从0开始。
     * @return 指定列选择器中的所有选项
     */
    public String[] titlesForColumnInPickerView(int column);

    /**
     * 指定列的NumberPicker中选择项发生变化时的回调函数
     * @param column 列标示
     * @param row 选中的行序号
     */
    public void selectionChangedInPickerView(int column, int row);
}
