/*
 * Both branches of setSelected pass the value straight to ImageView, so selection behaves as in
 * the base class.
 */
package com.zaltatro.fm.play.view;

import android.widget.ImageView;

public class PlayViewCollectImg extends ImageView {
	
	@Override  
	public void setSelected(boolean selected) {  
	    if(this.isSelected() == selected) {  
	        super.setSelected(selected);  
	    } else {  
	        super.setSelected(selected);  
	    }  
	} 

	protected PlayViewCollectImg() {
		super(null);
	}
}
