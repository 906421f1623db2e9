/*
 * Lists saved story drafts. Tapping a draft opens it in ActivityStoryEdit, and the user can also
 * select drafts and delete them. LoadDataTask reloads the drafts from StoryDraftDAO on every
 * resume, swaps in a fresh storys list and hands it to the adapter. The task, the header buttons,
 * the back key and the delete dialog all share the storys list and the mIsDelete flag. Every path
 * that changes the mode also resets the back arrow, the cancel button, the edit label and the
 * adapter together, so they stay in step.
 */
package com.ralsadex.lehuo.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.StoryDraftDAO;
import com.ralsadex.lehuo.ui.adapter.DraftAdapter;
import com.ralsadex.lehuo.ui.dialog.DialogConfirm;

import java.util.ArrayList;
import java.util.List;

public class ActivityDrafts extends ActivityBase {
	private ImageView iv_back;
	private TextView mTV_Edit;
	private TextView mTV_Cancel;
	private ListView lv_draft;
	private boolean mIsDelete;
	private DraftAdapter draftAdapter;
	private View tv_nodata;
	private List<String> storys = new ArrayList<String>();
	StoryDraftDAO storyDraftDAO;
	private DialogConfirm mDialogConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draft);
	}

	/**
	 * Reloads on each resume, so drafts saved in the editor appear when the user comes back.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		new LoadDataTask().execute();
	}

	/**
	 * The adapter is built here around the current storys list, and initViews attaches it to the
	 * list view, so it must exist by then.
	 */
	protected void initParams() {
		super.initParams();
		storyDraftDAO = StoryDraftDAO.getInstance();
		draftAdapter = new DraftAdapter(storys, ActivityDrafts.this);
	}

	protected void initViews() {
		super.initViews();
		tv_nodata = this.findViewById(R.id.ll_nodata);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		mTV_Edit = (TextView) findViewById(R.id.tv_edit);
		mTV_Cancel = (TextView) findViewById(R.id.tv_cancel);
		lv_draft = (ListView) findViewById(R.id.lv_draft);
		lv_draft.setAdapter(draftAdapter);
	}

	protected void initListeners() {
		super.initListeners();
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mTV_Cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mIsDelete = false;
				iv_back.setVisibility(View.VISIBLE);
				mTV_Cancel.setVisibility(View.GONE);
				mTV_Edit.setText("编辑");
				draftAdapter.update(storys, mIsDelete);
			}
		});

		// The edit label also serves as the mode switch. When it reads the delete label, a tap
		// deletes the checked drafts; otherwise the tap enters selection mode. Taps do nothing
		// while there are no drafts.
		mTV_Edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (storys != null && storys.size() > 0) {
					String text = mTV_Edit.getText().toString().trim();
					if (TextUtils.equals("删除", text)) {
						doDeleteDrafts();
					} else {
						mTV_Cancel.setVisibility(View.VISIBLE);
						iv_back.setVisibility(View.GONE);
						mTV_Edit.setText("删除");
						mIsDelete = true;
						draftAdapter.update(storys, mIsDelete);
					}
				}
			}

		});

		// The position indexes storys directly, so the adapter's rows must follow that list's
		// order. The draft string goes to the editor under "story_draft".
		lv_draft.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent editIntent = new Intent(ActivityDrafts.this,
						ActivityStoryEdit.class);
				editIntent.putExtra("story_draft", storys.get(position));
				startActivity(editIntent);
			}
		});

	}

	private class LoadDataTask extends AsyncTask<String, Integer, String> {

		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Replaces the storys reference rather than filling the old list, so the adapter only
			// sees the new drafts once onPostExecute passes them through update.
			storys = storyDraftDAO.queryAllTime();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dismissProgressDialog();
			if (storys.size() == 0) {
				tv_nodata.setVisibility(View.VISIBLE);
				lv_draft.setVisibility(View.GONE);
			} else {
				tv_nodata.setVisibility(View.GONE);
				lv_draft.setVisibility(View.VISIBLE);
			}
			// Keeps the current mode, so a reload during selection leaves the rows selectable.
			if (mIsDelete) {
				draftAdapter.update(storys, true);
			} else {
				draftAdapter.update(storys, false);
			}
		}
	}

	/**
	 * In selection mode, back leaves the mode exactly as the cancel button does; otherwise it
	 * finishes. Back is reported as handled, and other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (mIsDelete) {
				mIsDelete = false;
				iv_back.setVisibility(View.VISIBLE);
				mTV_Cancel.setVisibility(View.GONE);
				mTV_Edit.setText("编辑");
				draftAdapter.update(storys, mIsDelete);

			} else {
				finish();
			}
		} else {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}

	/**
	 * Asks for confirmation before deleting the drafts checked in the adapter, or shows a toast if
	 * none are checked.
	 */
	private void doDeleteDrafts() {
		final ArrayList<String> deleteList = draftAdapter.getDeleteList();
		if (deleteList.size() > 0 && deleteList != null) {
			mDialogConfirm = new DialogConfirm(ActivityDrafts.this,
					new DialogConfirm.OnClickListener() {
						@Override
						public void onOk() {
							mIsDelete = false;
							// removeAll drops every element equal to a selected draft, so storys
							// [a, b, c] with [b] selected leaves [a, c]. The same selection is
							// then removed from storage.
							storys.removeAll(deleteList);
							storyDraftDAO.deleteList(deleteList);
							draftAdapter.update(storys, mIsDelete);
							mTV_Edit.setText("编辑");
							mTV_Cancel.setVisibility(View.GONE);
							iv_back.setVisibility(View.VISIBLE);
							if (storys.size() == 0 || storys == null) {
								tv_nodata.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public void onCancel() {
							mDialogConfirm.dismiss();
						}
					}, false);
			mDialogConfirm.setContent("确认删除所选草稿？");
			mDialogConfirm.setProfile("取消", "确定");
			mDialogConfirm.show();
		} else {
			Toast.makeText(ActivityDrafts.this, "至少选择一条数据！",
					Toast.LENGTH_SHORT).show();
		}

	}
}
