/*
 * Declares single-method callback interfaces that server requests and stores use to hand back
 * results, so callers can pass lambdas instead of full classes.
 */
package com.dalbevex.tenyear.util;

import com.dalbevex.tenyear.model.rijicloud.RijiClient;

import org.json.JSONObject;

/**
 * The callback types shared by the server requests and the stores. Each has one method, so
 * lambdas can implement them.
 */
public class CommonCallback {

    /**
     * A JSON reply: data on success with a null error, or null data and the error text.
     */
    public interface JSONCallback {
        void handler(JSONObject data, String error);
    }

    /**
     * A JSON reply: data on success with a null error, or null data and the error.
     */
    public interface PostCallback {
        /**
         * Same shape as JSONCallback, but the error is a RijiClient.ResponseError rather than
         * text.
         */
        void handler(JSONObject data, RijiClient.ResponseError error);
    }

    /**
     * The work is done.
     */
    public interface FinishCallback {
        void finish();
    }

    /**
     * A single string result.
     */
    public interface StringCallback {
        void handler(String data);
    }
}
