/*
 * Holds two face IDs, a subscription key and an activity, with no methods that read or set them.
 */
package com.ixdevik.blockid.face.faceidenrollment.facematching;

import android.app.Activity;

import java.util.UUID;

public class FaceIDMatchingViewModelFactory {
    private UUID faceId0;
    private UUID faceId1;
    private String subscriptionKey;
    private Activity application;
}
