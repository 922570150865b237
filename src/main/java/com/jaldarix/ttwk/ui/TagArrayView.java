/*
 * Contract for a container of indexed tag views: callers add, fetch, count and remove views by
 * position, and a listener gets the index and tag of a clicked one.
 */
package com.jaldarix.ttwk.ui;

import com.jaldarix.ttwk.net.TKNwModel;

public interface TagArrayView
{
    // 监听者
    interface OnClickListener {
        void onClick(int num, TKNwModel.Tag tag);   // 当点击之后的回调函数
    }

    void setOnClickListener(OnClickListener listener);   // 设定监听类
    TagView getTagView(final int num);     //获取指定的标签
    int getTagViewsCount();  //获取标签数量
    void addTagView(final TagView tagView);   //添加一个标签
    void removeTagView(final int num);       //删除第num个标签
}
