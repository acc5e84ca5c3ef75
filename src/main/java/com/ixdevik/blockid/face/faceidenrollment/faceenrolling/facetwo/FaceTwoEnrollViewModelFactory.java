/*
 * Declares private fields for an activity, a bitmap, an index and a subscription key, with no
 * constructor or methods.
 */
package com.ixdevik.blockid.face.faceidenrollment.faceenrolling.facetwo;

import android.app.Activity;
import android.graphics.Bitmap;

public class FaceTwoEnrollViewModelFactory {
    private Activity application;
    private Bitmap bitmap;
    private int index;
    private String subscriptionKey;

}
