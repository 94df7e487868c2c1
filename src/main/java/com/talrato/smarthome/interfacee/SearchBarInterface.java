/*
 * Callback for a search bar's begin-time setting.
 */
package com.talrato.smarthome.interfacee;

public interface SearchBarInterface {

    /**
     * 搜索栏设置开始时间的回调
     */
    public void onBeginTimeSet();
}
