/*
 * Tests the QR login flow against a StandInServer, where server.company creates a login session
 * and returns its QR text. Each test fetches that session, decrypts its payload with EcdsaWrapper
 * and, where needed, verifies the login with scope data. Replies arrive as LiveData, which the
 * await helper drains by running main-looper work between short sleeps. setUp must run first: it
 * starts the server, builds and configures the SDK, and writes the server's public key under
 * publicKey before any service is built. The server records each completed login, so the tests can
 * check exactly what reached it.
 */
package com.ixdevik.blockid.api.verifylogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.lifecycle.LiveData;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.api.qrcode.QrCodeDataRestService;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.CompanyApi;
import standin.StandInServer;

/**
 * QR login, SDK side: the scanned session is fetched and the login verified with the
 * consented scope data, which the server reads with the session's key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VerifyLoginRestServiceTest {

    /** VerizonApp's URL configuration (as its AppLevelDynamicURLBuilder serialises it). */
    private static final String URL_JSON = "{\"protocolType\":\"https:\",\"tanentName\":\"tenant.example\","
            + "\"isPortAvailable\":false,\"communityName\":\"tenant.example\",\"header\":\"tenant.example\"}";
    /**
     * A DID with its 0x prefix; the tests pass it to both services and compare it with the
     * server's record once the first two characters are dropped.
     */
    private static final String DID = "0x5c3e9a7b1d2f4e6a8c0b9d7f5e3a1c2b4d6f8e0a";

    private StandInServer server;
    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        // The server comes first because its public key is written into preferences a few lines
        // below; tearDown stops it after every test.
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        new AppBlockIdSDK(app);
        // Applies URL_JSON to the SDK, so the services address the tenant that the server routes
        // for.
        AppBlockIdSDK.applyURLFromApplication(URL_JSON, app);
        // What start-up leaves: the server key the app fetched.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("publicKey", server.crypto().publicKeyB64()).commit();
        // The services take an Activity as context, so one is built only after the URL and key are
        // in place.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to 200 rounds, each running pending main-looper work and then sleeping 25 ms,
     * which gives a reply about 5 seconds of sleep (200 × 25 ms) to arrive. The AtomicReference
     * carries the observer's value back to the loop. A reply that never comes fails with "no
     * reply" instead of returning null.
     */
    private static JsonObject await(LiveData<JsonObject> data) throws InterruptedException {
        AtomicReference<JsonObject> value = new AtomicReference<>();
        data.observeForever(value::set);
        for (int i = 0; i < 200 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNotNull("no reply", value.get());
        return value.get();
    }

    @Test
    public void scannedSessionIsVerifiedWithScopeDataForTheSession() throws Exception {
        // The session asks for givenName and email, and the returned text is what a QR code would
        // carry; the last argument is passed through as given.
        String qrText = server.company.newLoginSession(DID, "givenName,email", "pin");

        JsonObject fetched = await(new QrCodeDataRestService(activity, DID, "").getQrCodeDataResponse(qrText));
        // The fetched data field is encrypted; decryptData turns it into the JSON session payload
        // parsed on the next line.
        String payload = new EcdsaWrapper(activity).decryptData(fetched.get("data").getAsString(), activity);
        JsonObject qrCodeResponse = JsonParser.parseString(payload).getAsJsonObject();

        JsonObject scope = new JsonObject();
        scope.addProperty("givenName", "Alex");
        scope.addProperty("email", "alex@mail.example");
        // The session payload goes back with the scope, together with the key read from
        // ecdsapublickeya of that same payload.
        JsonObject reply = await(new VerifyLoginRestService(activity).getVerifyLoginDataResponse(
                qrCodeResponse, scope, DID, qrCodeResponse.get("ecdsapublickeya").getAsString()));

        assertEquals("200", reply.get("code").getAsString());
        // Exactly one recorded login shows the verify call reached the server once. Its scopeData
        // must equal scope.toString() character for character, so the scope travels as the
        // object's JSON text.
        List<CompanyApi.Login> logins = server.company.loginsDone();
        assertEquals(1, logins.size());
        assertEquals(DID.substring(2), logins.get(0).did); // the server keys DIDs without "0x"
        assertEquals(scope.toString(), logins.get(0).scopeData);
        assertEquals(CompanyApi.TENANT_HOST, logins.get(0).tenantHeader);
    }

    @Test
    public void sessionReplyWithoutCodeComesWithCode200AndItsData() throws Exception {
        String qrText = server.company.newLoginSession(DID, "givenName,email", "pin");
        // The fetch route now replies with data only and no code; the service still reports code
        // "200" and passes data through unchanged.
        server.route(CompanyApi.TENANT_HOST, CompanyApi.QR_FETCH_PATH,
                exchange -> StandInServer.sendJson(exchange, 200, "{\"data\":\"session\"}"));

        JsonObject fetched = await(new QrCodeDataRestService(activity, DID, "").getQrCodeDataResponse(qrText));
        assertEquals("200", fetched.get("code").getAsString());
        assertEquals("session", fetched.get("data").getAsString());
    }

    @Test
    public void droppedRequestsAreReportedAsCode10() throws Exception {
        // A real session is fetched before any route is broken, so the verify call below has a
        // valid payload and key to send.
        String qrText = server.company.newLoginSession(DID, "givenName,email", "pin");
        JsonObject fetched = await(new QrCodeDataRestService(activity, DID, "").getQrCodeDataResponse(qrText));
        JsonObject qrCodeResponse = JsonParser.parseString(
                new EcdsaWrapper(activity).decryptData(fetched.get("data").getAsString(), activity)).getAsJsonObject();

        // The connection drops before any reply.
        server.route(CompanyApi.TENANT_HOST, CompanyApi.QR_FETCH_PATH, exchange -> exchange.close());
        // Both routes now close the exchange without replying. The verify call and a second fetch
        // of the same QR text each report this as code "10" rather than throwing.
        server.route(CompanyApi.TENANT_HOST, CompanyApi.QR_VERIFY_PATH, exchange -> exchange.close());
        JsonObject reply = await(new VerifyLoginRestService(activity).getVerifyLoginDataResponse(
                qrCodeResponse, new JsonObject(), DID, qrCodeResponse.get("ecdsapublickeya").getAsString()));
        assertEquals("10", reply.get("code").getAsString());
        assertEquals("10", await(new QrCodeDataRestService(activity, DID, "").getQrCodeDataResponse(qrText))
                .get("code").getAsString());
    }
}
