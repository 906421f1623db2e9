/*
 * Installs bundled template 17 the way the app does at first start and checks its scenes, then
 * runs one scene through SceneView and checks what it exports. installBundled takes the template
 * from DBControl.initLocalTemplete, re-registers its task record and starts the copy and unzip. It
 * then polls the DB until the template folder is reported complete. The page test turns the
 * scene's relative paths into absolute ones, records every photo and decoration position, lays the
 * page out at 720 by 1280 and compares the exported positions and files with those records.
 */
package com.ralsadex.lehuo.storyedit;

import android.app.Application;

import com.google.gson.Gson;
import com.ralsadex.lehuo.data.db.ScenesDAO;
import com.ralsadex.lehuo.model.Scenes;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.storyedit.model.EntityDecoration;
import com.ralsadex.lehuo.storyedit.model.EntityPhoto;
import com.ralsadex.lehuo.storyedit.model.EntityPosition;
import com.ralsadex.lehuo.storyedit.model.EntityScene;
import com.ralsadex.lehuo.template.DBControl;
import com.ralsadex.lehuo.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A bundled template goes the way the app takes it at first start (asset zip copied, unzipped and
 * scanned into scene_table), then one of its scenes goes through the editor's page and back.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateSceneTest {
    /**
     * Shared by readScene and by the JSON round trip of the exported page.
     */
    private final Gson mGson = new Gson();

    /** As HTTPManager.getTemplteLocalList does it for each bundled template. */
    private TempleteTaskInfo installBundled(String templateId) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Only the entry whose id matches is installed. Its old task row is deleted before the
        // insert, so a repeated install starts from a single fresh row.
        for (TempleteTaskInfo info : DBControl.initLocalTemplete()) {
            if (templateId.equals(info.getTemplateId())) {
                DBControl.getInstance().deleteTaskInfo(info.baseUrl);
                DBControl.getInstance().insertTaskInfo(info);
                // startDownload returns while the copy and unzip continue elsewhere, hence the
                // poll below.
                info.startDownload(app, null, null);
            }
        }
        // The copy and unzip run on the download pool.
        long end = System.currentTimeMillis() + 30000;
        // Polls every 100 ms for up to 30 s and returns the record read back from the DB once
        // isTempleteFolderOK holds. If time runs out, the test fails with the template id.
        while (System.currentTimeMillis() < end) {
            TempleteTaskInfo stored = DBControl.getInstance().queryTaskInfoById(templateId);
            if (stored != null && stored.isTempleteFolderOK()) {
                return stored;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("template " + templateId + " was not unpacked");
    }

    private EntityScene readScene(Scenes scenes) {
        // Reads the scene's whole data.json file and parses it into an EntityScene.
        return mGson.fromJson(FileUtil.readStringFile(new File(scenes.getJsonFile())), EntityScene.class);
    }

    @Test
    public void bundledTemplateIsUnzippedIntoScenes() throws Exception {
        TempleteTaskInfo info = installBundled("17");

        // The unpacked template must have a start scene JSON file and a music file that is not
        // empty.
        assertTrue(new File(info.getStartSceneJsonPath()).isFile());
        assertTrue(new File(info.getMusicFile()).length() > 0);
        List<Scenes> scenes = new ScenesDAO().getScenesByTemplateId("17");
        // Template 17 must yield four scenes, each with an id starting with 17/ and a cover file
        // on disk.
        assertEquals(4, scenes.size());
        int slots = 0;
        for (Scenes scene : scenes) {
            assertTrue(scene.getScenesId().startsWith("17/"));
            assertTrue(new File(scene.getCoverFile()).isFile());
            slots += readScene(scene).getImage().size();
        }
        // The template reports 8 image slots, and the photo lists of its scenes must add up to the
        // same 8.
        assertEquals(8, info.getImageCount());
        assertEquals(info.getImageCount(), slots);
    }

    @Test
    public void scenePageKeepsPercentPositions() throws Exception {
        installBundled("17");
        Scenes scenes = null;
        // Keeps the last scene whose id is 17/1; assertNotNull catches a template that has none.
        for (Scenes s : new ScenesDAO().getScenesByTemplateId("17")) {
            if (s.getScenesId().equals("17/1")) {
                scenes = s;
            }
        }
        assertNotNull(scenes);
        EntityScene entity = readScene(scenes);
        // Paths as the editor rewrites them: "./x" is relative to the scene folder.
        String dir = scenes.getAbsolutePath();
        entity.setBaseFolder(dir);
        entity.setId(scenes.getScenesId());
        // substring(1) drops the leading dot, so a url such as ./bg.png becomes dir + /bg.png.
        entity.getBackground().setUrl(dir + entity.getBackground().getUrl().substring(1));
        List<float[]> photoPositions = new ArrayList<float[]>();
        for (EntityPhoto photo : entity.getImage()) {
            // Mask paths are optional, so only those that are not null are rewritten.
            if (photo.getMask_cut() != null) {
                photo.setMask_cut(dir + photo.getMask_cut().substring(1));
            }
            if (photo.getMask_cover() != null) {
                photo.setMask_cover(dir + photo.getMask_cover().substring(1));
            }
            // The scene's cover stands for the user's photo.
            photo.setUrl(scenes.getCoverFile());
            // values() copies the position into a new array before layout, so later changes to the
            // entity cannot alter what is compared.
            photoPositions.add(values(photo.getPosition()));
        }
        List<float[]> decorationPositions = new ArrayList<float[]>();
        for (EntityDecoration decoration : entity.getDecoration()) {
            // Decorations with no url are left with none.
            if (decoration.getUrl() != null) {
                decoration.setUrl(dir + decoration.getUrl().substring(1));
            }
            decorationPositions.add(values(decoration.getPosition()));
        }

        Application app = RuntimeEnvironment.getApplication();
        // One ScenePage for this entity goes into a SceneView laid out at 720 by 1280 pixels, so
        // its exported positions are computed from real pixel bounds.
        SceneView view = new SceneView(app);
        LinkedList<ScenePage> pages = new LinkedList<ScenePage>();
        pages.add(new ScenePage(app, entity));
        view.setPageData(pages);
        view.layout(0, 0, 720, 1280);

        // The page value is sent through Gson and back, so the checks see only what survives
        // serialization.
        EntityScene value = mGson.fromJson(mGson.toJson(view.getPage(0).getValue()), EntityScene.class);

        assertEquals("17/1", value.getId());
        // Scene 17/1 has two photo slots, and each must keep its x, y, w and h exactly.
        assertEquals(2, value.getImage().size());
        for (int i = 0; i < value.getImage().size(); i++) {
            EntityPhoto photo = value.getImage().get(i);
            assertEquals(photoPositions.get(i)[0], photo.getPosition().getX(), 0);
            assertEquals(photoPositions.get(i)[1], photo.getPosition().getY(), 0);
            assertEquals(photoPositions.get(i)[2], photo.getPosition().getW(), 0);
            assertEquals(photoPositions.get(i)[3], photo.getPosition().getH(), 0);
            // The photo is exported as it shows in its slot.
            File exported = new File(photo.getUrl());
            assertTrue(exported.length() > 0);
            // Each exported photo must sit directly in the story folder of the external cache dir.
            assertEquals(new File(app.getExternalCacheDir(), "story"), exported.getParentFile());
        }
        // Both slots show the same cover picture, yet each must export to its own file.
        assertTrue(!value.getImage().get(0).getUrl().equals(value.getImage().get(1).getUrl()));
        assertEquals(2, value.getDecoration().size());
        for (int i = 0; i < value.getDecoration().size(); i++) {
            EntityDecoration decoration = value.getDecoration().get(i);
            // Positions are recomputed from the laid-out pixels, so they may move by rounding.
            assertEquals(decorationPositions.get(i)[0], decoration.getPosition().getX(), 1);
            assertEquals(decorationPositions.get(i)[1], decoration.getPosition().getY(), 1);
            // Only non-text decorations must keep width and height exactly; a text decoration is
            // exported as a png file and its text field is null.
            if (decoration.getType() == EntityDecoration.TYPE_TEXT) {
                // Text goes out as a picture of itself.
                assertNull(decoration.getText());
                assertTrue(decoration.getUrl().endsWith(".png"));
                assertTrue(new File(decoration.getUrl()).length() > 0);
            } else {
                assertEquals(decorationPositions.get(i)[2], decoration.getPosition().getW(), 0);
                assertEquals(decorationPositions.get(i)[3], decoration.getPosition().getH(), 0);
            }
        }
    }

    /**
     * Copies x, y, w and h in that order, which is the index order the assertions use.
     */
    private static float[] values(EntityPosition position) {
        return new float[]{position.getX(), position.getY(), position.getW(), position.getH()};
    }
}
