/*
 * Checks that StoryListDAO keeps hot stories and the user's own stories apart. Each
 * saveAndDeleteOldHotStory call replaces the whole cached hot list, while a story added with
 * insertMyStory stays.
 */
package com.ralsadex.lehuo.data.db;

import static org.junit.Assert.assertEquals;

import com.ralsadex.lehuo.model.StoryListItemBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoryListDAOTest {

	/**
	 * Builds a list item whose cover path and createdTime come from the id; createdTime is 1000
	 * times the id, so id 4 gives 4000.
	 */
	private static StoryListItemBean story(int id, String title) {
		StoryListItemBean s = new StoryListItemBean();
		s.storyId = id;
		s.title = title;
		s.coverPic = "http://files.app.example/story/" + id + "/cover.jpg";
		s.createdTime = 1000L * id;
		return s;
	}

	@Test
	public void aHotStoryPageReplacesTheCachedOneAndLeavesTheUsersOwn() {
		StoryListDAO dao = StoryListDAO.getInstance();
		dao.insertMyStory(story(1, "mine"));
		dao.saveAndDeleteOldHotStory(Arrays.asList(story(2, "old hot"), story(3, "old hot 2")));
		// This page holds one story, so the two from the first page must be gone rather than
		// merged.
		dao.saveAndDeleteOldHotStory(Arrays.asList(story(4, "new hot")));

		List<StoryListItemBean> hot = dao.getHotStoryList();
		assertEquals(1, hot.size());
		assertEquals(4, hot.get(0).storyId);
		assertEquals("new hot", hot.get(0).title);
		assertEquals(1, dao.getMyStoryList().size());

		// An empty page still clears the cached hot list.
		dao.saveAndDeleteOldHotStory(new ArrayList<StoryListItemBean>());
		assertEquals(0, dao.getHotStoryList().size());
	}
}
