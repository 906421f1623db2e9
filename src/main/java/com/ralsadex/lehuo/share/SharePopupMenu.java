/*
 * Shows a share panel as a popup as wide as the screen. It inflates the shareview layout and hands
 * that same view to ShareViewBuilder, which binds the platform grid and its click handling and,
 * when asked, switches to app-share texts. After that the window gets its background, size and
 * focus, so a back-key listener on the root layout can close it.
 */
package com.ralsadex.lehuo.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ralsadex.lehuo.R;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
@SuppressWarnings("deprecation")
public class SharePopupMenu extends PopupWindow {

    private Context context;
    private LinearLayout linearLayout;
    List<SHARE_MEDIA> shareLists = new ArrayList<SHARE_MEDIA>();
    private int screenWidth = 0;

    public SharePopupMenu(final Activity context, final Object imageObject, final String content,
                          final String title, final String link, boolean isUseDefaultTitle) {
        super(context);

        // 设置窗口
        this.context = context;
        final LayoutInflater inflater = LayoutInflater.from(this.context);
        linearLayout = (LinearLayout) inflater.inflate(R.layout.shareview, null);
        // The display's pixel width is read once here and used below as the popup width, so the
        // panel spans the screen.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        // The builder wires the grid inside linearLayout, which becomes the content view below, so
        // the click handling it installs is on the view the popup shows.
        ShareViewBuilder shareViewBuilder = new ShareViewBuilder(context, linearLayout);
        // The grid takes its platforms from the builder's own default list, because null is passed
        // to builderShareTypeView below; that default holds these same six platforms in the same
        // order.
        shareLists.clear();
        shareLists.add(SHARE_MEDIA.WEIXIN_CIRCLE);
        shareLists.add(SHARE_MEDIA.WEIXIN);
        shareLists.add(SHARE_MEDIA.SINA);
        shareLists.add(SHARE_MEDIA.QZONE);
        shareLists.add(SHARE_MEDIA.DOUBAN);
        shareLists.add(SHARE_MEDIA.QQ);

        if (isUseDefaultTitle) {

            // builderShareTitleView does not read its string argument; the call only makes every
            // later click use app texts and shows the header.
            shareViewBuilder.builderShareTitleView("");
        }
        shareViewBuilder.builderShareTypeView(null, imageObject, content, title, link);

        //设置布局和大小
        this.setBackgroundDrawable(this.context.getResources().getDrawable(
                R.drawable.popwindow_bg_color));
        this.setContentView(linearLayout);
        this.setWidth(screenWidth);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // The window must be focusable, and the layout focusable in touch mode, for key events to
        // reach the listener below.
        this.setFocusable(true);
        linearLayout.setFocusableInTouchMode(true);
        linearLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back key is consumed only while the popup is showing; otherwise it is passed
                // on.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && isShowing()) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }
}
