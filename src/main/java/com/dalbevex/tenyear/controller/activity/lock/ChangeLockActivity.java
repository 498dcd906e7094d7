/*
 * Changing the pattern first checks the old one, then hands later drawings to the two-draw
 * SetLockActivity flow for the new pattern.
 */
package com.dalbevex.tenyear.controller.activity.lock;

import android.os.Bundle;
import android.view.View;

import com.andrognito.patternlockview.PatternLockView;
import com.dalbevex.tenyear.R;

import java.util.List;

public class ChangeLockActivity extends SetLockActivity {
	
	/**
	 * Stays false until the old pattern matches, and it picks which stage onComplete handles.
	 */
	private boolean validated = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cancelText.setVisibility(View.GONE);
		infoText.setText(R.string.draw_old_pattern);
	}

	@Override
	public void onComplete(List<PatternLockView.Dot> pattern) {
		if (checkInput(pattern)) {
			if (!validated) {
				if(validatePattern(pattern)) {
					validated = true;
					infoText.setText(R.string.draw_pattern);
					lockPatternView.clearPattern();
					// Cancel stays hidden through both stages, so the reset text that
					// SetLockActivity sets later is never shown.
					cancelText.setVisibility(View.GONE);
				} else {
					validateFailed();
				}
			} else {
				super.onComplete(pattern);
			}
		}
	}
	
	
	
}
