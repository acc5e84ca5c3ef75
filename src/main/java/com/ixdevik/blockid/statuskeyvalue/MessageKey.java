/*
 * Constant string keys for result entries, covering face comparison fields and the status "code"
 * and "message" pair; the class holds no behavior.
 */
package com.ixdevik.blockid.statuskeyvalue;

public class MessageKey {

    public static final String IS_FACE_IDENTICAL = "isFaceIdentical";
    public static final String FACE_CONFIDENCE_LEVEL = "confidenceLevel";
    public static final String FACE_IMAGE_PATH = "faceImagePath";
    public static final String FACE_ID = "faceID";
    public static final String STATUS_CODE = "code";
    public static final String STATUS_MESSAGE = "message";
}
