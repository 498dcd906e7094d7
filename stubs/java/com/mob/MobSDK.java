package com.mob;

import android.content.Context;

/**
 * Stand-in for the Mob SDK's entry point (com.mob), written from DiaryShareActivity, which asks it
 * for the context to share from. Nothing in the app calls an init, so this answers the running
 * application, or null if there is none.
 */
public class MobSDK {

    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
