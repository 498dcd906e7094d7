package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/**
 * Stand-in for the PatternLockView library's listener, written from the app's lock screens.
 * Receives a pattern's start, each added dot, its completion on lifting the finger, and its
 * clearing.
 */
public interface PatternLockViewListener {

    void onStarted();

    void onProgress(List<PatternLockView.Dot> progressPattern);

    void onComplete(List<PatternLockView.Dot> pattern);

    void onCleared();
}
