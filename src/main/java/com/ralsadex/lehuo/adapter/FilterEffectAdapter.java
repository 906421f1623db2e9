/*
 * Offers the photo filter presets, each shown as a thumbnail and a name. The thumbnail is a
 * bundled sample image rendered through that filter, with rounded corners. genImageFilter builds
 * the fixed list of fourteen entries once, in the constructor. A single GPUImage holding the
 * sample bitmap renders each preview the first time its position is bound and caches it in
 * mGpuImages by position. setSelect marks one position with a mask, and getFilter returns the same
 * filter object that rendered that preview.
 */
package com.ralsadex.lehuo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.model.ImageFilter;
import com.ralsadex.lehuo.util.BitmapUtil;
import com.ralsadex.lehuo.util.Util;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOpacityFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSourceOverBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

public class FilterEffectAdapter extends BaseAdapter {

	private ArrayList<ImageFilter> mData;
	private Context mContext;
	/**
	 * -1 matches no position, so no mask shows until setSelect is called.
	 */
	private int mSelectIndex = -1;
	private GPUImage mGpuImage;
	/**
	 * The cache is indexed like mData, and each slot stays null until that position is first
	 * rendered.
	 */
	private Bitmap[] mGpuImages;

	public FilterEffectAdapter(Context context) {
		// The sample image is decoded once, and every preview is rendered from this same source
		// bitmap.
		Bitmap mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.filter_default, null);
		mGpuImage = new GPUImage(context);
		mGpuImage.setImage(mBitmap);
		mContext = context;
		mData = genImageFilter(mContext);
		// The cache array can only be sized after mData exists, so these two lines must stay in
		// this order.
		mGpuImages = new Bitmap[mData.size()];
	}

	public GPUImageFilter getFilter(int position) {
		return mData.get(position).getFilter();
	}

	public void setSelect(int index) {
		mSelectIndex = index;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// This returns the position itself, not the ImageFilter, so callers use getFilter to get
		// the filter.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.filter_item, null);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.select = convertView.findViewById(R.id.mask);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// mGpuImage is shared by every position, so its filter is set again before each render.
		// Each bitmap is rendered only once, on the thread calling getView. The corner radius is 8
		// dp converted to pixels.
		if (mGpuImages[position] == null) {
			mGpuImage.setFilter(mData.get(position).getFilter());
			mGpuImages[position] = BitmapUtil.getRoundedCornerBitmap(mGpuImage.getBitmapWithFilterApplied(),
					Util.getPixelsFromDp(mContext, 8f));
		}
		// Both branches set visibility, so a recycled cell never keeps the mask of a previously
		// selected position.
		if (position == mSelectIndex) {
			viewHolder.select.setVisibility(View.VISIBLE);
		} else {
			viewHolder.select.setVisibility(View.GONE);
		}
		viewHolder.image.setImageBitmap(mGpuImages[position]);
		viewHolder.title.setText(mData.get(position).getName());
		return convertView;
	}

	/**
	 * The order of additions here fixes each preset's position. Most entries wrap stages in a
	 * GPUImageFilterGroup, which applies them in the order they are added. The 暖日 and 老照片 entries
	 * are single filters instead. Tone-curve stages read their curve data from raw resources.
	 */
	private ArrayList<ImageFilter> genImageFilter(Context context) {

		ArrayList<ImageFilter> filters = new ArrayList<ImageFilter>();
		// 原始
		GPUImageFilterGroup filter1 = new GPUImageFilterGroup();
		// A plain GPUImageFilter passes pixels through unchanged, so position 0 previews the
		// untouched sample image.
		filter1.addFilter(new GPUImageFilter());
		filters.add(new ImageFilter(filter1, "原图"));

		// lomo
		GPUImageFilterGroup filter2 = new GPUImageFilterGroup();

		GPUImageToneCurveFilter filter2_1 = new GPUImageToneCurveFilter();
		filter2_1.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.lomo));
		filter2.addFilter(filter2_1);
		filter2.addFilter(new GPUImageGammaFilter(1.41f));
		filter2.addFilter(new GPUImageSaturationFilter(1f));
		GPUImageWhiteBalanceFilter filter2_2 = new GPUImageWhiteBalanceFilter();
		filter2_2.setTemperature(5060);
		filter2.addFilter(filter2_2);
		PointF centerPoint2_2 = new PointF();
		centerPoint2_2.x = 0.5f;
		centerPoint2_2.y = 0.5f;
		// The vignette is centred at the middle of the image, in black, with start 0.3 and end
		// 0.75. setVignetteStart then raises the start to 0.62, so darkening begins farther from
		// the centre.
		GPUImageVignetteFilter filter2_3 = new GPUImageVignetteFilter(centerPoint2_2, new float[] { 0, 0, 0 }, 0.3f,
				0.75f);
		filter2_3.setVignetteStart(0.62f);
		filter2.addFilter(filter2_3);
		filters.add(new ImageFilter(filter2, "LOMO"));
		// 云端
		GPUImageFilterGroup filter3 = new GPUImageFilterGroup();
		GPUImageToneCurveFilter filter3_1 = new GPUImageToneCurveFilter();
		filter3_1.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.yunduan));
		filter3.addFilter(filter3_1);
		filter3.addFilter(new GPUImageContrastFilter(0.72f));
		filter3.addFilter(new GPUImageGammaFilter(1.02f));
		PointF centerPoint3_2 = new PointF();
		centerPoint3_2.x = 0.5f;
		centerPoint3_2.y = 0.5f;
		GPUImageVignetteFilter filter3_2 = new GPUImageVignetteFilter(centerPoint3_2, new float[] { 0, 0, 0 }, 0.3f,
				0.75f);
		// The start is raised here from the constructor's 0.3 to 0.6.
		filter3_2.setVignetteStart(0.6f);
		filter3.addFilter(filter3_2);
		filters.add(new ImageFilter(filter3, "云端"));

		// 平安夜
		GPUImageFilterGroup filter4 = new GPUImageFilterGroup();
		filter4.addFilter(new GPUImageContrastFilter(0.92f));
		filter4.addFilter(new GPUImageBrightnessFilter(0.24f));
		// The source-over blend draws the decoded overlay bitmap on top of the contrast- and
		// brightness-adjusted image, because it is added last.
		GPUImageTwoInputFilter filter4_1 = new GPUImageSourceOverBlendFilter();
		filter4_1.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.filter_mask_pinganye));
		filter4.addFilter(filter4_1);
		filters.add(new ImageFilter(filter4, "平安夜"));

		// 强光
		GPUImageFilterGroup filter5 = new GPUImageFilterGroup();
		GPUImageToneCurveFilter filter5_1 = new GPUImageToneCurveFilter();
		filter5_1.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.qiangguang));
		filter5.addFilter(filter5_1);
		filter5.addFilter(new GPUImageBrightnessFilter(0.12f));
		filter5.addFilter(new GPUImageSaturationFilter(0.78f));
		// The two arguments set the shadows and the highlights, each to 0.49.
		filter5.addFilter(new GPUImageHighlightShadowFilter(0.49f, 0.49f));
		GPUImageWhiteBalanceFilter filter5_2 = new GPUImageWhiteBalanceFilter();
		// The white balance temperature is 6740 here, against 5060 in the LOMO entry.
		filter5_2.setTemperature(6740);
		filter5.addFilter(filter5_2);
		GPUImageTwoInputFilter filter5_3 = new GPUImageSourceOverBlendFilter();
		filter5_3.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.filter_mask_qiangguang));
		filter5.addFilter(filter5_3);
		filters.add(new ImageFilter(filter5, "强光"));

		// 日系
		GPUImageFilterGroup filter6 = new GPUImageFilterGroup();
		GPUImageToneCurveFilter filter6_1 = new GPUImageToneCurveFilter();
		filter6_1.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.rixi));
		filter6.addFilter(filter6_1);
		filter6.addFilter(new GPUImageContrastFilter(0.8f));
		filter6.addFilter(new GPUImageHighlightShadowFilter(0.44f, 0.44f));
		// Red is scaled to 0.89 while green and blue stay at 1, which tilts the result away from
		// red.
		filter6.addFilter(new GPUImageRGBFilter(0.89f, 1f, 1f));
		filters.add(new ImageFilter(filter6, "日系"));

		// 暖日
		GPUImageToneCurveFilter filter7 = new GPUImageToneCurveFilter();
		filter7.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.nuanri));
		filters.add(new ImageFilter(filter7, "暖日"));

		// 时光
		GPUImageFilterGroup filter8 = new GPUImageFilterGroup();
		GPUImageToneCurveFilter filter8_1 = new GPUImageToneCurveFilter();
		filter8_1.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.shiguang));
		filter8.addFilter(filter8_1);
		filters.add(new ImageFilter(filter8, "时光"));

		// 泛黄
		GPUImageFilterGroup filter9 = new GPUImageFilterGroup();
		GPUImageToneCurveFilter filter9_1 = new GPUImageToneCurveFilter();
		filter9_1.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.fanhuang));
		filter9.addFilter(filter9_1);
		filter9.addFilter(new GPUImageContrastFilter(1.26f));
		filter9.addFilter(new GPUImageSharpenFilter(0.88f));
		filter9.addFilter(new GPUImageGammaFilter(1.08f));
		filter9.addFilter(new GPUImageSaturationFilter(1.16f));
		// Opacity 0.95 comes after the colour stages, so it applies to their combined result.
		filter9.addFilter(new GPUImageOpacityFilter(0.95f));
		filter9.addFilter(new GPUImageRGBFilter(0.98f, 1f, 1f));
		filters.add(new ImageFilter(filter9, "泛黄"));

		// 淡雅
		GPUImageFilterGroup filter10 = new GPUImageFilterGroup();
		GPUImageToneCurveFilter filter10_1 = new GPUImageToneCurveFilter();
		filter10_1.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.danya));
		filter10.addFilter(filter10_1);
		filter10.addFilter(new GPUImageContrastFilter(0.74f));
		filter10.addFilter(new GPUImageSaturationFilter(0.68f));
		filters.add(new ImageFilter(filter10, "淡雅"));

		// 粉嫩
		GPUImageFilterGroup filter11 = new GPUImageFilterGroup();
		GPUImageToneCurveFilter filter11_1 = new GPUImageToneCurveFilter();
		filter11_1.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.fennen));
		filter11.addFilter(filter11_1);
		filter11.addFilter(new GPUImageBrightnessFilter(0.1f));
		filters.add(new ImageFilter(filter11, "粉嫩"));

		// 美颜
		GPUImageFilterGroup filter12 = new GPUImageFilterGroup();
		filter12.addFilter(new GPUImageContrastFilter(0.82f));
		filter12.addFilter(new GPUImageSharpenFilter(0.64f));
		filter12.addFilter(new GPUImageGammaFilter(0.81f));
		filters.add(new ImageFilter(filter12, "美颜"));

		// 老照片
		GPUImageSepiaFilter filter13 = new GPUImageSepiaFilter(1.02f);
		filters.add(new ImageFilter(filter13, "老照片"));

		// 黑白
		GPUImageFilterGroup filter14 = new GPUImageFilterGroup();
		// Contrast runs before grayscale because of the group's order, so the contrast boost is
		// applied to colour before it is removed.
		filter14.addFilter(new GPUImageContrastFilter(1.18f));
		filter14.addFilter(new GPUImageGrayscaleFilter());
		filters.add(new ImageFilter(filter14, "黑白"));

		return filters;
	}

	class ViewHolder {
		ImageView image;
		TextView title;
		View select;
	}

}
