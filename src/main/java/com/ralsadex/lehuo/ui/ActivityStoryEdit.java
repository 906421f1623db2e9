/*
 * Drives the story editor screen. It loads pages either from a saved draft or from a template's
 * scenes filled with the user's picked photos, shows them in a SceneView, and routes each edit
 * (photo, text, sticker, filter, page add/change/reorder/delete) through child activities and
 * background tasks. Three lists stay aligned by index: mTempleteScenes, mStoryEditCaches and the
 * SceneView's pages, and adding, deleting or reordering a page updates all three at the same
 * position. Results returned later apply to mPageIndex, set by the page-change listener, and
 * mCurrentRender, set when an entity is tapped. Preview serializes the pages after the template's
 * start page, and returning from it deletes recorded temporary files and undoes sticker URL swaps.
 */
package com.ralsadex.lehuo.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.data.db.ScenesDAO;
import com.ralsadex.lehuo.data.db.StoryDraftDAO;
import com.ralsadex.lehuo.data.db.TempleteTaskDAO;
import com.ralsadex.lehuo.manage.LocalImageLoader;
import com.ralsadex.lehuo.model.Scenes;
import com.ralsadex.lehuo.model.StoryDraft;
import com.ralsadex.lehuo.model.StoryEditCache;
import com.ralsadex.lehuo.model.StoryEditCache.ImageCache;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.storyedit.RenderDecoration;
import com.ralsadex.lehuo.storyedit.RenderEntity;
import com.ralsadex.lehuo.storyedit.RenderPhoto;
import com.ralsadex.lehuo.storyedit.RenderText;
import com.ralsadex.lehuo.storyedit.ScenePage;
import com.ralsadex.lehuo.storyedit.SceneView;
import com.ralsadex.lehuo.storyedit.model.EntityDecoration;
import com.ralsadex.lehuo.storyedit.model.EntityPhoto;
import com.ralsadex.lehuo.storyedit.model.EntityScene;
import com.ralsadex.lehuo.storyedit.model.EntityText;
import com.ralsadex.lehuo.ui.dialog.DialogClose;
import com.ralsadex.lehuo.ui.dialog.DialogConfirm;
import com.ralsadex.lehuo.ui.dialog.GpuFilterPop;
import com.ralsadex.lehuo.util.FileUtil;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStoryEdit extends ActivityBase implements View.OnClickListener, RenderEntity.OnClickListener,
		GpuFilterPop.OnGpuFinish {
	/**
	 * Each request code tells onActivityResult which child screen returned, so it knows how to
	 * apply the result to the current page or entity.
	 */
	private static final int REQUEST_CODE_TEXT_CHANGE = 101;
	private static final int REQUEST_CODE_PHOTO_CHANGE = 102;
	private static final int REQUEST_CODE_PHOTO_ADD = 103;
	private static final int REQUEST_CODE_SCENE_CHANGE = 104;
	private static final int REQUEST_CODE_SCENE_ADD = 105;
	private static final int REQUEST_CODE_STICKER = 106;
	private static final int REQUEST_CODE_ORDER_CHANGE = 107;
	private static final int REQUEST_CODE_PREVIEW_BACK = 108;
	/**
	 * Message code posted once every picked photo has been compressed; handleMessage then starts
	 * InitRenderData with the scene list as the message object.
	 */
	private static final int HANDLER_INIT_RENDER = 1;
	public static final String KEY_STORY_COVER = "story_cover";
	public static final String KEY_STORY_TEMPLATE = "story_template";
	public static final String KEY_STORY_DRAFT = "story_draft";
	/**
	 * Extra key under which the preview JSON string is passed to the preview screen.
	 */
	public static String KEY_STORY_VALUE = "preview_value";
	private View mLeftBtn;
	private View mRightBtn;
	private View mTipAddPageIv;
	/**
	 * Position of the page shown, kept by onPageChanged; it is the index used into the SceneView
	 * pages, mStoryEditCaches and mTempleteScenes alike.
	 */
	private int mPageIndex;
	private SceneView mScenceView;
	/**
	 * Entity last tapped on a page; photo, text and filter results are applied to it when they
	 * come back.
	 */
	private RenderEntity mCurrentRender;
	/**
	 * Snapshot of mCurrentRender taken when a filter starts; onGpuFinish applies the result only
	 * if the user has not tapped another entity meanwhile.
	 */
	private RenderEntity mCurrentrenderClone;
	private GpuFilterPop mFilterPop;
	/**
	 * One edit cache per page, in page order, holding the page's photos, edited texts and
	 * user-added sticker renders.
	 */
	private LinkedList<StoryEditCache> mStoryEditCaches = new LinkedList<StoryEditCache>();
	private Gson mGson = new Gson();
	private String mTempleId;
	private boolean isFromDraft;
	private String mDraftTime;
	/**
	 * Scene definition for each page, in page order; their cover files are sent to the reorder
	 * screen.
	 */
	private ArrayList<Scenes> mTempleteScenes;
	/**
	 * Photo and decoration files recorded while building a preview, deleted when the preview
	 * screen returns.
	 */
	private ArrayList<String> mCacheBitmapFiles = new ArrayList<String>();
	/**
	 * Decorations whose url and bitmap were swapped for preview; the same swap is applied again
	 * afterwards to restore them.
	 */
	private ArrayList<EntityDecoration> mCacheDecorations = new ArrayList<EntityDecoration>();
	/**
	 * Set through the SceneView's onDataChanged; when a draft is still unchanged, back exits
	 * without asking to save.
	 */
	private boolean mFromDraftChanged;
	/**
	 * Built with the Activity on the main thread, so posted messages and Runnables run there; this
	 * lets compression callbacks and background tasks start InitRenderData or show error dialogs.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HANDLER_INIT_RENDER) {
				new InitRenderData().execute(msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.act_story_edit);
		// All loading happens in LoadDataTask; the screen stays behind a progress dialog until
		// pages are set.
		new LoadDataTask().execute();
	}

	// 第一次进入编辑页面,显示教程
	private void showFirstTips() {
		// The flag defaults to true and is written false at the end, so the two-step guide appears
		// only on the first edit.
		boolean isFirstEdit = SharedPreferenceUtil.getBooleanData("isFirstEdit", true);
		if (isFirstEdit) {
			View tipsView = View.inflate(this, R.layout.dialog_edit_story_tips, null);
			final View guid1 = tipsView.findViewById(R.id.guide1);
			final View guid2 = tipsView.findViewById(R.id.guide2);
			View next1 = tipsView.findViewById(R.id.next1);
			View next2 = tipsView.findViewById(R.id.next2);
			next1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					guid1.setVisibility(View.GONE);
					guid2.setVisibility(View.VISIBLE);
				}
			});
			next2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					closeGuideDialog();
				}
			});
			showGuideDialog(tipsView);
			// Places the add-page hint over its button: one eighth of the screen width less 13dp;
			// on a 1080px screen at density 3 that is 135 - 39 = 96px.
			int marginRight = Util.getDisplayWidth(this) / 8 - Util.dip2px(this, 13.0F);
			int marginBottom = Util.dip2px(this, 51.0F);
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mTipAddPageIv.getLayoutParams();
			param.setMargins(0, 0, marginRight, marginBottom);
			mTipAddPageIv.setLayoutParams(param);
			mTipAddPageIv.setVisibility(View.VISIBLE);
			SharedPreferenceUtil.saveBooleanData("isFirstEdit", false);
		}
	}

	@Override
	protected void initViews() {
		mScenceView = (SceneView) findViewById(R.id.scence);
		mLeftBtn = findViewById(R.id.left);
		mRightBtn = findViewById(R.id.right);
		mTipAddPageIv = findViewById(R.id.iv_tipAddPage);
		mFilterPop = new GpuFilterPop(this, this);
	}

	@Override
	protected void initListeners() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.preview).setOnClickListener(this);
		findViewById(R.id.change_scence).setOnClickListener(this);
		findViewById(R.id.sticker).setOnClickListener(this);
		findViewById(R.id.change_order).setOnClickListener(this);
		findViewById(R.id.add_scence).setOnClickListener(this);
		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
		mScenceView.setOnPageChangedListener(new SceneView.OnChangedListener() {
			@Override
			public void onPageChanged(int position) {
				mPageIndex = position;
				mLeftBtn.setVisibility(View.VISIBLE);
				mRightBtn.setVisibility(View.VISIBLE);
				// Arrows hide at the ends of the page list; with a single page both end up hidden.
				if (mPageIndex == 0) {
					mLeftBtn.setVisibility(View.INVISIBLE);
				}
				if (mPageIndex == mScenceView.getPageSize() - 1) {
					mRightBtn.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onDataChanged(boolean isChanged) {
				mFromDraftChanged = isChanged;
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.left) {
			mScenceView.showPreviousPage();
		} else if (v.getId() == R.id.right) {
			mScenceView.showNextPage();
		} else if (v.getId() == R.id.back) {
			onBackPressed();
		} else if (v.getId() == R.id.change_scence) {
			MobclickAgent.onEvent(ApplicationImp.getInstance(), "9");
			startActivityForResult(new Intent(this, ActivityScenes.class), REQUEST_CODE_SCENE_CHANGE);
		} else if (v.getId() == R.id.sticker) {
			MobclickAgent.onEvent(ApplicationImp.getInstance(), "10");
			startActivityForResult(new Intent(this, ActivitySticker.class), REQUEST_CODE_STICKER);
		} else if (v.getId() == R.id.change_order) {
			MobclickAgent.onEvent(ApplicationImp.getInstance(), "11");
			Intent intent = new Intent(this, ActivityDragSort.class);
			ArrayList<String> covers = new ArrayList<String>();
			// Covers are sent in current page order, so the reorder screen can answer with old
			// indices in the new order.
			for (Scenes scene : mTempleteScenes) {
				covers.add(scene.getCoverFile());
			}
			intent.putExtra("cover_sort", covers);
			startActivityForResult(intent, REQUEST_CODE_ORDER_CHANGE);
		} else if (v.getId() == R.id.add_scence) {
			mTipAddPageIv.setVisibility(View.GONE);
			// New pages are capped at 15; the check runs before the scene chooser opens.
			if (mScenceView.getPageSize() >= 15) {
				Toast.makeText(this, "每个故事最多15页", Toast.LENGTH_SHORT).show();
			} else {
				MobclickAgent.onEvent(ApplicationImp.getInstance(), "12");
				startActivityForResult(new Intent(this, ActivityScenes.class), REQUEST_CODE_SCENE_ADD);
			}
		} else if (v.getId() == R.id.preview) {
			MobclickAgent.onEvent(ApplicationImp.getInstance(), "13");
			new PreviewTask().execute();
		}
	}

	@Override
	public void onClick(String action, RenderEntity renderEntity) {
		// Deleting is refused while only one page remains, so the lists never become empty.
		if ("delete_scene".equals(action)) {
			if (mScenceView.getPageSize() <= 1) {
				Toast.makeText(this, "请至少保留一页", Toast.LENGTH_SHORT).show();
			} else {
				DialogConfirm deleteScene = new DialogConfirm(this, new DialogConfirm.OnClickListener() {

					@Override
					public void onOk() {
						// The same index is removed from the view, the caches and the scenes to
						// keep the three lists aligned.
						mScenceView.removePage(mPageIndex);
						mStoryEditCaches.remove(mPageIndex);
						mTempleteScenes.remove(mPageIndex);
						MobclickAgent.onEvent(ApplicationImp.getInstance(), "8");
					}

					@Override
					public void onCancel() {

					}
				}, false);
				deleteScene.setContent("确认删除该页?");
				deleteScene.setProfile("取消", "确认");
				deleteScene.show();
			}
		} else {
			// Stored before launching a child screen because its result arrives later in
			// onActivityResult and must know which entity to change.
			mCurrentRender = renderEntity;
			if ("change_photo".equals(action)) {
				MobclickAgent.onEvent(ApplicationImp.getInstance(), "6");
				ActivityAlbum.startSelectOne(this, REQUEST_CODE_PHOTO_CHANGE);
			} else if ("add_photo".equals(action)) {
				ActivityAlbum.startSelectOne(this, REQUEST_CODE_PHOTO_ADD);
			} else if ("gpu_photo".equals(action)) {
				MobclickAgent.onEvent(ApplicationImp.getInstance(), "5");
				// A photo's tag is its ImageCache; an empty slot has no tag, and then the filter
				// popup does not open.
				ImageCache cache = (ImageCache) mCurrentRender.getTag();
				if (cache != null) {
					mFilterPop.setSrcFile(cache.image);
					mFilterPop.setSelection(cache.gpuFilter);
					mFilterPop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
				}
			} else if ("change_text".equals(action)) {
				MobclickAgent.onEvent(ApplicationImp.getInstance(), "7");
				EntityText entityText = ((RenderText) renderEntity).getContent();
				Intent intent = new Intent(this, ActivityEditFont.class);
				intent.putExtra("text", (ArrayList<String>) entityText.getContent());
				intent.putExtra("color", entityText.getColor());
				intent.putExtra("font", entityText.getFont());
				startActivityForResult(intent, REQUEST_CODE_TEXT_CHANGE);
			} else if ("delete_entity".equals(action)) {
				MobclickAgent.onEvent(ApplicationImp.getInstance(), "31");
				// A text entity's tag is the EntityText stored in the page's texts, so an untagged
				// text has no cached entry to remove; a decoration is cached as the render itself.
				if (renderEntity instanceof RenderText) {
					if (renderEntity.getTag() == null)
						return;
					mStoryEditCaches.get(mPageIndex).texts.remove(renderEntity.getTag());
				} else if (renderEntity instanceof RenderDecoration) {
					mStoryEditCaches.get(mPageIndex).renderDecorations.remove(mCurrentRender);
				}
				mCurrentRender = null;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only confirmed results carrying data change anything; the preview return is handled
		// below regardless of result.
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == REQUEST_CODE_TEXT_CHANGE) { // 编辑文字
				EntityText entityText = new EntityText();
				entityText.setColor(data.getStringExtra("color"));
				entityText.setFont(data.getStringExtra("font"));
				entityText.setContent(data.getStringArrayListExtra("text"));
				// The new text keeps the font size of the text it replaces; only color, font and
				// lines come from the edit screen.
				entityText.setSize(((RenderText) mCurrentRender).getContent().getSize() + "");
				((RenderText) mCurrentRender).setContent(entityText);
				// The old EntityText is swapped for the new one in the cache so each edited text
				// appears there once.
				if (mCurrentRender.getTag() != null)
					mStoryEditCaches.get(mPageIndex).texts.remove(mCurrentRender.getTag());
				mCurrentRender.setTag(entityText);
				mStoryEditCaches.get(mPageIndex).texts.add(entityText);
			} else if (requestCode == REQUEST_CODE_PHOTO_CHANGE) { // 更换图片
				compressSinglePhoto(data.getStringExtra("select_pic"), false);
			} else if (requestCode == REQUEST_CODE_PHOTO_ADD) { // 添加图片
				compressSinglePhoto(data.getStringExtra("select_pic"), true);
			} else if (requestCode == REQUEST_CODE_SCENE_ADD) { // 添加新页
				Scenes scenes = (Scenes) data.getSerializableExtra("scenes_key");
				new SceneAddTask().execute(scenes);
			} else if (requestCode == REQUEST_CODE_SCENE_CHANGE) { // 更换模板
				Scenes scenes = (Scenes) data.getSerializableExtra("scenes_key");
				new SceneChangeTask().execute(scenes);
			} else if (requestCode == REQUEST_CODE_STICKER) { // 添加贴纸
				String url = data.getStringExtra("sticker_url");
				String bitmap = data.getStringExtra("sticker_bitmap");
				EntityDecoration entity = new EntityDecoration();
				entity.setUrl(url);
				entity.setBitmap(bitmap);
				entity.setEditable("true");
				entity.setUserAdded(true);
				RenderDecoration render = new RenderDecoration(this, entity);
				// The sticker render goes into the page and the page cache, so saving a draft or
				// changing the scene can carry it over.
				mScenceView.getPage(mPageIndex).addRenderEntity(render, true);
				mStoryEditCaches.get(mPageIndex).renderDecorations.add(render);
			} else if (requestCode == REQUEST_CODE_ORDER_CHANGE) { // 重新排序
				// The reorder result holds old indices in their new order; for example [2, 0, 1]
				// moves the third page to the front and shifts the other two back.
				mScenceView.getPage(mPageIndex).clearSeleteStatus();
				ArrayList<Integer> orderList = data.getIntegerArrayListExtra("cover_sort");
				LinkedList<StoryEditCache> orderCache = new LinkedList<StoryEditCache>();
				ArrayList<Scenes> orderScenes = new ArrayList<Scenes>();
				LinkedList<ScenePage> orderPage = new LinkedList<ScenePage>();
				try {
					for (int index : orderList) {
						orderCache.add(mStoryEditCaches.get(index));
						orderScenes.add(mTempleteScenes.get(index));
						orderPage.add(mScenceView.getPages().get(index));
					}
				} catch (Exception e) {
				}
				mStoryEditCaches = orderCache;
				mTempleteScenes = orderScenes;
				mScenceView.setPageData(orderPage);
				// The same position is reselected, which now shows whichever page moved into it.
				mScenceView.setSelection(mPageIndex);
			}
		}
		// Coming back from preview in any way cleans up the files and URL swaps it recorded.
		if (requestCode == REQUEST_CODE_PREVIEW_BACK) {
			new DeleteTemporaryBitmapTask().execute();
		}
	}

	@Override
	public void onPreGpu() {
		// Remembers which entity the filter was started for, since the filter finishes later
		// through onGpuFinish.
		mCurrentrenderClone = mCurrentRender;
		showProgressDialog();
	}

	@Override
	public void onGpuFinish(String srcFile, String gpuFile, int selection) {
		dismissProgressDialog();
		// If another entity was tapped while filtering, the filtered image is not applied.
		if (mCurrentRender == mCurrentrenderClone) {
			ImageCache cache = (ImageCache) mCurrentrenderClone.getTag();
			cache.gpuFilter = selection;
			((RenderPhoto) mCurrentrenderClone).setImageResource(gpuFile, false);
		}
	}

	@Override
	public void onBackPressed() {
		// An unchanged draft just closes; otherwise the user is asked to save, and declining
		// closes a draft or returns a new story to the main screen.
		if (isFromDraft && !mFromDraftChanged) {
			finish();
		} else {
			new DialogConfirm(this, new DialogConfirm.OnClickListener() {
				@Override
				public void onOk() {
					MobclickAgent.onEvent(ApplicationImp.getInstance(), "24");
					new SaveDraftTask().execute();
				}

				@Override
				public void onCancel() {
					MobclickAgent.onEvent(ApplicationImp.getInstance(), "25");
					if (isFromDraft) {
						finish();
					} else {
						goMain();
					}
				}
			}).setContent("是否保存到草稿箱?").show();
		}
	}

	/**
	 * Builds the preview JSON on a background thread, or finds the first page that still has an
	 * empty photo slot.
	 */
	private class PreviewTask extends AsyncTask<String, Integer, String> {
		private String mGpuCover;

		@Override
		protected void onPreExecute() {
			showProgressDialog(false, null);
		}

		@Override
		protected String doInBackground(String... params) {
			// Clears records left by an earlier preview before new ones are added.
			mCacheBitmapFiles.clear();
			mCacheDecorations.clear();
			ArrayList<EntityScene> pages = new ArrayList<EntityScene>();
			int size = mScenceView.getPageSize();
			for (int i = 0; i < size; i++) {
				ScenePage p = mScenceView.getPage(i);
				EntityScene value = p.getValue();
				for (EntityPhoto image : value.getImage()) {
					if (TextUtils.isEmpty(image.getUrl())) {
						// Stops at the first page that has a photo slot with no image and returns
						// that page index as text. onPostExecute tells this apart from JSON by
						// whether it parses as an int. Swaps already made on earlier pages are
						// undone first.
						for (EntityDecoration swapped : mCacheDecorations) {
							String tempUrl = swapped.getBitmap();
							swapped.setBitmap(swapped.getUrl());
							swapped.setUrl(tempUrl);
						}
						mCacheDecorations.clear();
						return i + "";
					}
				}
				// Decorations with a bitmap have url and bitmap swapped so the serialized page
				// carries the bitmap in its url field; url A with bitmap B becomes url B with
				// bitmap A.
				for (EntityDecoration decoration : value.getDecoration()) {
					if (!TextUtils.isEmpty(decoration.getBitmap())) {
						String tempUrl = decoration.getBitmap();
						decoration.setBitmap(decoration.getUrl());
						decoration.setUrl(tempUrl);
						mCacheDecorations.add(decoration);
					}
				}
				// Records this page's photo urls and type 1 decoration urls for deletion once the
				// preview screen returns.
				getBitmapCacheFiles(value);
				pages.add(value);
			}
			return updateJsonValue(pages);
		}

		@Override
		protected void onPostExecute(String result) {
			// Once the Activity is finishing, the result is dropped without touching any views.
			if (isFinishing())
				return;
			dismissProgressDialog();
			// Null comes from updateJsonValue when the start-page file is missing or nothing was
			// added to the array.
			if (result == null) {
				Toast.makeText(ActivityStoryEdit.this, "生成预览失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					// A result that parses as an int is a page index with an empty photo slot;
					// anything else is the JSON and goes to the preview screen.
					int index = Integer.parseInt(result);
					mScenceView.setSelection(index);
					Toast.makeText(ActivityStoryEdit.this, "还有待处理照片", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					String cover;
					// The cover is the filtered copy of the first page's first photo when a filter
					// is set on it, otherwise the unfiltered compressed file.
					if (mGpuCover != null) {
						cover = mGpuCover;
					} else {
						cover = mStoryEditCaches.get(0).images.get(0).image;
					}
					Intent intent = new Intent(ActivityStoryEdit.this, ActivityStoryPreview.class);
					intent.putExtra(KEY_STORY_TEMPLATE, mTempleId);
					intent.putExtra(KEY_STORY_VALUE, result);
					intent.putExtra(KEY_STORY_COVER, cover);
					intent.putExtra(KEY_STORY_DRAFT, mDraftTime);
					startActivityForResult(intent, REQUEST_CODE_PREVIEW_BACK);
				}
			}
		}

		/**
		 * Puts the template's start-page JSON first, then each page object; two edited pages give
		 * an array of three entries.
		 */
		private String updateJsonValue(ArrayList<EntityScene> pages) {
			TempleteTaskDAO dao = new TempleteTaskDAO();
			TempleteTaskInfo info = (TempleteTaskInfo) dao.queryInfoById(mTempleId);
			String jsonPath = info.getStartSceneJsonPath(); // 起始页数据
			File jsonFile = new File(jsonPath);
			if (jsonFile == null || !jsonFile.exists())
				return null;
			String jsonStart = FileUtil.readStringFile(jsonFile);
			JSONArray array = new JSONArray();
			try {
				array.put(new JSONObject(jsonStart));
				JSONArray pagesArray = new JSONArray(mGson.toJson(pages));
				for (int i = 0; i < pagesArray.length(); i++) {
					array.put(pagesArray.optJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (array.length() == 0) {
				return null;
			} else {
				// The first page's first photo supplies the cover; its filter is rendered
				// synchronously here, already off the main thread.
				ImageCache cache=mStoryEditCaches.get(0).images.get(0);
				if (cache.gpuFilter != 0) {
					mGpuCover = mFilterPop.gpuImageSynch(cache.image, cache.gpuFilter);
				}
				return array.toString();
			}
		}

		/**
		 * Collects the url of each photo and of each decoration whose type is 1 on one page into
		 * mCacheBitmapFiles.
		 */
		private void getBitmapCacheFiles(EntityScene value) {
			List<EntityPhoto> images = value.getImage();
			for (EntityPhoto entity : images) {
				mCacheBitmapFiles.add(entity.getUrl());
			}
			List<EntityDecoration> decorations = value.getDecoration();
			for (EntityDecoration entity : decorations) {
				if (entity.getType() == 1)
					mCacheBitmapFiles.add(entity.getUrl());
			}
		}
	}

	/**
	 * Returns to an existing main screen by clearing the activities above it, with should_refresh
	 * set to false.
	 */
	private void goMain() {
		Intent intent = new Intent(this, ActivityMain.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("should_refresh", false);
		startActivity(intent);
	}

	private class SaveDraftTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected String doInBackground(String... params) {
			// Each page supplies its draft form, which is stored together with the caches and
			// scene list so the draft can be rebuilt later.
			ArrayList<EntityScene> pages = new ArrayList<EntityScene>();
			int size = mScenceView.getPageSize();
			for (int i = 0; i < size; i++) {
				ScenePage p = mScenceView.getPage(i);
				pages.add(p.getDraftValue());
			}
			StoryDraft draft = new StoryDraft(mTempleId, pages, mStoryEditCaches, mTempleteScenes);
			// A story opened from a draft keeps its original time key; a new story keeps whatever
			// time StoryDraft gives it.
			if (isFromDraft) {
				draft.setTime(mDraftTime);
			}
			StoryDraftDAO.getInstance().insertOrUpdate(draft);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (isFinishing())
				return;
			dismissProgressDialog();
			if (isFromDraft) {
				finish();
			} else {
				goMain();
			}
		}
	}

	private class SceneAddTask extends AsyncTask<Scenes, Integer, ScenePage> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected ScenePage doInBackground(Scenes... params) {
			// The new page goes right after the current one; scenes and caches are inserted here,
			// the view page in onPostExecute, and the new cache starts empty.
			EntityScene page = scenesToEntityScene(params[0]);
			if (page == null)
				return null;
			mTempleteScenes.add(mPageIndex + 1, params[0]);
			mStoryEditCaches.add(mPageIndex + 1, new StoryEditCache());
			ScenePage scene = new ScenePage(ActivityStoryEdit.this, page);
			scene.setOnClickListener(ActivityStoryEdit.this);
			return scene;
		}

		@Override
		protected void onPostExecute(ScenePage result) {
			if (isFinishing())
				return;
			dismissProgressDialog();
			if (result == null) {
				onError(false);
			} else {
				mScenceView.getPage(mPageIndex).clearSeleteStatus();
				mScenceView.addPage(mPageIndex + 1, result, true);
			}
		}
	}

	private class SceneChangeTask extends AsyncTask<Scenes, Integer, ScenePage> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected ScenePage doInBackground(Scenes... params) {
			EntityScene page = scenesToEntityScene(params[0]);
			if (page == null)
				return null;
			// The page keeps its cache, so its photos are refilled into the new scene's slots and
			// its sticker renders are moved over unselected.
			mTempleteScenes.set(mPageIndex, params[0]);
			StoryEditCache cache = mStoryEditCaches.get(mPageIndex);
			setEntitySceneCacheWithoutDecoration(page, cache);
			ScenePage scene = new ScenePage(ActivityStoryEdit.this, page);
			scene.setOnClickListener(ActivityStoryEdit.this);
			for (RenderDecoration render : cache.renderDecorations) {
				render.setSelected(false);
				scene.addRenderEntity(render);
			}
			return scene;
		}

		@Override
		protected void onPostExecute(ScenePage result) {
			if (isFinishing())
				return;
			dismissProgressDialog();
			if (result == null) {
				onError(false);
			} else {
				mScenceView.replacePage(mPageIndex, result);
			}
		}
	}

	/**
	 * Returns null when the scene's JSON file is missing or empty; otherwise relative paths are
	 * resolved against the scene folder.
	 */
	private EntityScene scenesToEntityScene(Scenes scenes) {
		EntityScene entityScene = null;
		String jsonPath = scenes.getJsonFile();
		File jsonFile = new File(jsonPath);
		if (jsonFile != null && jsonFile.exists()) {
			String json = FileUtil.readStringFile(jsonFile);
			if (!TextUtils.isEmpty(json)) {
				entityScene = mGson.fromJson(json, EntityScene.class);
				replaceRelativePath(entityScene, scenes);
			}
		}
		return entityScene;
	}

	/**
	 * Has two load paths: a draft, found by its time key, rebuilds pages from stored values, and a
	 * template fills its scenes with compressed picked photos.
	 */
	private class LoadDataTask extends AsyncTask<String, Object, Boolean> {
		private AtomicInteger mCompressNum = new AtomicInteger(0);
		private ArrayList<EntityScene> mEntityScenes = new ArrayList<EntityScene>();

		@Override
		protected void onPreExecute() {
			showProgressDialog(false, null);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Intent intent = getIntent();
			if (intent.hasExtra(KEY_STORY_DRAFT)) {
				isFromDraft = true;
				mDraftTime = intent.getStringExtra(KEY_STORY_DRAFT);
				StoryDraft draft = StoryDraftDAO.getInstance().queryByTime(mDraftTime);
				mTempleId = draft.getTemplateId();
				TempleteTaskInfo info = (TempleteTaskInfo) new TempleteTaskDAO().queryInfoById(mTempleId);
				// Passing a null array makes onProgressUpdate receive null values, which shows the
				// delisted-template error and returns to main.
				if (info == null) {
					publishProgress((Object[]) null);
				} else {
					LinkedList<ScenePage> data = initFromDraft(draft);
					publishProgress(data);
				}
				// Returns true on both draft outcomes so onPostExecute does not show a second
				// error.
				return true;
			} else {
				mTempleId = intent.getStringExtra(KEY_STORY_TEMPLATE);
				getEntityScenes();
				// With no readable scene, onPostExecute shows an error that returns to the main
				// screen.
				if (mEntityScenes.size() == 0)
					return false;
				// Compression finishes asynchronously; pages are built later through the Handler,
				// so the progress dialog stays up after this task returns.
				compressImages();
				return true;
			}
		}

		private LinkedList<ScenePage> initFromDraft(StoryDraft draft) {
			// Caches and scenes come from the draft so page indices match the stored pages.
			mStoryEditCaches = draft.getStoryEditCaches();
			mTempleteScenes = draft.getTempleteScencs();
			int index = 0;
			// Reapplies each cached photo, filtered again when a filter was chosen, to its page
			// before views are built.
			for (int length = mStoryEditCaches.size(); index < length; index++) {
				EntityScene page = draft.getEntityScenes().get(index);
				StoryEditCache cache = mStoryEditCaches.get(index);
				setEntitySceneCacheWithoutDecoration(page, cache);
			}
			LinkedList<ScenePage> data = genPageData(draft.getEntityScenes());
			for (index = 0; index < data.size(); index++) {
				ScenePage scene = data.get(index);
				StoryEditCache cache = mStoryEditCaches.get(index);
				// User-added stickers are kept only as renders in the caches, so they are added
				// back to each rebuilt page.
				for (RenderDecoration render : cache.renderDecorations) {
					scene.addRenderEntity(render);
				}
			}
			return data;
		}

		private void getEntityScenes() {
			ScenesDAO dao = new ScenesDAO();
			mTempleteScenes = (ArrayList<Scenes>) dao.getScenesByTemplateId(mTempleId);
			for (Scenes scenes : mTempleteScenes) {
				EntityScene page = scenesToEntityScene(scenes);
				if (page == null)
					continue;
				mEntityScenes.add(page);
			}
		}

		private void compressImages() {
			Intent intent = getIntent();
			// Each picked path is replaced in place by its compressed file, and mCompressNum
			// counts how many were replaced.
			final ArrayList<String> paths = intent.getStringArrayListExtra("select_pic");
			for (final String path : paths) {
				LocalImageLoader.getInstance().compressImageFile(path, new LocalImageLoader.LocalImageCompressListener() {
					@Override
					public void onCompressFinish(String srcFile, String compressFile) {
						if (isFinishing())
							return;
						// Only a callback whose source matches a listed path is counted, at the
						// first matching position.
						for (int i = 0; i < paths.size(); i++) {
							if (paths.get(i).equals(srcFile)) {
								paths.set(i, compressFile);
								mCompressNum.incrementAndGet();
								break;
							}
						}
						// When the count reaches the list size, photos are spread over the scenes
						// and page building is posted.
						if (mCompressNum.intValue() == paths.size()) {
							if (groupImages(paths)) {
								Message msg = mHandler.obtainMessage(HANDLER_INIT_RENDER, mEntityScenes);
								mHandler.sendMessage(msg);
							}
						}
					}
				});
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// Null values come only from the delisted-template branch above.
			if (values == null) {
				onError("该模版已下架!", true);
			} else {
				LinkedList<ScenePage> pages = (LinkedList<ScenePage>) values[0];
				mScenceView.setPageData(pages);
				dismissProgressDialog();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (isFinishing())
				return;
			if (!result)
				onError(true);
		}

		/**
		 * Fills photo slots in order, one cache per scene, until photos run out; with 3 scenes of
		 * 2 slots and 3 photos, scene 2 gets one photo, detal ends at 1 and the last scene is
		 * dropped. Photos beyond the slots are not used.
		 */
		private boolean groupImages(ArrayList<String> paths) {
			int detal = mEntityScenes.size();
			try {
				for (EntityScene entityScene : mEntityScenes) {
					StoryEditCache cache = new StoryEditCache();
					List<EntityPhoto> images = entityScene.getImage();
					boolean flag = false;
					for (EntityPhoto entityPhoto : images) {
						// Removing from the front consumes the shared paths list; it ends empty
						// when every photo has been placed.
						String path = paths.remove(0);
						ImageCache imageCache = new ImageCache(path);
						entityPhoto.setUrl(path);
						entityPhoto.setTag(imageCache);
						cache.images.add(imageCache);
						if (paths.size() == 0) {
							flag = true;
							break;
						}
					}
					mStoryEditCaches.add(cache);
					detal--;
					if (flag)
						break;
				}
				// Trailing scenes that received no photos are removed from both the scene list and
				// mTempleteScenes.
				if (detal != 0) {
					for (int i = 0; i < detal; i++) {
						mEntityScenes.remove(mEntityScenes.size() - 1);
						mTempleteScenes.remove(mTempleteScenes.size() - 1);
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only when an exception was caught; an error dialog returns to the main
			// screen.
			onError(true);
			return false;
		}
	}

	/**
	 * Puts cached photos into the page's slots in order, rendering filtered ones synchronously;
	 * when the cache holds more photos than the page has slots, the lookup throws and the rest are
	 * left out.
	 */
	private void setEntitySceneCacheWithoutDecoration(EntityScene page, StoryEditCache cache) {
		int i = 0;
		for (ImageCache imageCache : cache.images) {
			try {
				EntityPhoto entityPhoto = page.getImage().get(i);
				entityPhoto.setTag(imageCache);
				if (imageCache.gpuFilter > 0) {
					entityPhoto.setUrl(mFilterPop.gpuImageSynch(imageCache.image, imageCache.gpuFilter));
				} else {
					entityPhoto.setUrl(imageCache.image);
				}
				i++;
			} catch (Exception e) {
				break;
			}
		}
		ArrayList<EntityDecoration> textDecos = new ArrayList<EntityDecoration>();
		for (EntityDecoration decoration : page.getDecoration()) {
			if (decoration.getType() == 1 && decoration.isEditable())
				textDecos.add(decoration);
		}
	}

	/**
	 * Builds one ScenePage per scene, in order, with this Activity as its entity click listener.
	 */
	private LinkedList<ScenePage> genPageData(ArrayList<EntityScene> scenes) {
		LinkedList<ScenePage> pages = new LinkedList<ScenePage>();
		for (EntityScene entityScene : scenes) {
			ScenePage scene = new ScenePage(this, entityScene);
			scene.setOnClickListener(this);
			pages.add(scene);
		}
		return pages;
	}

	/**
	 * Builds views for the template path on a background thread, then shows them, closes the
	 * dialog and may show the first-edit guide.
	 */
	private class InitRenderData extends AsyncTask<Object, Integer, LinkedList<ScenePage>> {
		@Override
		protected LinkedList<ScenePage> doInBackground(Object... params) {
			@SuppressWarnings("unchecked")
			ArrayList<EntityScene> scenes = (ArrayList<EntityScene>) params[0];
			return genPageData(scenes);
		}

		@Override
		protected void onPostExecute(LinkedList<ScenePage> result) {
			if (isFinishing())
				return;
			mScenceView.setPageData(result);
			dismissProgressDialog();
			showFirstTips();
		}
	}

	private void onError(boolean finish) {
		onError("数据加载错误!", finish);
	}

	/**
	 * Posted through the Handler so background code can call it; the dialog cannot be cancelled,
	 * and with finish set its OK returns to the main screen.
	 */
	private void onError(final String text, final boolean finish) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialog();
				DialogClose dialog = new DialogClose(ActivityStoryEdit.this, new DialogClose.OnClickListener() {
					@Override
					public void onOk() {
						if (finish) {
							goMain();
						}
					}
				});
				dialog.setCancelable(false);
				dialog.setContent(text).show();
			}
		});
	}

	/**
	 * The target entity is captured now so a tap during compression does not change which photo is
	 * updated.
	 */
	private void compressSinglePhoto(String path, final boolean isAdd) {
		if (TextUtils.isEmpty(path))
			return;
		showProgressDialog();
		final RenderEntity entity = mCurrentRender;
		LocalImageLoader.getInstance().compressImageFile(path, new LocalImageLoader.LocalImageCompressListener() {
			@Override
			public void onCompressFinish(String srcFile, String compressFile) {
				if (isFinishing())
					return;
				ImageCache imageCache = new ImageCache(compressFile);
				if (!isAdd) {
					ImageCache old = (ImageCache) entity.getTag();
					ArrayList<ImageCache> images = mStoryEditCaches.get(mPageIndex).images;
					for (int i = 0; i < images.size(); i++) {
						// The old cache entry is found by identity and replaced at the same
						// position, keeping photo order on the page.
						if (images.get(i) == old) {
							images.set(i, imageCache);
							break;
						}
					}
					entity.setTag(imageCache);
					((RenderPhoto) entity).setImageResource(compressFile, true);
				} else {
					mStoryEditCaches.get(mPageIndex).images.add(imageCache);
					entity.setTag(imageCache);
					((RenderPhoto) entity).setImageResource(compressFile, true);
				}
				dismissProgressDialog();
			}
		});
	}

	/**
	 * Paths starting with "." are relative to the scene folder and are resolved by dropping the
	 * dot: "./bg.png" in "/x/s1" becomes "/x/s1/bg.png".
	 */
	private void replaceRelativePath(EntityScene page, Scenes scenes) {
		String dir = scenes.getAbsolutePath();
		page.setBaseFolder(dir);
		page.setId(scenes.getScenesId());
		String bgUrl = page.getBackground().getUrl();
		if (!TextUtils.isEmpty(bgUrl) && bgUrl.startsWith(".")) {
			page.getBackground().setUrl(dir + bgUrl.substring(1));
		}
		List<EntityPhoto> images = page.getImage();
		for (EntityPhoto image : images) {
			String maskCut = image.getMask_cut();
			if (!TextUtils.isEmpty(maskCut) && maskCut.startsWith(".")) {
				image.setMask_cut(dir + maskCut.substring(1));
			}
			String maskCover = image.getMask_cover();
			if (!TextUtils.isEmpty(maskCover) && maskCover.startsWith(".")) {
				image.setMask_cover(dir + maskCover.substring(1));
			}
		}
		List<EntityDecoration> decorations = page.getDecoration();
		for (EntityDecoration decoration : decorations) {
			String url = decoration.getUrl();
			if (!TextUtils.isEmpty(url) && url.startsWith(".")) {
				decoration.setUrl(dir + url.substring(1));
			}
		}
	}

	/**
	 * Runs after preview returns: deletes recorded files, then swaps url and bitmap back on
	 * decorations changed for preview.
	 */
	private class DeleteTemporaryBitmapTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			for (String cache : mCacheBitmapFiles) {
				LogUtil.e("qlc", cache);
				File file = new File(cache);
				if (file != null && file.exists()) {
					file.delete();
				}
			}
			mCacheBitmapFiles.clear();
			for (EntityDecoration entity : mCacheDecorations) {
				String tempUrl = entity.getBitmap();
				entity.setBitmap(entity.getUrl());
				entity.setUrl(tempUrl);
			}
			mCacheDecorations.clear();
			return null;
		}
	}
}
