/*
 * Submenu label whose setButtonState switches between active and normal menu text colours and
 * between bold and normal type.
 */
package com.zalnevia.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalnevia.R;

public class MainMenuSubitem extends TextView {

	public MainMenuSubitem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setButtonState(boolean state){
		setTextColor(getResources().getColor( state ?  R.color.menu_text_active : R.color.menu_text ));
		setTypeface(null, state ? Typeface.BOLD : Typeface.NORMAL);
	}

}
