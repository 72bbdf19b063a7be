// Stand-in for the Localytics SDK's MessagingListenerV2Adapter: only the members this app calls.
package com.localytics.androidx;

import androidx.core.app.NotificationCompat;

/**
 * Messaging callbacks with default handling; subclasses override what they change.
 */
public class MessagingListenerV2Adapter {

    public MessagingListenerV2Adapter() {
    }

    /**
     * Default handling shows the push as built.
     */
    public NotificationCompat.Builder localyticsWillShowPushNotification(NotificationCompat.Builder builder, PushCampaign campaign) {
        return builder;
    }
}
