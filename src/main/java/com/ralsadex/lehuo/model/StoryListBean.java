/*
 * StoryListBean is one page of a story list response: paging counters plus the items on that page.
 * The STORY_MINE, STORY_HOT and STORY_TAG constants name the three kinds of list, personal,
 * popular and tagged.
 */
package com.ralsadex.lehuo.model;

import java.io.Serializable;
import java.util.List;

public class StoryListBean implements Serializable{
    private static final long serialVersionUID = 1L;
    /**
     * 个人作品
     */
    public static final int STORY_MINE = 0;
    /**
     * 热门作品
     */
    public static final int STORY_HOT = 1;
    /**
     * 标签作品
     */
    public static final int STORY_TAG = 2;
    /**
     * 作品总数
     */
    public int totalCount;
    /**
     * 作品分页数
     */
    public int totalPage;
    /**
     * 分页大小
     */
    public int pageSize;
    /**
     * 本次加载页
     */
    public int pageNo;
    /**
     * 作品列表
     */
    public List<StoryListItemBean> list;
    @Override
    public String toString() {
        // Includes each item through its own toString.
        return "StoryListBean [totalCount=" + totalCount + ", totalPage=" + totalPage + ", pageSize=" + pageSize
                + ", pageNo=" + pageNo + ", list=" + list + "]";
    }
}
