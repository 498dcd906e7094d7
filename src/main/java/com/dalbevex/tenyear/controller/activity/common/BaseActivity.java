/*
 * Common base for the app's screens. It caches the display metrics once and recolours the main
 * layout on resume. On resume it also shows the pattern lock screen when a pattern is set and the
 * app had gone to the background. It wraps runtime permission requests: requestRunTimePermission
 * asks only for the missing permissions under request code 1 and keeps the listener.
 * onRequestPermissionsResult later calls that listener with the permissions split into granted and
 * denied.
 */
package com.dalbevex.tenyear.controller.activity.common;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.PermissionListener;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.ToolbarActivity;
import com.dalbevex.tenyear.controller.activity.lock.LockActivity;
import com.dalbevex.tenyear.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends ToolbarActivity {
	
	/**
	 * Static, so the first screen created fills it and every later screen shares that value.
	 */
	public static DisplayMetrics mDisplayMetrics;

	private PermissionListener mlistener;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(mDisplayMetrics == null) {
			mDisplayMetrics = getResources().getDisplayMetrics();
		}
	}

	
	protected void onStart() {
		super.onStart();
	}

	
	protected void onStop() {
		super.onStop();
	}

	public void onResume () {
		super.onResume();
		Settings.UpdateBackgroundColor(findViewById(R.id.main_wrap));
		//check if is need to lock
		if(!StringUtil.isEmpty(Settings.getLockPattern()) && 
				DiaryApplication.isBackground()) {
			// The flag is cleared before the lock screen starts, so the next resume of this screen
			// does not launch a second lock screen.
			DiaryApplication.setBackground(false);
			LockActivity.startLockActivity(this, LockActivity.VALIDATE_PATTERN);
		}
	}
	
	
	protected void onPause() {
		super.onPause();
	}
	/**
	 * If every permission is already granted, no dialog is shown and onGranted runs at once. Each
	 * call replaces the stored listener, so only the latest caller hears the result.
	 */
	public void requestRunTimePermission(String[] permissions, PermissionListener listener) {
		mlistener = listener;
		List<String> permissionList = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission)
					!= PackageManager.PERMISSION_GRANTED) {
				permissionList.add(permission);
			}
		}
		if (!permissionList.isEmpty()) {
			// Request code 1 must match the case handled in onRequestPermissionsResult, or the
			// listener is never called.
			ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
		} else {
			if (listener != null) {
				listener.onGranted();
			}
		}
	}

	protected boolean haveRuntimePermission(String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission)
					!= PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1:
				// An empty result array calls no listener at all.
				if (grantResults.length > 0) {
					List<String> deniedPermissionList = new ArrayList<>();
					List<String> grantedPermissionList = new ArrayList<>();
					for (int i = 0; i < grantResults.length; i++) {
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							deniedPermissionList.add(permissions[i]);
						} else {
							grantedPermissionList.add(permissions[i]);
						}
					}
					if (deniedPermissionList.isEmpty()) {
						if (mlistener != null) {
							mlistener.onGranted();
						}
					} else {
						// On a partial grant the listener hears onDenied with the refused
						// permissions first, then onGranted with the accepted ones; for example,
						// two requested with one refused gives one entry in each list.
						if (mlistener != null) {
							mlistener.onDenied(deniedPermissionList);
						}
						if (mlistener != null) {
							mlistener.onGranted(grantedPermissionList);
						}
					}
				}
				break;
			default:
				break;
		}
	}

	
	protected void setText(int id, String text) {
		TextView textView = findViewById(id);
		textView.setText(text);
	}
	
}
