// Stand-in for the Localytics SDK's PushCampaign: a type only, as this app calls no member of it.
package com.localytics.androidx;

/**
 * A push campaign handed to the messaging listener.
 */
public class PushCampaign {
}
