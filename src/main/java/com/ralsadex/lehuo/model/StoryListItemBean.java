/*
 * StoryListItemBean describes one entry in a story list: its id, title, cover, creation time,
 * author, link, template and tag.
 */
package com.ralsadex.lehuo.model;

import java.io.Serializable;

public class StoryListItemBean implements Serializable{
    private static final long serialVersionUID = 1L;
    /**
     * 作品标识
     */
    public int storyId;
    /**
     * 作品标题
     */
    public String title;
    /**
     * 作品封面
     */
    public String coverPic;
    /**
     * 故事创建时间
     */
    public Long createdTime;
    /**
     * 作者昵称
     */
    public String nickname;
    /**
     * 作者Id
     */
    public String uid;
    /**
     * 作品链接
     */
    public String url;
    /**
     * 模版id
     */
    public Integer templateId =-1;
    /**
     * 标签id
     */
    public int tagId = 0;
    @Override
    public String toString() {
        // The tagId field is left out of this text, and nickname is printed under the label
        // userNickname.
        return "StoryListItemBean [storyId=" + storyId + ", title=" + title + ", coverPic=" + coverPic
                + ", createdTime=" + createdTime + ", userNickname=" + nickname + ", uid=" + uid
                + ", url=" + url + ", templateId=" + templateId + "]";
    }
    
}
