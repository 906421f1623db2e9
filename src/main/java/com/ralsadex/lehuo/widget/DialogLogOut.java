/*
 * A two-button logout dialog built from layout dialog_logout, with an optional close view.
 * Construction inflates the layout and routes save, cancel and close to this dialog's onClick.
 * onClick always dismisses, then sends save to onOk and cancel to onCancel when a listener exists.
 * The message and button texts can be replaced after construction with setContent and setProfile.
 */
package com.ralsadex.lehuo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralsadex.lehuo.R;

public class DialogLogOut extends Dialog implements View.OnClickListener{
    private OnClickListener mListener;
    private TextView mContent;
    private Button confirm;
    private Button cancle;
    private View close;

    public DialogLogOut(Context context, OnClickListener listener) {
        super(context, R.style.dlg);
        initDialog(listener);
    }


    /**
     * Passing false hides the close view entirely; the two-argument constructor keeps whatever
     * visibility the layout gives it.
     */
    public DialogLogOut(Context context, OnClickListener listener, boolean hasX) {
        super(context, R.style.dlg);
        initDialog(listener);
        if(hasX){
        	 close.setVisibility(View.VISIBLE);
        }else{
        	 close.setVisibility(View.GONE);
        }
    }

    private void initDialog(OnClickListener listener){
        setContentView(R.layout.dialog_logout);

        this.close = findViewById(R.id.close);
        
        confirm= (Button) findViewById(R.id.save);
        cancle= (Button) findViewById(R.id.cancel);
        
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        mContent = (TextView) findViewById(R.id.tv_content);
        mListener = listener;
    }
    
    
    
    /**
     * Arguments come cancel text first, then confirm text, the reverse of the button order the
     * name suggests.
     */
    public void setProfile(String cancleStr,String comfirmStr){
    	confirm.setText(comfirmStr);
    	cancle.setText(cancleStr);
    }
   

    /**
     * Returning the dialog lets callers chain the content with show().
     */
    public DialogLogOut setContent(String content) {
        mContent.setText(content);
        return this;
    }
 
    @Override
    public void onClick(View v) {
        // Dismissal happens before any callback, and the close view only dismisses without calling
        // the listener.
        dismiss();
        if(mListener != null){
            if(v.getId() == R.id.save){
                mListener.onOk();
            }else if(v.getId() == R.id.cancel){
                mListener.onCancel();
            }else if(v.getId() == R.id.close){
                dismiss();
            }
        }
    }

    public interface OnClickListener {
        void onOk();
        void onCancel();
    }
}
