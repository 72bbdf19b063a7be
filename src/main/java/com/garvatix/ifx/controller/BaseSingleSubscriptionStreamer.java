/*
 * Adds single-subscription handling to BaseStreamer. The subscribe request creates the stream
 * listener once and stores the key of the resulting subscription, and the unsubscribe request
 * releases whatever key was stored.
 */
package com.garvatix.ifx.controller;

import com.garvatix.Log;
import com.lightstreamer.ls_client.SubscribedTableKey;

import java.util.Arrays;

public abstract class BaseSingleSubscriptionStreamer extends BaseStreamer {

    private SubscribedTableKey[] key;

    abstract class BaseSubscribeRequest extends BaseRequest {

        @Override
        public void run() {
            if (streamingListener == null) {
                streamingListener = createStreamListener();
            }
            // Only the last key is kept, so a second subscribe replaces the earlier key.
            key = subscribe(streamingListener);
            Log.streaming(TAG, "Key: " + Arrays.toString(key) + " subscribed");
        }
    }

    abstract class BaseUnsubscribeRequest extends BaseRequest {

        @Override
        public void run() {
            // Does nothing when no subscribe has run yet; the key is not reset afterward.
            if (key != null) {
                lsManager.unsubscribeTables(key);
                Log.streaming(TAG, "Key: " + Arrays.toString(key) + " unsubscribed");
            }
        }
    }

    protected abstract BaseStreamer.StreamListener createStreamListener();
}
