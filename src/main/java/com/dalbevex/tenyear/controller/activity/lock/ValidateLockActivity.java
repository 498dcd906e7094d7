/*
 * Unlock screen: a pattern of at least four dots that matches the saved one finishes with
 * PATTERN_SUCCEED, while a mismatch shakes the message and clears the drawing.
 */
package com.dalbevex.tenyear.controller.activity.lock;

import android.os.Bundle;
import android.view.View;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class ValidateLockActivity extends LockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cancelText.setVisibility(View.GONE);
	}
	
    @Override
    public void onComplete(List<PatternLockView.Dot> pattern){
    	if (checkInput(pattern)) {
    		if(validatePattern(pattern)) {
    			setResult(PATTERN_SUCCEED);
    			finishActivity();
    		} else {
    			validateFailed();
    		}
    	}
    }


    /**
     * This override does nothing, so a back press does not close the screen.
     */
    @Override
    public void onBackPressed() { 

    }


}
