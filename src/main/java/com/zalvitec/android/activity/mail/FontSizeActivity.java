/*
 * Lets the user pick one of three font sizes, marks the current size taken from the "font_size"
 * extra, and returns the chosen size as a "font_size" result. Row and back-button clicks go to a
 * SettingsClickListener, which is given this activity and calls back into it.
 */
package com.zalvitec.android.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.common.task.SettingsClickListener;
import com.zalvitec.android.messenger.R;

public class FontSizeActivity extends BaseActivity  {

	RelativeLayout smallSizeItem;
    RelativeLayout usuallySizeItem;
    RelativeLayout largeSizeItem;
    SettingsClickListener clickHandler;
    private CheckBox checkBox;
    
    @Override
    public void onBackPressed(){
      super.onBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_font_size);
        
        smallSizeItem = (RelativeLayout) findViewById(R.id.menu_font_size_small);
        usuallySizeItem = (RelativeLayout) findViewById(R.id.menu_font_size_usually);	
        largeSizeItem = (RelativeLayout) findViewById(R.id.menu_font_size_largely);	
        
        // Without the extra, size 1 (normal) is checked; any value other than 0 or 1 checks the
        // large row.
        int fontSize = getIntent().getIntExtra("font_size", 1);
        
    if (fontSize == 0){
    	checkBox = (CheckBox)smallSizeItem.findViewById(R.id.font_size_check);
    	
    }else if (fontSize == 1){
    	checkBox = (CheckBox)usuallySizeItem.findViewById(R.id.font_size_check);
    	
    }else {
    	checkBox = (CheckBox)largeSizeItem.findViewById(R.id.font_size_check);

    }
        checkBox.setChecked(true);
        clickHandler = new SettingsClickListener(this);
        bindListeners();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the options menu be displayed even though nothing is added to it.
		return true;
	}
    
    /**
     * Checks the chosen row and returns its size (0 small, 1 normal, 2 large) as the "font_size"
     * result.
     */
    public void selectFontSize(int rowId) {
    	// Any row id other than the small or normal rows maps to 2; for example, tapping the large
    	// row returns 2.
    	int fontSize = rowId == R.id.menu_font_size_small ? 0
    			: rowId == R.id.menu_font_size_usually ? 1 : 2;
    	// checkBox always holds the box that is currently checked, so unchecking it first leaves
    	// only one row marked.
    	checkBox.setChecked(false);
    	checkBox = (CheckBox) findViewById(rowId).findViewById(R.id.font_size_check);
    	checkBox.setChecked(true);
    	setResult(RESULT_OK, new Intent().putExtra("font_size", fontSize));
    	finish();
    }

    public void bindListeners(){
    	smallSizeItem.setOnClickListener(clickHandler);
    	usuallySizeItem.setOnClickListener(clickHandler);
    	largeSizeItem.setOnClickListener(clickHandler);
    	
    	Button prevBtn = (Button) findViewById(R.id.mail_font_size_prev_btn);
		prevBtn.setOnClickListener(clickHandler);
    	
    }
    
}
