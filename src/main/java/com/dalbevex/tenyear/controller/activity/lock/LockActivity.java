/*
 * Base for the pattern lock screens. startLockActivity maps a type constant to a subclass and
 * launches it for a result, using the type as the request code. onCreate wires the shared layout
 * and listens to the pattern view. In onComplete each subclass decides what a drawn pattern means,
 * using checkInput, validatePattern against the saved pattern and validateFailed. It then sets a
 * PATTERN_ result code and closes through finishActivity.
 */
package com.dalbevex.tenyear.controller.activity.lock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.util.StringUtil;

import java.util.List;

public abstract class LockActivity extends Activity implements PatternLockViewListener, Animation.AnimationListener {
	
	/**
	 * The four type constants double as request codes, so the caller's result handler can tell
	 * which flow finished.
	 */
	public static final int CHANGE_PATTERN = 0;
	
	public static final int SET_PATTERN = 1;
	
	public static final int CANCEL_PATTERN = 2;
	
	public static final int VALIDATE_PATTERN = 3;
	
	/**
	 * Result codes passed to setResult, kept apart from the type constants above even though the
	 * numbers overlap.
	 */
	public static final int PATTERN_FAILED = 0;
	
	public static final int PATTERN_CANCELLED = 1;
	
	public static final int PATTERN_SUCCEED = 2;

	public static final int PATTERN_FORGET = 3;
	
	protected TextView infoText;
	
	protected TextView cancelText;
	
	protected PatternLockView lockPatternView;
	
	/**
	 * Holds the encoded first drawing during setup; null means there is no first drawing yet,
	 * which also decides what the cancel text does.
	 */
	protected String lastPattern;
	
	public static void startLockActivity(Activity activity, int type) {
		Class<? extends LockActivity> clazz;
		switch(type) {
		case SET_PATTERN:
			clazz = SetLockActivity.class;
			break;
		case CANCEL_PATTERN:
			clazz = CancelLockActivity.class;
			break;
		case VALIDATE_PATTERN:
			clazz = ValidateLockActivity.class;
			break;
		case CHANGE_PATTERN:
			clazz = ChangeLockActivity.class;
			break;
		default:
			// Any type other than the four constants throws here, before anything is launched.
			throw new IllegalStateException("Unknow Lock State Exception");
		}
		Intent intent = new Intent(activity, clazz);
		activity.startActivityForResult(intent, type);
		activity.overridePendingTransition(R.anim.pop_open_enter, R.anim.pop_open_exit);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock);
		infoText = findViewById(R.id.info_text);
		cancelText = findViewById(R.id.cancel_text);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no first drawing, cancel closes the screen as cancelled; otherwise it only
				// drops the first drawing and restarts setup.
				if(lastPattern == null) {
					setResult(PATTERN_CANCELLED);
					finishActivity();
				} else {
					cancelText.setText(R.string.cancel);
					infoText.setText(R.string.draw_pattern);
					lastPattern = null;
				}
			}
		});
		
		lockPatternView = findViewById(R.id.lock);
		lockPatternView.setTactileFeedbackEnabled(false);
		lockPatternView.addPatternLockListener(this);
	}
	
	
	public void finishActivity() {
		finish();
		super.overridePendingTransition(R.anim.pop_close_enter, R.anim.pop_close_exit);
	}
	
	protected boolean validatePattern(List<PatternLockView.Dot> pattern) {
		// The drawn dots are turned into a string using the pattern view's grid, then compared
		// with the saved pattern string.
		String pass_pattern = PatternLockUtils.patternToString(lockPatternView, pattern);
		String lockPattern = Settings.getLockPattern();
		return StringUtil.equals(lockPattern, pass_pattern);
	}
	
	protected void validateFailed() {
		infoText.setText(getString(R.string.lock_pattern_error));
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
		// The listener lets onAnimationEnd clear the wrong pattern only after the shake ends, so
		// the pattern stays visible until then.
		animation.setAnimationListener(this);
		infoText.startAnimation(animation);
	}
	
	

    @Override
    public void onResume(){
        super.onResume();
        // Clearing the flag keeps BaseActivity.onResume from starting another lock screen when the
        // screen underneath resumes.
        DiaryApplication.setBackground(false);
    }
    
    protected boolean checkInput(List<PatternLockView.Dot> pattern) {
		// Example: a three-dot pattern shows the four-point message, is cleared and returns false,
		// so the caller's onComplete does nothing more.
		if (pattern.size() < 4) {
			infoText.setText(R.string.at_least_four_points);
			lockPatternView.clearPattern();
			return false;
		} else {
			return true;
		}
	}
    
    
    @Override
    public void onStarted(){

    }
   
    @Override
    public void onProgress(List<PatternLockView.Dot> pattern){

    }
   
    @Override
    public void onComplete(List<PatternLockView.Dot> pattern){

    }
	
	@Override
	public void onAnimationEnd(Animation animation) {
		lockPatternView.clearPattern();
	}
	
	@Override
	public void onCleared(){
		Log.d(getClass().getName(), "Pattern has been cleared");
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	@Override
	public void onAnimationStart(Animation animation) {
		
	}

}
