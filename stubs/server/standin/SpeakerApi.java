/*
 * Stand-in for the speaker-verification API (https://westus.api.cognitive.microsoft.com/spid/v1.0/) on the local stand-in server.
 */
package standin;

/** Routes of the Speaker service stand-in. */
public final class SpeakerApi {

    public SpeakerApi(StandInServer server) {
        // filled by the face/voice/documents work
    }
}
