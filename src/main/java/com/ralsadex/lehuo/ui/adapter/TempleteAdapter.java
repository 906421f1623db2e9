/*
 * Shows downloadable templates and tracks which one is selected. The selection lives in mSelected.
 * The host can set it through getDefaultTemplete or getAndSelectTemplete, and tapping a template
 * view also sets it, redraws the list and notifies OnTempleteSelectListener. Rows compare template
 * ids, not object identity, to decide which one shows the selection mask. Download failures
 * reported by the template views are turned into a toast.
 */
package com.ralsadex.lehuo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.manage.LocalImageLoader;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.template.TempleteDownloadListener;
import com.ralsadex.lehuo.template.TempleteView;
import com.ralsadex.lehuo.util.LogUtil;

import java.util.ArrayList;

public class TempleteAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * This is the caller's list, and getList returns the same object.
	 */
	private ArrayList<TempleteTaskInfo> mList;
	private LocalImageLoader.Options mOpts;
	private OnTempleteSelectListener mListener;
	private TempleteTaskInfo mSelected;

	public TempleteAdapter( Context context, ArrayList<TempleteTaskInfo> list ){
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
	 * Picks the first template whose folder check passes. If none passes, mSelected is left as it
	 * was and returned unchanged.
	 */
	public TempleteTaskInfo getDefaultTemplete(){
		for( TempleteTaskInfo item : mList ){
			if( item.isTempleteFolderOK() ){ mSelected = item; break; }
		}
		return mSelected;
	}

	/**
	 * The selection is cleared first, so a missing id, or a template whose folder check fails,
	 * returns null and leaves nothing selected.
	 */
	public TempleteTaskInfo getAndSelectTemplete( String templeteId ){
		mSelected = null;
		for( TempleteTaskInfo item : mList ){
			if( item.isTempleteFolderOK() && item.getTemplateId().equals(templeteId)){
				mSelected = item;
				break;
			}
		}
		return mSelected;
	}

	public void setOnTempleteSelectListener( OnTempleteSelectListener listener ){
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if( convertView == null ){
			convertView = mInflater.inflate(R.layout.vw_templete_item, null);
			viewHolder = new ViewHolder();
			viewHolder.nameTv = (TextView) convertView.findViewById(R.id.templete_name);
			viewHolder.view = (TempleteView) convertView.findViewById(R.id.templete_img);
			viewHolder.mask = convertView.findViewById(R.id.mask);
			convertView.setTag(viewHolder);
		}else viewHolder = (ViewHolder) convertView.getTag();

		TempleteTaskInfo templeteTaskInfo = mList.get(position);
		viewHolder.view.setInfo(templeteTaskInfo);

		// The same two listener instances serve every row.
		viewHolder.view.setOnClickListener(onTempleteSelectListener);
		viewHolder.view.setTempleteDownloadListener(onTempleteDownloadListener);

		ImageLoader.getInstance().displayImage(templeteTaskInfo.getIcon(), viewHolder.view);
		viewHolder.nameTv.setText(templeteTaskInfo.getName());
		// Matching is by template id, so the mask still shows when the list holds a different
		// object with the selected id.
		if(mSelected!=null && templeteTaskInfo.getTemplateId().equals(mSelected.getTemplateId())){
			viewHolder.mask.setVisibility(View.VISIBLE);
		}else{
			viewHolder.mask.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder{
		TextView nameTv;
		TempleteView view;
		View mask;
	}

	public interface OnTempleteSelectListener {

		void onTempleteSelected(TempleteTaskInfo info);
	}

	private View.OnClickListener onTempleteSelectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Expects the clicked view's tag to hold its TempleteTaskInfo.
			TempleteTaskInfo select = (TempleteTaskInfo) v.getTag();
			// Tapping the already selected template does nothing. The selection is stored before
			// notifyDataSetChanged so the redraw moves the mask, and only then is the host told.
			if( mSelected == null || !mSelected.getTemplateId().equals(select.getTemplateId()) ){
				mSelected = select;
				notifyDataSetChanged();
				if( mListener != null ) mListener.onTempleteSelected(mSelected);
				LogUtil.e("qlc", "选择了模板 ：" + mSelected.name + "  id:" + mSelected.getTemplateId() + "  路径:" + mSelected.getFolder_path() );
			}
		}
	};

	private TempleteDownloadListener onTempleteDownloadListener = new TempleteDownloadListener() {
		@Override
		public void onSuccess(TempleteTaskInfo info) {
		}

		@Override
		public void onError(TempleteTaskInfo info, String error) {
			// Only failures are shown to the user; start, progress and success are ignored here.
			Toast.makeText(mContext,"\"" +info.getName() +"\""+ "模版下载失败!", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onProgress(TempleteTaskInfo info, int progress) {

		}

		@Override
		public void onStart(TempleteTaskInfo info) {

		}
	};

	public ArrayList<TempleteTaskInfo> getList(){
		return mList;
	}
}
