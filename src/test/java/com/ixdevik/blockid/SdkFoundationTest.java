/*
 * Robolectric tests that run the SDK's REST services, licence check and wallet against a local
 * StandInServer started fresh for each test. Setup points the SDK at tenant.example through
 * URL_JSON. Most tests first fetch the server public key and store it under "publicKey", because
 * EcdsaWrapper.encryptData works from the key stored there. Replies arrive as LiveData, so await
 * pumps the main looper until one is posted. Failures of any kind are expected to come back as
 * code "10", not as exceptions.
 */
package com.ixdevik.blockid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.api.phonedetail.getphonenumber.GetPhoneNumberRestService;
import com.ixdevik.blockid.api.registeruser.RegisterUserRestService;
import com.ixdevik.blockid.api.restoreuserdata.RestoreUserDataFactory;
import com.ixdevik.blockid.api.restoreuserdata.RestoreUserDataRestService;
import com.ixdevik.blockid.api.serverpublickey.ServerPublicKeyFactory;
import com.ixdevik.blockid.api.serverpublickey.ServerPublicKeyRestService;
import com.ixdevik.blockid.api.updateuserdata.UpdateUserDataRestService;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;
import com.ixdevik.blockid.licensing.BlockIdSafeSDK;
import com.ixdevik.blockid.licensing.InvalidLicenseKeyException;
import com.ixdevik.blockid.licensing.LicenseMangement;
import com.ixdevik.blockid.passportscanning.faceocrutils.SharedPrefsUtils;
import com.ixdevik.blockid.wallet.Wallet;
import com.ixdevik.blockid.wallet.data.WalletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/**
 * The SDK's REST services, licence check and wallet against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkFoundationTest {

    /**
     * The tenant name here is the host the server routes on and the X-TenantID value asserted
     * later.
     */
    static final String URL_JSON = "{\"protocolType\":\"https:\",\"tanentName\":\"tenant.example\","
            + "\"isPortAvailable\":false,\"communityName\":\"tenant.example\",\"header\":\"tenant.example\"}";

    private StandInServer server;
    private Activity activity;

    @Before
    public void setUp() {
        // Started before the SDK is configured and stopped in tearDown, so no route overrides
        // carry over between tests.
        server = StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        new AppBlockIdSDK(app);
        AppBlockIdSDK.applyURLFromApplication(URL_JSON, app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until the LiveData holds a value. */
    static JsonObject await(LiveData<JsonObject> data) throws InterruptedException {
        AtomicReference<JsonObject> value = new AtomicReference<>();
        data.observeForever(value::set);
        for (int i = 0; i < 400 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNotNull("no reply posted", value.get());
        return value.get();
    }

    private void fetchServerKey() throws InterruptedException {
        ServerPublicKeyRestService service =
                new ServerPublicKeyFactory(activity).create(ServerPublicKeyRestService.class);
        JsonObject reply = await(service.getServerPublicKeyResponse());
        assertEquals("200", reply.get("code").getAsString());
        // Later encryption calls read the server key from this preference.
        SharedPrefsUtils.setStringPreference(activity, "publicKey", reply.get("publicKey").getAsString());
    }

    @Test
    public void serverKeyThenEncryptedReplyIsDecrypted() throws Exception {
        fetchServerKey();
        // The stored text must equal the server's own public key in Base64, so no transformation
        // happens on the way.
        assertEquals(server.crypto().publicKeyB64(), SharedPrefsUtils.getStringPreference(activity, "publicKey"));

        String did = "0x1234567890abcdef1234567890abcdef12345678";
        // Seeds a delivered SMS for the DID so the phone lookup has a number to return.
        server.company.smsDelivered("+15555550123", did);
        // The request is encrypted with the stored server key. A reply carrying the seeded number
        // shows that the server decrypted it.
        String request = new EcdsaWrapper(activity).encryptData("{\"did\":\"" + did + "\"}", activity);
        JsonObject reply = await(new GetPhoneNumberRestService(activity).getPhoneNumberDataResponse(request));

        assertEquals("200", reply.get("code").getAsString());
        assertEquals("+15555550123", reply.get("phoneNumber").getAsString());
        // Checks that the tenant from URL_JSON reached the server as the X-TenantID header.
        assertEquals("tenant.example", server.received("tenant.example", "/api/v1/rest/isValidPhoneNumber")
                .get(0).header("X-TenantID"));
    }

    @Test
    public void recordSentByRegisterDidObjectComesBackFromRestoreUser() throws Exception {
        fetchServerKey();
        String did = "0xabcdefabcdefabcdefabcdefabcdefabcdefabcd";
        // The record text is stored as given; restore must return the same text under
        // nameValuePairs.
        JsonObject saved = await(new UpdateUserDataRestService(activity, did, "wallet-encrypted-record").getUpdateUserDataResponse());
        assertEquals("200", saved.get("code").getAsString());

        RestoreUserDataRestService restore =
                new RestoreUserDataFactory(activity, did).create(RestoreUserDataRestService.class);
        JsonObject restored = await(restore.getRestoreUserDataResponse());
        assertEquals("wallet-encrypted-record", restored.get("nameValuePairs").getAsString());
    }

    @Test
    public void registrationAsTheFirstEncryptionIsReadByTheServer() throws Exception {
        fetchServerKey();
        String did = "0x1111222233334444555566667777888899990000";
        JsonObject reply = await(new RegisterUserRestService(activity, null).getRegisterUserDataResponse(did));

        assertEquals("200", reply.get("code").getAsString());
        assertTrue(server.company.isRegistered(did));
    }

    @Test
    public void refusedOrDroppedRequestsAreReportedAsCode10() throws Exception {
        fetchServerKey();
        String did = "0x1111222233334444555566667777888899990000";
        // Overrides the route with an HTTP 500. The service must map it to code "10" instead of
        // passing the error body on.
        server.route("tenant.example", "/api/v1/rest/registerDid",
                exchange -> StandInServer.sendJson(exchange, 500, "{\"message\":\"unavailable\"}"));
        assertEquals("10", await(new RegisterUserRestService(activity, null).getRegisterUserDataResponse(did))
                .get("code").getAsString());

        // The connection drops before any reply.
        server.route("tenant.example", "/api/v1/rest/registerDid", exchange -> exchange.close());
        // With both routes closing the connection, neither the register call nor the update call
        // receives a reply, and each must still report "10".
        server.route("tenant.example", "/api/v1/rest/registerDidObject", exchange -> exchange.close());
        assertEquals("10", await(new RegisterUserRestService(activity, null).getRegisterUserDataResponse(did))
                .get("code").getAsString());
        assertEquals("10", await(new UpdateUserDataRestService(activity, did, "record").getUpdateUserDataResponse())
                .get("code").getAsString());
    }

    @Test
    public void nothingIsEncryptedWithAServerKeyThatDoesNotParse() {
        // A key text that does not parse. encryptData must return "" instead of throwing or
        // sending anything.
        SharedPrefsUtils.setStringPreference(activity, "publicKey", "bm90IGEga2V5");
        assertEquals("", new EcdsaWrapper(activity).encryptData("{\"did\":\"0x1\"}", activity));
    }

    @Test
    public void licenceCheckIsRefusedAndModulesStayOff() throws Exception {
        fetchServerKey();
        String licenceJson = "{\"header\":\"auth.example\",\"httpType\":\"https\","
                + "\"urlBody\":\"auth.example/api/v1/rest/\",\"licenceKey\":\"\"}";
        // The licence check runs asynchronously, so its refusal surfaces as
        // InvalidLicenseKeyException while the looper is idled inside assertThrows below.
        BlockIdSafeSDK.setLicenseKey(licenceJson, activity, "YOUR_LICENSE_KEY");

        assertThrows(InvalidLicenseKeyException.class, () -> {
            for (int i = 0; i < 400; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
        });
        // Exactly one licence request reached the server. The generated flag is set even though
        // the check was refused, while the base module stays disabled.
        assertEquals(1, server.received("auth.example", "/api/v1/rest/licenseCheck").size());
        assertTrue(SharedPrefsUtils.getBooleanPreference(activity, "prefs_is_license_key_generated", false));
        assertFalse(LicenseMangement.isEnableBaseSdk());
    }

    @Test
    public void walletImportedFromItsWordsHasTheSameAddress() {
        // A granted licence sets this module flag; the stand-in licence server never grants it.
        SharedPrefsUtils.setBooleanPreference(activity, "prefs_is_enable_base_sdk", true);
        WalletResponse made = new Wallet(activity).genrateWallet();
        // A new wallet comes with a 12-word mnemonic.
        assertEquals(12, made.getMnemonic().size());

        WalletResponse imported = new Wallet(activity).importWallet(made.getMnemonic());
        // Importing the same words must yield the same address and private key, so the derivation
        // depends only on the words.
        assertEquals(made.getAddress(), imported.getAddress());
        assertEquals(made.getPrivateKey(), imported.getPrivateKey());
    }

    @Test
    public void walletIsNotImportedFromAMistypedWordOrAWrongChecksum() {
        SharedPrefsUtils.setBooleanPreference(activity, "prefs_is_enable_base_sdk", true);
        String[] words = new String[12];
        Arrays.fill(words, "abandon");
        // Twelve times "abandon" fails the checksum; "about" as the last word passes it.
        assertNull(new Wallet(activity).importWallet(Arrays.asList(words)));
        // A word not in the word list must also be rejected with null.
        words[11] = "abuot";
        assertNull(new Wallet(activity).importWallet(Arrays.asList(words)));
    }

    @Test
    public void walletWithoutLicenceShowsRefusal() {
        // Without the base module flag, constructing a Wallet alone must show the licence-refused
        // toast.
        new Wallet(activity);
        assertEquals(activity.getString(R.string.license_not_valid),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
