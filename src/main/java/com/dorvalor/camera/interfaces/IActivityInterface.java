package com.dorvalor.camera.interfaces;

import android.view.View;

/**
 * @ClassName: IActivityInterface.java
 * @Description: Activity抽象接口
 */
public interface IActivityInterface {


    /**
     * @Name: doGetContentViewId
     * @Description: 获取Activity需要显示的布局文件
     * @Params: [null]
     * @Return: {@link int}
     */
    public int doGetContentViewId();

    /**
     * @Name: doInitSubViews
     * @Description: 初始化自布局文件的组件
     * @Params: [contentView] 当前要显示的布局View
     * @Return: {@link void}
     */
    public void doInitSubViews(View contentView);

    /**
     * @Name: doInitData
     * @Description: 初始化数据
     * @Params: [null]
     * @Return: {@link void}
     */
    public void doInitData();


}
