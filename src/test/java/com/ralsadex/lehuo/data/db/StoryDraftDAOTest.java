/*
 * Builds a one-page story draft from page 1 of bundled template 19, stores it through
 * StoryDraftDAO and reads it back by its time key. readZipEntry pulls the page's JSON straight out
 * of the asset zip and Gson turns it into an EntityScene. The test then edits the first photo slot
 * and adds an edit cache and a Scenes record before saving. The assertions check that the template
 * id, the scene's JSON path, the edited and untouched photo values, and the cache's image and text
 * all survive the round trip.
 */
package com.ralsadex.lehuo.data.db;

import com.google.gson.Gson;
import com.ralsadex.lehuo.model.Scenes;
import com.ralsadex.lehuo.model.StoryDraft;
import com.ralsadex.lehuo.model.StoryEditCache;
import com.ralsadex.lehuo.storyedit.model.EntityScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A draft of one page of a bundled template, saved and read back. */
@RunWith(RobolectricTestRunner.class)
public class StoryDraftDAOTest {

    /**
     * Scans the zip entries in order and returns the first whose name matches exactly, decoded as
     * UTF-8. If the stream ends without a match it throws AssertionError naming both the entry and
     * the asset, so the test fails with a readable message.
     */
    private static String readZipEntry(String asset, String name) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset);
        ZipInputStream zip = new ZipInputStream(in);
        try {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().equals(name)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // ZipInputStream.read returns -1 at the end of the current entry, so the loop
                    // copies only this entry's bytes and stops before the next entry.
                    for (int n = zip.read(buffer); n > 0; n = zip.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                    return out.toString("UTF-8");
                }
            }
        } finally {
            // Closing the zip stream in finally also closes the asset stream under it, both when a
            // found entry returns and when the scan runs out.
            zip.close();
        }
        throw new AssertionError(name + " not in " + asset);
    }

    @Test
    public void draftIsSavedAndReadBack() throws Exception {
        EntityScene page = new Gson().fromJson(readZipEntry("templete/19.zip", "1/data.json"), EntityScene.class);
        // The id uses the templateId/page form that the Scenes record below also uses.
        page.setId("19/1");
        // Only the first photo slot is edited. The other slots keep the template's values, which
        // the size and position checks below compare against.
        page.getImage().get(0).setUrl("/sdcard/DCIM/a.jpg");
        page.getImage().get(0).setShouldRestore(true);
        page.getImage().get(0).setScale(1.5f);
        ArrayList<EntityScene> pages = new ArrayList<EntityScene>();
        pages.add(page);
        StoryEditCache cache = new StoryEditCache();
        // Filter 3 is checked on the read-back cache. The cached text is the text object of the
        // page's second decoration, taken from the template itself.
        cache.images.add(new StoryEditCache.ImageCache("/sdcard/DCIM/a.jpg", 3));
        cache.texts.add(page.getDecoration().get(1).getText());
        LinkedList<StoryEditCache> caches = new LinkedList<StoryEditCache>();
        caches.add(cache);
        ArrayList<Scenes> scenes = new ArrayList<Scenes>();
        // The test expects getJsonFile to give the third argument's folder plus /data.json, not
        // any of the paths passed here.
        scenes.add(new Scenes(19, "19/1", "/cache/19/1", "/cache/19/1/cover.jpg", "/cache/19"));

        StoryDraft draft = new StoryDraft("19", pages, caches, scenes);
        StoryDraftDAO.getInstance().insertOrUpdate(draft);
        // The draft's time serves as its key: queryByTime must fetch this draft and queryAllTime
        // must list that time.
        StoryDraft back = StoryDraftDAO.getInstance().queryByTime(draft.getTime());

        assertNotNull(back);
        assertTrue(StoryDraftDAO.getInstance().queryAllTime().contains(draft.getTime()));
        assertEquals("19", back.getTemplateId());
        assertEquals("19/1", back.getTempleteScencs().get(0).getScenesId());
        assertEquals("/cache/19/1/data.json", back.getTempleteScencs().get(0).getJsonFile());
        EntityScene backPage = back.getEntityScenes().get(0);
        assertEquals("19/1", backPage.getId());
        assertEquals("/sdcard/DCIM/a.jpg", backPage.getImage().get(0).getUrl());
        // Scale and x are compared with delta 0, so the stored form must keep these float values
        // unchanged.
        assertEquals(1.5f, backPage.getImage().get(0).getScale(), 0);
        assertEquals(page.getImage().get(0).getPosition().getX(), backPage.getImage().get(0).getPosition().getX(), 0);
        assertEquals(page.getImage().size(), backPage.getImage().size());
        StoryEditCache backCache = back.getStoryEditCaches().get(0);
        assertEquals("/sdcard/DCIM/a.jpg", backCache.images.get(0).image);
        assertEquals(3, backCache.images.get(0).gpuFilter);
        // The expected string is the first content line of that decoration's text in the
        // template's data.json.
        assertEquals("柠檬草", backCache.texts.get(0).getContent().get(0));
    }
}
