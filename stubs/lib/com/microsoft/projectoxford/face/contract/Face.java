// Stand-in for the Face API contract class com.microsoft.projectoxford.face.contract.Face
// (not served by any registry). Only the field the project reads.
package com.microsoft.projectoxford.face.contract;

import java.util.UUID;

/**
 * One detected face, as returned by detect.
 */
public class Face {
    public UUID faceId;
}
