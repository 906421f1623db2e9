/*
 * A loading dialog that ignores outside touches; setProgress shows a percent text, which is hidden
 * again whenever the dialog dismisses. The dialog is its own dismiss listener, so callers pass
 * theirs through setCancleListener, which is called on every dismiss.
 */
package com.ralsadex.lehuo.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.ralsadex.lehuo.R;

public class DialogLoading extends Dialog implements DialogInterface.OnDismissListener{
    private TextView tv_progress;
    private DialogInterface.OnDismissListener cancleListener;

    public DialogLoading(Context context) {
        super(context, R.style.dlg);
        setContentView(R.layout.dialog_loading);
        tv_progress = (TextView) findViewById(R.id.progress);
        setCanceledOnTouchOutside(false);
        // Calling setOnDismissListener from outside would replace this one and stop both the
        // hiding and the forwarding.
        setOnDismissListener(this);
    }

    public void setCanCancle(boolean canCancle){
        setCancelable(canCancle);
    }

    public void setCancleListener(DialogInterface.OnDismissListener onDismissListener){
        // A null argument is ignored, so a listener once set cannot be cleared here.
        if(onDismissListener != null){
            cancleListener = onDismissListener;
        }
    }

    public void setProgress(int percentage){
        tv_progress.setVisibility(View.VISIBLE);
        tv_progress.setText(percentage+"%");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        tv_progress.setVisibility(View.GONE);
        if(cancleListener != null){
            cancleListener.onDismiss(dialog);
        }
    }
}
