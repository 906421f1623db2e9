/*
 * A scan result dialog with a title, a message and two buttons from layout dialog_scan_result.
 * open_url leads to onOk and cancel leads to onCancel, each after the dialog dismisses itself. The
 * texts can be changed after construction.
 */
package com.ralsadex.lehuo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralsadex.lehuo.R;

public class DialogScanResult extends Dialog implements View.OnClickListener{
    private OnClickListener mListener;
    private TextView mContent;
    private TextView tv_title;
    private Button confirm;
    private Button cancle;

    public DialogScanResult(Context context, OnClickListener listener) {
        super(context, R.style.dlg);
        initDialog(listener);
    }


    private void initDialog(OnClickListener listener){
        setContentView(R.layout.dialog_scan_result);

        confirm= (Button) findViewById(R.id.open_url);
        cancle= (Button) findViewById(R.id.cancel);
        
        findViewById(R.id.open_url).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        mContent = (TextView) findViewById(R.id.tv_content);
        mListener = listener;
    }
    
    
    
    /**
     * Arguments come cancel text first, then the text for the open_url button.
     */
    public void setProfile(String cancleStr,String comfirmStr){
    	confirm.setText(comfirmStr);
    	cancle.setText(cancleStr);
    }
   

    public DialogScanResult setContent(String content) {
        mContent.setText(content);
        return this;
    }
 
    /**
     * A String argument picks this overload, which writes to the layout's tv_title; a call through
     * a CharSequence reference reaches Dialog's own window-title setTitle instead.
     */
    public void setTitle(String title) {
    	tv_title.setText(title);
    }
    
    @Override
    public void onClick(View v) {
        // The dialog closes on either button, whether or not a listener was given.
        dismiss();
        if(mListener != null){
            if(v.getId() == R.id.open_url){
                mListener.onOk();
            }else if(v.getId() == R.id.cancel){
                mListener.onCancel();
            }
        }
    }

    public interface OnClickListener {
        void onOk();
        void onCancel();
    }
}
