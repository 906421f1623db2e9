/*
 * Feeds share targets into an AdapterView, one row per SHARE_MEDIA value, each showing an icon and
 * a localized name picked in getView. The adapter keeps its own copy of the targets, so its rows
 * come only from what the constructor was given.
 */
package com.ralsadex.lehuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

public class ShareAdapter extends BaseAdapter {

	Context mContext;
	List<SHARE_MEDIA> share_lists = new ArrayList<SHARE_MEDIA>();

	/**
	 * Copies the caller's entries into share_lists, so later changes to the passed list are not
	 * seen here; passing null makes addAll throw a NullPointerException.
	 */
	public ShareAdapter(List<SHARE_MEDIA> lsits, Context context) {
		mContext = context;
		share_lists.clear();
		share_lists.addAll(lsits);
	}

	@Override
	public int getCount() {
		return share_lists == null ? 0 : share_lists.size();
	}

	@Override
	public Object getItem(int position) {
		return share_lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;

		// Inflates share_item once per new row and caches its two child views in a ViewHolder tag;
		// recycled rows reuse the cached views instead of looking them up again.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.share_item, null);
			holder = new ViewHolder();
			holder.img = (ImageView) view.findViewById(R.id.share_icon);
			holder.textView = (TextView) view.findViewById(R.id.tv_share_type);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Each check below is independent; a media value that none of them matches leaves the
		// label empty and passes resource id 0 to setImageResource.
		String platform = "";
		int resid = 0;
		SHARE_MEDIA share_MEDIA = (SHARE_MEDIA) getItem(position);
		if (share_MEDIA == SHARE_MEDIA.WEIXIN_CIRCLE) {
			platform = mContext.getString(R.string.weixin_circle);
			resid = R.drawable.wchat_circle;
		}
		if (share_MEDIA == SHARE_MEDIA.WEIXIN) {
			platform = mContext.getString(R.string.weixin);
			resid = R.drawable.wchat;
		}
		if (share_MEDIA == SHARE_MEDIA.SINA) {
			platform = mContext.getString(R.string.sina);
			resid = R.drawable.sina;
		}
		if (share_MEDIA == SHARE_MEDIA.QZONE) {
			platform = mContext.getString(R.string.qzone);
			resid = R.drawable.qq_zone;
		}
		if (share_MEDIA == SHARE_MEDIA.DOUBAN) {
			platform = mContext.getString(R.string.douban);
			resid = R.drawable.douban;
		}
		if (share_MEDIA == SHARE_MEDIA.RENREN) {
			platform = mContext.getString(R.string.renren);
			resid = R.drawable.umeng_socialize_renren_on;
		}
		if (share_MEDIA == SHARE_MEDIA.SMS) {
			platform = mContext.getString(R.string.sms);
			resid = R.drawable.umeng_socialize_sms_on;
		}
		if (share_MEDIA == SHARE_MEDIA.QQ) {
			platform = mContext.getString(R.string.qq);
			resid = R.drawable.qq;
		}
		holder.img.setImageResource(resid);
		holder.textView.setText(platform);
		return view;
	}

	class ViewHolder {
		private ImageView img;
		private TextView textView;
	}

}
