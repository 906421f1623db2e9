/*
 * Text editor variant: keeps the parent's remove-icon click and reports "change_text" for other
 * taps inside the entity.
 */
package com.ralsadex.lehuo.storyedit;

import android.view.MotionEvent;

public class RenderEditorText extends RenderEditor {

	public RenderEditorText(Computer config) {
		super(config);
	}
	
	@Override
	public boolean onClick(MotionEvent e, RenderEntity renderEdit, RenderEntity.OnClickListener listener){
		 // The remove icon is checked first, so tapping it deletes rather than edits.
		 if(!super.onClick(e, renderEdit, listener)){
			 if(mConfig.contain(e.getX(), e.getY())){	
				 if(listener != null){
					 listener.onClick("change_text", renderEdit);
					}
				return true;
			 }
			 return false;
		 }
		 return true;
	}

}
