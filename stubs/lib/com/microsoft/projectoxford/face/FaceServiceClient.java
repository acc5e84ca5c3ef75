// Stand-in for the Face API client interface (com.microsoft.projectoxford.face.FaceServiceClient),
// which no registry serves here. Only the members the project calls.
package com.microsoft.projectoxford.face;

import com.microsoft.projectoxford.face.contract.Face;
import com.microsoft.projectoxford.face.contract.VerifyResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Face detection and verification against a Face REST endpoint.
 */
public interface FaceServiceClient {

    /**
     * Detects the faces in an image; returnFaceAttributes may be null.
     */
    Face[] detect(InputStream imageStream, boolean returnFaceId, boolean returnFaceLandmarks,
                  String[] returnFaceAttributes) throws IOException;

    /**
     * Tells whether two detected faces belong to the same person.
     */
    VerifyResult verify(UUID faceId1, UUID faceId2) throws IOException;
}
