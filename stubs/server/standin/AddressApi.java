/*
 * Stand-in for the address-verification service on the local stand-in server.
 */
package standin;

/** Routes of the Address service stand-in. */
public final class AddressApi {

    public AddressApi(StandInServer server) {
        // filled by the face/voice/documents work
    }
}
