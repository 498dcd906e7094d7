/*
 * Setting a pattern takes two drawings. The first is stored in lastPattern. The second must give
 * the same string; then the pattern is saved through Settings and the screen finishes with
 * PATTERN_SUCCEED.
 */
package com.dalbevex.tenyear.controller.activity.lock;

import android.os.Bundle;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.util.StringUtil;

import java.util.List;

public class SetLockActivity extends LockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {
		// Back always reports cancel and saves no pattern.
		setResult(PATTERN_CANCELLED);
		finishActivity();
	}
	
	@Override
	public void onComplete(List<PatternLockView.Dot> pattern){
		if (checkInput(pattern)) {
			if (lastPattern == null) {
				lastPattern = PatternLockUtils.patternToString(lockPatternView, pattern);
				lockPatternView.clearPattern();
				infoText.setText(R.string.draw_pattern_again);
				cancelText.setText(R.string.reset_pattern);		
			} else {
				String pattern_now = PatternLockUtils.patternToString(lockPatternView, pattern);
				// On a mismatch lastPattern is kept, so the user retries the second drawing rather
				// than starting over.
				if (!StringUtil.equals(lastPattern, pattern_now)) {
					infoText.setText(R.string.pattern_not_match);
					lockPatternView.clearPattern();
				} else {
					Settings.setLockPattern(lastPattern);
					setResult(PATTERN_SUCCEED);
                    finishActivity();
				}
			}
		}
	}
	
	

}
