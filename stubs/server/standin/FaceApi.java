/*
 * Stand-in for the Face API (https://westus.api.cognitive.microsoft.com/face/v1.0/) on the local stand-in server.
 */
package standin;

/** Routes of the Face service stand-in. */
public final class FaceApi {

    public FaceApi(StandInServer server) {
        // filled by the face/voice/documents work
    }
}
