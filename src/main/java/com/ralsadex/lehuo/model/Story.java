/*
 * Story holds one built story (its cover, its pages as a JSON string, its music and template ids,
 * and a zip of its local pictures), plus editable title, tag, location and visibility fields.
 * buildStory runs on a new thread and turns a StoryParam into a Story. It rebases the start page's
 * relative paths with parseJson and parseArray, then turns the other pages into EntityScene
 * objects that replaceAbsolutePath rewrites and mines for local files. It zips those files under
 * the external cache directory and rebuilds the page JSON. The result or the failure is posted to
 * the listener through ApplicationImp.mAppHandler.
 */
package com.ralsadex.lehuo.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.storyedit.model.EntityBackground;
import com.ralsadex.lehuo.storyedit.model.EntityDecoration;
import com.ralsadex.lehuo.storyedit.model.EntityPhoto;
import com.ralsadex.lehuo.storyedit.model.EntityScene;
import com.ralsadex.lehuo.util.FileUtil;
import com.ralsadex.lehuo.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Story implements Serializable{
    private static final long serialVersionUID = 1L;
    /**
     * When built by buildStory this is only the cover file's name, not its full path.
     */
    private String coverPic;
    /**
     * A JSON array string with the start page first, followed by the rewritten scenes.
     */
    private String pages;
    /**
     * Takes SECRET_FLAG_PRIVATE or SECRET_FLAG_PUBLIC; the int default of 0 makes a new story
     * private.
     */
    private int secretFlag;//公开标志
    public static final int SECRET_FLAG_PRIVATE = 0;
    public static final int SECRET_FLAG_PUBLIC = 1;
    private int musicId;//音乐id
    /**
     * The pic.zip written by buildStory; its parent directory is what getBaseDir returns.
     */
    private File picsZip;
    private String templateId;//模版id
    /**
     * Kept so the inputs a story was built from stay attached to it.
     */
    private StoryParam param;
    /**
     * 照片zip包创建之前的相关参数
     */
    public static class StoryParam implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Must parse as a JSON array with at least one element, whose first element is taken as
         * the start page.
         */
        public String storyValue;
        /**
         * Path of the cover image; buildStory fails if no file exists there.
         */
        public String storyCover;
        public String templateId;
        public int musicId;

        /**
         * buildStory uses this value as the name of the build's cache subdirectory.
         */
        @Override
        public int hashCode() {
            StringBuilder sb = new StringBuilder();
            sb.append(storyValue);
            sb.append(storyCover);
            sb.append(templateId);
            sb.append(musicId);
            return sb.hashCode();
        }
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public int getMusicId() {
        return musicId;
    }

    public void setMusicId(int musicId) {
        this.musicId = musicId;
    }

    private String title;
    private String tags;
    private String coordinate;
    private String location;

    public String getCoverPic() {
        return coverPic;
    }
    public void setCoverPic(String coverPic) {
        this.coverPic = coverPic;
    }
    public String getPages() {
        return pages;
    }

    public void setPages(String pages) {
        this.pages = pages;
    }

    public File getPicsZip() {
        return picsZip;
    }
    public void setPicsZip(File picsZip) {
        this.picsZip = picsZip;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public StoryParam getParam() {
        return param;
    }
    public void setParam(StoryParam param) {
        this.param = param;
    }
    public String getTags() {
        return tags;
    }
    public void setTags(String tags) {
        this.tags = tags;
    }
    public String getCoordinate() {
        return coordinate;
    }
    public void setCoordinate(String coordinate) {
        this.coordinate = coordinate;
    }
    public String getLocation() {
        return location;
    }
    public void setLocation(String location) {
        this.location = location;
    }

    public int getSecretFlag() {
        return secretFlag;
    }

    public void setSecretFlag(int secretFlag) {
        this.secretFlag = secretFlag;
    }

    /**
     * 获取一个作品素材的根目录
     *
     * @return
     */
    public String getBaseDir() {
        // Cuts the absolute zip path at its last separator, so "/cache/5/pic.zip" gives
        // "/cache/5"; the result stays null until picsZip is set.
        String baseDir = null;
        if (picsZip != null) {
            String path = picsZip.getAbsolutePath();
            int last = path.lastIndexOf(File.separator);
            baseDir = path.substring(0, last);
        }
        return baseDir;
    }

    /**
     * Both callbacks are posted through ApplicationImp.mAppHandler, so they run on that handler's
     * thread and not on the worker.
     */
    public interface OnStoryBuildedListener {
        void onStoryBuilded(Story story);

        void onFailure();
    }

    /**
     * 作品构建逻辑 耗时操作 工作线程
     *
     * @param param
     * @param listener
     */
    public static void buildStory(final StoryParam param, final OnStoryBuildedListener listener) {
        // All file and JSON work below runs off the caller's thread, and each failure path calls
        // onFail and returns.
        new Thread() {
            public void run() {
                // Android returns null here when shared storage is not available, which ends the
                // build as a failure.
                File cacheDir = ApplicationImp.getInstance().getExternalCacheDir();
                if (cacheDir == null) {
                    onFail();
                    return;
                }
                //作品素材目录
                String basePath = cacheDir.getAbsolutePath() + File.separator + param.hashCode();
                //待打包素材
                HashSet<String> zipFiles = new HashSet<String>();
                //作品故事
                JSONArray pages = null;
                JSONObject startPage = null;
                //作品封面
                String coverImage = null;
                // The cover is zipped with the pictures, and only its name is kept for the story.
                File file = new File(param.storyCover);
                if (file == null || !file.exists()) {
                    onFail();
                    return;
                }
                zipFiles.add(param.storyCover);
                coverImage = file.getName();
                try {
                    // An empty array makes get(0) throw JSONException, which is reported as a
                    // failure.
                    JSONArray allPages = new JSONArray(param.storyValue);
                    startPage = (JSONObject) allPages.get(0);
                    // Only string values starting with "." are rebased; for template "12",
                    // "./bg.png" becomes "./12/start/bg.png".
                    parseJson(startPage, "." + File.separator + param.templateId + File.separator + "start");
                    // Every element after the first is copied here to be parsed as scenes.
                    pages = new JSONArray();
                    for (int i = 1, len = allPages.length(); i < len; i++) {
                        pages.put(allPages.get(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFail();
                    return;
                }
                Gson gson = new Gson();
                // Each scene is mutated in place by replaceAbsolutePath, and its returned local
                // paths go into the set, so a file used twice is zipped once.
                List<EntityScene> scenes = gson.fromJson(pages.toString(),
                        new TypeToken<ArrayList<EntityScene>>() {
                        }.getType()
                );
                for (EntityScene entityScene : scenes) {
                    zipFiles.addAll(replaceAbsolutePath(entityScene));
                }
                //故事图片
                File[] images = new File[zipFiles.size()];
                // The array is filled in set order, and a single missing file aborts the whole
                // build.
                Iterator<String> its = zipFiles.iterator();
                int i = 0;
                while (its.hasNext()) {
                    File image = new File(its.next());
                    if (!image.exists()) {
                        onFail();
                        return;
                    }
                    images[i] = image;
                    i++;
                }
                String fileName = "pic.zip";
                /**
                 * 图片zip文件
                 */
                File zipFile = FileUtil.createFile(basePath, fileName);
                try {
                    ZipUtils.zipFiles(images, zipFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    onFail();
                    return;
                }
                // The start page is put back first, then the scenes are serialized again so the
                // path rewrites end up in the stored pages.
                JSONArray pagesArray = new JSONArray();
                try {
                    pagesArray.put(startPage);
                    JSONArray tempPages = new JSONArray(gson.toJson(scenes));
                    for (int j = 0; j < tempPages.length(); j++) {
                        pagesArray.put(tempPages.optJSONObject(j));
                    }
                } catch (JSONException e1) {
                    // A failure here is only logged, and the story is still delivered with
                    // whatever pages were added.
                    e1.printStackTrace();
                }
                Story story = new Story();
                story.setParam(param);
                story.setCoverPic(coverImage);
                story.setPages(pagesArray.toString());
                story.setMusicId(param.musicId);
                story.setPicsZip(zipFile);
                story.setTemplateId(param.templateId);
                onSuccess(story);
            }

            // The listener may be null, in which case the result is dropped.
            private void onSuccess(final Story story) {
                ApplicationImp.mAppHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onStoryBuilded(story);
                        }
                    }
                });
            }

            // A null listener is tolerated here as well.
            private void onFail() {
                ApplicationImp.mAppHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }
                });
            }

            /**
             * 替换相对路径
             *
             * @param entityScene
             */
            private ArrayList<String> replaceAbsolutePath(EntityScene entityScene) {
                // Rewrites one scene's paths in place and returns the local files that must go
                // into the zip.
                ArrayList<String> strings = new ArrayList<String>();

                // Asset paths are assumed to begin with this folder, since only its length is used
                // to cut them.
                String baseFolder = entityScene.getBaseFolder();
                /**
                 * 故事图片
                 */
                //背景图片
                EntityBackground background = entityScene.getBackground();
                String backgroundUrl = background.getUrl();
                if (!TextUtils.isEmpty(backgroundUrl)) {
                    // With baseFolder "/sdcard/tpl/3", url "/sdcard/tpl/3/bg.jpg" and scene id
                    // "7", the result is "./7/bg.jpg".
                    background.setUrl("." + File.separator + entityScene.getId() + backgroundUrl.substring(baseFolder.length()));
                }
                /**
                 * 普通照片
                 */
                List<EntityPhoto> photos = entityScene.getImage();
                for (EntityPhoto photo : photos) {
                    String maskCut = photo.getMask_cut();
                    if (!TextUtils.isEmpty(maskCut)) {
                        photo.setMask_cut("." + File.separator + entityScene.getId() + maskCut.substring(baseFolder.length()));
                    }
                    String maskCover = photo.getMask_cover();
                    if (!TextUtils.isEmpty(maskCover)) {
                        photo.setMask_cover("." + File.separator + entityScene.getId() + maskCover.substring(baseFolder.length()));
                    }
                    String photoUrl = photo.getUrl();
                    // The full path is collected for zipping, and the page keeps only the bare
                    // file name.
                    String name = photoUrl.substring(photoUrl.lastIndexOf(File.separator) + 1);
                    strings.add(photoUrl);
                    photo.setUrl(name);
                }
                /**
                 * 装饰
                 */
                List<EntityDecoration> decorations = entityScene.getDecoration();
                for (EntityDecoration decoration : decorations) {
                    // Decorations of type 2 are never added to the zip list; they only get their
                    // paths rebased.
                    if (decoration.getType() == 2) {
                        // A non-empty bitmap replaces the url before rebasing.
                        if(!TextUtils.isEmpty(decoration.getBitmap())){
                            decoration.setUrl(decoration.getBitmap());
                        }
                        String decUrl = decoration.getUrl();
                        // Remote "http" urls are left untouched.
                        if (!TextUtils.isEmpty(decUrl) && !decUrl.startsWith("http")) {
                            decoration.setUrl("." + File.separator + entityScene.getId() + decUrl.substring(baseFolder.length()));
                        }
                        continue;
                    }
                    // Every other decoration is handled like a photo: its full path is collected
                    // and its url reduced to the file name.
                    String decUrl = decoration.getUrl();
                    String name = decUrl.substring(decUrl.lastIndexOf(File.separator) + 1);
                    strings.add(decUrl);
                    decoration.setUrl(name);
                }
                return strings;
            }

            // Walks objects and arrays recursively, and a JSONException on one key is logged
            // without stopping the walk.
            private void parseJson(JSONObject object, String prefix) {
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    try {
                        String key = keys.next();
                        Object value = object.get(key);
                        if (value instanceof JSONArray) {
                            parseArray((JSONArray) value, prefix);
                        } else if (value instanceof JSONObject) {
                            parseJson((JSONObject) value, prefix);
                        } else if (key.equals("url") || key.equals("mask_cut") || key.equals("mask_cover")) {
                            String d = (String) value;
                            if (d.startsWith(".")) {
                                object.put(key, prefix + d.substring(1));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            private void parseArray(JSONArray array, String prefix) {
                // Plain values inside arrays are left alone; only nested containers are descended
                // into.
                for (int i = 0; i < array.length(); i++) {
                    try {
                        Object o = array.get(i);

                        if (o instanceof JSONArray) {
                            parseArray((JSONArray) o, prefix);
                        } else if (o instanceof JSONObject) {
                            parseJson((JSONObject) o, prefix);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
