/*
 * Shows templates as a list and tracks one selected template in mSelected, which getView marks
 * with a visible mask. The selection changes through clicks on a template's view,
 * getDefaultTemplete or getAndSelectTemplete, but only clicks redraw the list and notify the
 * OnTempleteSelectListener. The template list is the caller's own object, held by reference and
 * returned as is by getList.
 */
package com.ralsadex.lehuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.interfaces.TempleteDownloadListener;
import com.ralsadex.lehuo.manage.LocalImageLoader;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.widget.TempleteView;

import java.util.ArrayList;

public class TempleteAdapter extends BaseAdapter {

	private View.OnClickListener onTempleteSelectListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The clicked view's tag must be a TempleteTaskInfo; clicking the template that is
			// already selected returns early, with no redraw and no callback.
			TempleteTaskInfo selected = (TempleteTaskInfo) v.getTag();

			if (mSelected == null || !mSelected.getTemplateId().equals(selected.getTemplateId())) {
				mSelected = selected;
			} else {
				return;
			}

			notifyDataSetChanged();
			if (mListener != null) {
				mListener.onTempleteSelected(mSelected);
			}
			LogUtil.e("qlc", "选择了模板 ：" + mSelected.name + "  id:" + mSelected.getTemplateId() + "  路径:"
					+ mSelected.getFolder_path());

		}
	};

	class ViewHolder {
		TempleteView view;
		TextView nameTv;
		View mask;
	}

	private TempleteDownloadListener onTempleteDownloadListener = new TempleteDownloadListener() {

		@Override
		public void onSuccess(TempleteTaskInfo info) {

		}

		@Override
		public void onStart(TempleteTaskInfo info) {

		}

		@Override
		public void onProgress(TempleteTaskInfo info, int progress) {

		}

		// Only failures get a reaction here, a short toast naming the template; start, progress
		// and success are ignored.
		@Override
		public void onError(TempleteTaskInfo info, String error) {

			Toast.makeText(mContext, "\"" + info.getName() + "\"模版下载失败!", Toast.LENGTH_SHORT).show();
		}
	};

	public interface OnTempleteSelectListener {
		void onTempleteSelected(TempleteTaskInfo info);
	}

	private LayoutInflater mInflater;
	private TempleteTaskInfo mSelected;
	private LocalImageLoader.Options mOpts;
	private Context mContext;
	private OnTempleteSelectListener mListener;

	private ArrayList<TempleteTaskInfo> mList;

	public TempleteAdapter(Context context, ArrayList<TempleteTaskInfo> list) {
		mList = list;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mOpts = new LocalImageLoader.Options();
		mOpts.defaultIcon = R.drawable.loading_icon;
		mOpts.clip = false;
	}
	public TempleteTaskInfo getCurrentTemplete(){
		return mSelected;
	}
	/**
	 * Selects the first template whose folder check passes; if none passes, mSelected is left
	 * unchanged, so the previous selection, possibly null, is returned.
	 */
	public TempleteTaskInfo getDefaultTemplete() {
		for (TempleteTaskInfo item : mList) {
			if (item.isTempleteFolderOK()) {
				mSelected=item;
				break;
			}
		}
		return mSelected;
	}

	public TempleteTaskInfo getAndSelectTemplete(String id) {
		
		// Cleared first, so an id with no ready template leaves nothing selected and returns null.
		mSelected=null;
		for (TempleteTaskInfo item : mList) {
			if (item.isTempleteFolderOK()&&item.getTemplateId().equals(id)) {
				mSelected=item;
				break;
			}
		}
		
		return mSelected;
	}

	public void setOnTempleteSelectListener(OnTempleteSelectListener l) {
		mListener = l;
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int index) {
		return mList.get(index);
	}

	public long getItemId(int index) {
		return index;
	}

	public View getView(int index, View view, ViewGroup arg2) {
		ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.vw_templete_item, null);
			holder = new ViewHolder();
			holder.nameTv = (TextView) view.findViewById(R.id.templete_name);
			holder.view = (TempleteView) view.findViewById(R.id.templete_img);
			holder.mask = view.findViewById(R.id.mask);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		TempleteTaskInfo info = mList.get(index);
		// The click and download listeners are shared by every row and set again on each bind.
		holder.view.setInfo(info);
		holder.view.setOnClickListener(onTempleteSelectListener);
		holder.view.setTempleteDownloadListener(onTempleteDownloadListener);

		ImageLoader.getInstance().displayImage(info.getIcon(), holder.view);
		holder.nameTv.setText(info.getName());
		// Compares ids by reference first, which also matches when both are null, then by equals;
		// for example, two separate strings holding the same id still show the mask.
		if (mSelected != null && (info.getTemplateId() == mSelected.getTemplateId()
				|| (info.getTemplateId() != null && info.getTemplateId().equals(mSelected.getTemplateId())))) {
			holder.mask.setVisibility(View.VISIBLE);
		} else {
			holder.mask.setVisibility(View.GONE);
		}

		return view;
	}

	public ArrayList<TempleteTaskInfo> getList() {
		return mList;
	}
}
