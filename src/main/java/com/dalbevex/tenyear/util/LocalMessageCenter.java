/*
 * Sends in-process broadcasts that tell the UI to show a status message. Sync messages use the
 * BROADCAST_LOCAL_MESSAGE action and purchase messages use BROADCAST_PURCHASE. Each intent carries
 * a type (warning, success or loading), an optional text and a hide delay, and sync messages may
 * also carry an action. Receivers must register for the matching action with the application's
 * LocalBroadcastManager.
 */
package com.dalbevex.tenyear.util;

import android.content.Intent;

import com.dalbevex.tenyear.DiaryApplication;

public class LocalMessageCenter {
    public static void sendSyncFinishNotify(String text, String action) {
        Intent intent = new Intent(BROADCAST_LOCAL_MESSAGE_KEY);
        intent.putExtra(LOCAL_MESSAGE_TYPE_KEY, LOCAL_MESSAGE_TYPE_SUCCESS);
        // Delays used here: 1 for sync success, 2 for purchase success, 0 for purchase errors and
        // -1 for sync errors and all loading messages. A receiver has to handle each of these
        // values.
        intent.putExtra(LOCAL_MESSAGE_HIDE_DELAY, 1);

        // A null text or action is left out rather than stored, so receivers find that extra
        // absent.
        if (text != null) {
            intent.putExtra(LOCAL_MESSAGE_TEXT_KEY, text);
        }

        if (action != null) {
            intent.putExtra(LOCAL_MESSAGE_ACTION_KEY, action);
        }

        DiaryApplication.getLocalBroadcastManager().sendBroadcast(intent);
    }

    public static void sendSyncErrorNotify(String text, String action) {
        Intent intent = new Intent(BROADCAST_LOCAL_MESSAGE_KEY);
        intent.putExtra(LOCAL_MESSAGE_TYPE_KEY, LOCAL_MESSAGE_TYPE_WARNING);

        if (text != null) {
            intent.putExtra(LOCAL_MESSAGE_TEXT_KEY, text);
        }

        if (action != null) {
            intent.putExtra(LOCAL_MESSAGE_ACTION_KEY, action);
        }

        // Sync errors and loading messages differ only in type; both keep the -1 delay.
        intent.putExtra(LOCAL_MESSAGE_HIDE_DELAY, -1);
        DiaryApplication.getLocalBroadcastManager().sendBroadcast(intent);
    }

    public static void sendSyncProcessMessage(String text, String action) {
        Intent intent = new Intent(BROADCAST_LOCAL_MESSAGE_KEY);
        intent.putExtra(LOCAL_MESSAGE_TYPE_KEY, LOCAL_MESSAGE_TYPE_LOADING);

        if (text != null) {
            intent.putExtra(LOCAL_MESSAGE_TEXT_KEY, text);
        }

        if (action != null) {
            intent.putExtra(LOCAL_MESSAGE_ACTION_KEY, action);
        }

        intent.putExtra(LOCAL_MESSAGE_HIDE_DELAY, -1);
        DiaryApplication.getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Purchase messages carry only text, never an action extra.
     */
    public static void sendBuyVipErrorMessage(String message) {
        Intent intent = new Intent(BROADCAST_PURCHASE_KEY);
        intent.putExtra(LOCAL_MESSAGE_TYPE_KEY, LOCAL_MESSAGE_TYPE_WARNING);

        if (message != null) {
            intent.putExtra(LOCAL_MESSAGE_TEXT_KEY, message);
        }

        intent.putExtra(LOCAL_MESSAGE_HIDE_DELAY, 0);
        DiaryApplication.getLocalBroadcastManager().sendBroadcast(intent);
    }

    public static void sendBuyVipProcessMessage(String message) {
        Intent intent = new Intent(BROADCAST_PURCHASE_KEY);
        intent.putExtra(LOCAL_MESSAGE_TYPE_KEY, LOCAL_MESSAGE_TYPE_LOADING);

        if (message != null) {
            intent.putExtra(LOCAL_MESSAGE_TEXT_KEY, message);
        }

        intent.putExtra(LOCAL_MESSAGE_HIDE_DELAY, -1);
        DiaryApplication.getLocalBroadcastManager().sendBroadcast(intent);
    }

    public static void sendBuyVipFinishMessage(String message) {
        Intent intent = new Intent(BROADCAST_PURCHASE_KEY);
        intent.putExtra(LOCAL_MESSAGE_TYPE_KEY, LOCAL_MESSAGE_TYPE_SUCCESS);

        if (message != null) {
            intent.putExtra(LOCAL_MESSAGE_TEXT_KEY, message);
        }

        intent.putExtra(LOCAL_MESSAGE_HIDE_DELAY, 2);
        DiaryApplication.getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Two actions keep purchase messages apart from sync messages, so a screen can listen to just
     * one kind.
     */
    public static final String BROADCAST_PURCHASE_KEY = "BROADCAST_PURCHASE";
    public static final String BROADCAST_LOCAL_MESSAGE_KEY = "BROADCAST_LOCAL_MESSAGE";

    /**
     * Extra names that senders and receivers must share.
     */
    public static final String LOCAL_MESSAGE_TYPE_KEY = "LOCAL_MESSAGE_TYPE";
    public static final String LOCAL_MESSAGE_TEXT_KEY = "LOCAL_MESSAGE_TEXT";
    public static final String LOCAL_MESSAGE_ACTION_KEY = "LOCAL_MESSAGE_ACTION";
    public static final String LOCAL_MESSAGE_HIDE_DELAY = "LOCAL_MESSAGE_HIDE_DELAY";

    public static final String LOCAL_MESSAGE_TYPE_WARNING = "LOCAL_MESSAGE_TYPE_WARNING";
    public static final String LOCAL_MESSAGE_TYPE_SUCCESS = "LOCAL_MESSAGE_TYPE_SUCCESS";
    public static final String LOCAL_MESSAGE_TYPE_LOADING = "LOCAL_MESSAGE_TYPE_LOADING";
}
