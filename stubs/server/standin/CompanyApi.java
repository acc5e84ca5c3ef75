/*
 * Stand-in for the company's REST server (BASE_URL https://tenant.example/api/v1/rest/), its EULA
 * pages (auth.example and id-service.example, /api/v1/rest/default/eula) and its licence server
 * (https://auth.example/api/v1/rest/<any path but the EULA>), which always refuses.
 *
 * Replies (the "code" is the string "200" wherever a client reads it):
 *   POST publicKey            {"code":"200","message":"SUCCESS","data":<server public key, Base64 X.509>}
 *   POST androidVersion       {"code":"200","message":"SUCCESS","data":{"appVersion","androidVersion","url"}}
 *   POST default/eula         {"code":"200","data":<EULA text, \r\n line breaks>}
 *   POST licence (auth.ex.)   {"data":encrypt('{"validity":false,"modules":{}}')}
 *   POST registerDid          {"data":encrypt('{"bid":..,"registered":true}')}
 *   POST registerDidObject    {"code":"200"}; a `data` that decrypts for the server to a JSON object is merged
 *                             into the DID's profile (e.g. {"userEmail":..}; an empty userEmail also drops the
 *                             DID's mailbox link); any other `data` is stored opaque
 *                             as the DID's record blob
 *   POST restoreUser          {"data":{"nameValuePairs":<record blob>}}; HTTP 404 {"code":"404",..} when none
 *   POST isValidPhoneNumber   {"data":encrypt('{"status":"true"|"false","phoneNumber":..}')}
 *   POST initiatePhoneNumber  {"code":"200"}
 *   POST sendPhoneNumber      {"code":"200"} (links the plain {"did","phoneNumber"})
 *   POST emailvalidate/default {"data":encrypt('{"status":true|false,"email":..}')}
 *   POST cloudOtpSession      {"code":"200","message":..,"data":encrypt('{"isLogin":"true"|"false"}')}
 *   POST <QR text>            {"code":"200","data":encrypt(<QrCodeResponse JSON>)}
 *   POST <verify URL>         {"code":"200"}
 * encrypt(..) is the app's token format for the publicKey the request carried. Bad requests get HTTP 400 (404 for
 * an unknown QR session, 403 for a QR session of another DID, 409 for one already used) with {"code","message"}.
 *
 * QR login, as utils.QrCodeScopeUtil uses it:
 *   newLoginSession(did, scopes, authType) returns the QR text https://tenant.example/api/v1/rest/did-login/challenge/<sid>.
 *   The app's POST to that text with {"data":"","publicKey","vertical":"3","bid":did}, answers the session
 *   encrypted for that publicKey with the server key; decrypted it is QrCodeResponse JSON:
 *     {"ecdsapublickeya": <the session's own P-256 public key, Base64 X.509>,
 *      "clientid": "tenant.example"            -> getHeaderFromQrCode() (the X-TenantID value),
 *      "aps": {"alert": {"title","body"}, "sound": "default"},
 *      "apnsimageurl": "",
 *      "sessionid": "https://tenant.example/api/v1/rest/did-login/verify/<sid>"  -> getDynamicBaseUrlFromQrCode(),
 *      "scopes": <scopes as given>, "authztype": <authType as given>}
 *   The verify call: getEncryptedScope() = {"data": EcdsaWrapper.encryptDataForQrCode(<scope JSON>, ctx, ecdsapublickeya),
 *   "publicKey": <appPublicKey>, "vertical": "3", "bid": did} (setObjectForAPI + bid). The server decrypts `data`
 *   with the session key and `publicKey` (without `publicKey`: the key that fetched the session); when it decrypts,
 *   the login is recorded as done (loginsDone()).
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The company's REST server, EULA and licence endpoints. */
public final class CompanyApi {

    public static final String TENANT_HOST = "tenant.example";
    public static final String AUTH_HOST = "auth.example";
    public static final String ID_SERVICE_HOST = "id-service.example";
    public static final String BASE_PATH = "/api/v1/rest/";
    public static final String EULA_PATH = BASE_PATH + "default/eula";
    public static final String QR_FETCH_PATH = BASE_PATH + "did-login/challenge/";
    public static final String QR_VERIFY_PATH = BASE_PATH + "did-login/verify/";

    static final String EULA_TEXT = "END USER LICENCE AGREEMENT\r\n\r\n"
            + "This agreement is served by the local stand-in server for trying and testing the app.\r\n\r\n"
            + "1. The app keeps your keys, your recovery phrase and your enrolled data on this device.\r\n"
            + "2. The server keeps only what the app sends it, encrypted, to restore your account.\r\n"
            + "3. The service is provided as is, without any warranty.\r\n\r\n"
            + "By tapping Agree you accept these terms.";

    private static final String LICENCE_REFUSAL = "{\"validity\":false,\"modules\":{}}";
    private static final Pattern DID = Pattern.compile("(?i)(?<![0-9a-f])(?:0x)?([0-9a-f]{40})(?![0-9a-f])");
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9+/]{40,}={0,2}");

    /** A QR login that was verified. */
    public static final class Login {
        public final String did;
        public final String sessionId;
        public final String scopes;
        public final String authType;
        /** The decrypted scope data the app sent. */
        public final String scopeData;
        /** The X-TenantID header of the verify request. */
        public final String tenantHeader;

        Login(String did, String sessionId, String scopes, String authType, String scopeData, String tenantHeader) {
            this.did = did;
            this.sessionId = sessionId;
            this.scopes = scopes;
            this.authType = authType;
            this.scopeData = scopeData;
            this.tenantHeader = tenantHeader;
        }
    }

    private static final class Session {
        final String id;
        final String did;
        final String scopes;
        final String authType;
        final Crypto key = new Crypto();
        volatile String fetchedBy;
        volatile boolean done;

        Session(String id, String did, String scopes, String authType) {
            this.id = id;
            this.did = did;
            this.scopes = scopes;
            this.authType = authType;
        }
    }

    /** A request the server can't act on. */
    private static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Crypto crypto;
    private final SecureRandom random = new SecureRandom();

    private volatile String appVersion = "1.0.0";
    private volatile String androidVersion = "23";
    private volatile String storeUrl = "https://play.example/store/apps/details?id=com.pelvatix.verizonidauth";

    private final Set<String> appPublicKeys = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Set<String> registered = ConcurrentHashMap.newKeySet();
    private final Map<String, String> records = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> profiles = new ConcurrentHashMap<>();
    private final Map<String, String> phones = new ConcurrentHashMap<>();
    private final Map<String, String> emails = new ConcurrentHashMap<>();
    private final Set<String> phoneInitiated = ConcurrentHashMap.newKeySet();
    private final Set<String> pendingCloudOtp = ConcurrentHashMap.newKeySet();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<Login> logins = Collections.synchronizedList(new ArrayList<>());

    public CompanyApi(StandInServer server) {
        this.crypto = server.crypto();
        server.route(TENANT_HOST, BASE_PATH + "publicKey", post(this::publicKey));
        server.route(TENANT_HOST, BASE_PATH + "androidVersion", post(this::androidVersion));
        server.route(TENANT_HOST, BASE_PATH + "registerDid", post(this::registerDid));
        server.route(TENANT_HOST, BASE_PATH + "registerDidObject", post(this::registerDidObject));
        server.route(TENANT_HOST, BASE_PATH + "restoreUser", post(this::restoreUser));
        server.route(TENANT_HOST, BASE_PATH + "isValidPhoneNumber", post(this::isValidPhoneNumber));
        server.route(TENANT_HOST, BASE_PATH + "initiatePhoneNumber", post(this::initiatePhoneNumber));
        server.route(TENANT_HOST, BASE_PATH + "sendPhoneNumber", post(this::sendPhoneNumber));
        server.route(TENANT_HOST, BASE_PATH + "emailvalidate/", post(this::emailValidate));
        server.route(TENANT_HOST, BASE_PATH + "cloudOtpSession", post(this::cloudOtpSession));
        server.route(TENANT_HOST, QR_FETCH_PATH, post(this::qrFetch));
        server.route(TENANT_HOST, QR_VERIFY_PATH, post(this::qrVerify));
        server.route(AUTH_HOST, EULA_PATH, post(this::eula));
        server.route(ID_SERVICE_HOST, EULA_PATH, post(this::eula));
        server.route(AUTH_HOST, BASE_PATH, post(this::licence));
    }

    // ---- settings and hooks for tests ----

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    /** The carrier delivers an SMS: links fromNumber to the DID the text carries (plain or encrypted for the server). */
    public String smsDelivered(String fromNumber, String text) {
        String did = didCarriedBy(text);
        if (did != null) {
            phones.put(did, fromNumber);
        }
        return did;
    }

    /** The mailbox receives a mail: links fromAddress to the DID the body carries (plain or encrypted for the server). */
    public String mailDelivered(String fromAddress, String body) {
        String did = didCarriedBy(body);
        if (did != null) {
            emails.put(did, fromAddress);
        }
        return did;
    }

    /** A relying party asks did to log in; returns the QR text the app scans. */
    public String newLoginSession(String did, String scopes, String authType) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) {
            sid.append(String.format("%02x", x));
        }
        Session session = new Session(sid.toString(), didKey(did), scopes, authType);
        sessions.put(session.id, session);
        return "https://" + TENANT_HOST + QR_FETCH_PATH + session.id;
    }

    /** The next cloudOtpSession for did answers isLogin true (once). */
    public void pendingCloudOtp(String did) {
        pendingCloudOtp.add(didKey(did));
    }

    /** The opaque record blob last stored for did by registerDidObject, or null. */
    public String record(String did) {
        return records.get(didKey(did));
    }

    /** The JSON deltas (readable by the server) merged for did by registerDidObject; empty when none. */
    public JsonObject profile(String did) {
        JsonObject p = profiles.get(didKey(did));
        return p == null ? new JsonObject() : p.deepCopy();
    }

    public String phoneOf(String did) {
        return phones.get(didKey(did));
    }

    public String emailOf(String did) {
        return emails.get(didKey(did));
    }

    public boolean isRegistered(String did) {
        return registered.contains(didKey(did));
    }

    public boolean phoneInitiated(String did) {
        return phoneInitiated.contains(didKey(did));
    }

    public List<Login> loginsDone() {
        synchronized (logins) {
            return new ArrayList<>(logins);
        }
    }

    /** The app public keys seen in requests so far. */
    public List<String> appPublicKeys() {
        synchronized (appPublicKeys) {
            return new ArrayList<>(appPublicKeys);
        }
    }

    // ---- endpoints ----

    private void publicKey(HttpExchange ex, JsonObject env) throws IOException {
        JsonObject reply = ok();
        reply.addProperty("message", "SUCCESS");
        reply.addProperty("data", crypto.publicKeyB64());
        StandInServer.sendJson(ex, 200, reply);
    }

    private void androidVersion(HttpExchange ex, JsonObject env) throws IOException {
        JsonObject data = new JsonObject();
        data.addProperty("appVersion", appVersion);
        data.addProperty("androidVersion", androidVersion);
        data.addProperty("url", storeUrl);
        JsonObject reply = ok();
        reply.addProperty("message", "SUCCESS");
        reply.add("data", data);
        StandInServer.sendJson(ex, 200, reply);
    }

    private void eula(HttpExchange ex, JsonObject env) throws IOException {
        JsonObject reply = ok();
        reply.addProperty("data", EULA_TEXT);
        StandInServer.sendJson(ex, 200, reply);
    }

    private void licence(HttpExchange ex, JsonObject env) throws IOException {
        String appKey = required(env, "publicKey");
        JsonObject reply = new JsonObject();
        reply.addProperty("data", crypto.encrypt(LICENCE_REFUSAL, appKey));
        StandInServer.sendJson(ex, 200, reply);
    }

    private void registerDid(HttpExchange ex, JsonObject env) throws IOException {
        String did = didIn(decryptData(env), "bid", "did");
        registered.add(did);
        JsonObject answer = new JsonObject();
        answer.addProperty("bid", did);
        answer.addProperty("registered", true);
        StandInServer.sendJson(ex, 200, encryptedReply(answer, env));
    }

    private void registerDidObject(HttpExchange ex, JsonObject env) throws IOException {
        String did = didKey(required(env, "bid"));
        String data = required(env, "data");
        JsonObject delta = readableDelta(data, str(env, "publicKey"));
        if (delta != null) {
            profiles.merge(did, delta, (old, add) -> {
                JsonObject merged = old.deepCopy();
                for (Map.Entry<String, JsonElement> e : add.entrySet()) {
                    merged.add(e.getKey(), e.getValue());
                }
                return merged;
            });
            if (delta.has("userEmail") && delta.get("userEmail").getAsString().isEmpty()) {
                emails.remove(did);
            }
        } else {
            records.put(did, data);
        }
        StandInServer.sendJson(ex, 200, ok());
    }

    private void restoreUser(HttpExchange ex, JsonObject env) throws IOException {
        String did = didIn(decryptData(env), "bid", "did");
        String blob = records.get(did);
        if (blob == null) {
            throw new Refused(404, "No record is stored for this bid");
        }
        JsonObject data = new JsonObject();
        data.addProperty("nameValuePairs", blob);
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        StandInServer.sendJson(ex, 200, reply);
    }

    private void isValidPhoneNumber(HttpExchange ex, JsonObject env) throws IOException {
        String did = didIn(decryptData(env), "did", "bid");
        String phone = phones.get(did);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", phone != null ? "true" : "false");
        answer.addProperty("phoneNumber", phone != null ? phone : "");
        StandInServer.sendJson(ex, 200, encryptedReply(answer, env));
    }

    private void initiatePhoneNumber(HttpExchange ex, JsonObject env) throws IOException {
        phoneInitiated.add(didIn(decryptData(env), "did", "bid"));
        StandInServer.sendJson(ex, 200, ok());
    }

    private void sendPhoneNumber(HttpExchange ex, JsonObject env) throws IOException {
        JsonObject data = parseObject(required(env, "data"));
        String did = didIn(data.toString(), "did", "bid");
        String phone = str(data, "phoneNumber");
        if (phone == null || phone.isEmpty()) {
            throw new Refused(400, "phoneNumber missing");
        }
        phones.put(did, phone);
        StandInServer.sendJson(ex, 200, ok());
    }

    private void emailValidate(HttpExchange ex, JsonObject env) throws IOException {
        String did = didIn(decryptData(env), "bid", "did");
        String email = emails.get(did);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", email != null);
        answer.addProperty("email", email != null ? email : "");
        StandInServer.sendJson(ex, 200, encryptedReply(answer, env));
    }

    private void cloudOtpSession(HttpExchange ex, JsonObject env) throws IOException {
        String did = didIn(decryptData(env), "bid", "did");
        boolean isLogin = pendingCloudOtp.remove(did);
        JsonObject answer = new JsonObject();
        answer.addProperty("isLogin", isLogin ? "true" : "false");
        JsonObject reply = encryptedReply(answer, env);
        reply.addProperty("code", "200");
        reply.addProperty("message", isLogin ? "Cloud OTP session approved" : "No cloud OTP session is waiting");
        StandInServer.sendJson(ex, 200, reply);
    }

    private void qrFetch(HttpExchange ex, JsonObject env) throws IOException {
        Session session = session(ex, QR_FETCH_PATH);
        String appKey = required(env, "publicKey");
        if (!session.did.equals(didKey(required(env, "bid")))) {
            throw new Refused(403, "This login request is for another identity");
        }
        session.fetchedBy = appKey;
        JsonObject reply = ok();
        reply.addProperty("data", crypto.encrypt(qrPayload(session).toString(), appKey));
        StandInServer.sendJson(ex, 200, reply);
    }

    private void qrVerify(HttpExchange ex, JsonObject env) throws IOException {
        Session session = session(ex, QR_VERIFY_PATH);
        if (session.done) {
            throw new Refused(409, "This login request was already answered");
        }
        String appKey = str(env, "publicKey") != null ? str(env, "publicKey") : session.fetchedBy;
        if (appKey == null) {
            throw new Refused(400, "publicKey missing");
        }
        String scopeData;
        try {
            scopeData = session.key.decrypt(required(env, "data"), appKey);
        } catch (IllegalArgumentException e) {
            throw new Refused(400, "The scope data does not decrypt with this session's key");
        }
        session.done = true;
        logins.add(new Login(session.did, session.id, session.scopes, session.authType, scopeData,
                ex.getRequestHeaders().getFirst("X-TenantID")));
        StandInServer.sendJson(ex, 200, ok());
    }

    // ---- helpers ----

    private interface Endpoint {
        void handle(HttpExchange ex, JsonObject envelope) throws IOException;
    }

    /** POST only; parses the JSON envelope, notes its publicKey and turns a Refused into its reply. */
    private HttpHandler post(Endpoint endpoint) {
        return ex -> {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                StandInServer.sendJson(ex, 405, error(405, "Only POST is served here"));
                return;
            }
            try {
                String body = StandInServer.readBody(ex).trim();
                JsonObject env = body.isEmpty() ? new JsonObject() : parseObject(body);
                String appKey = str(env, "publicKey");
                if (appKey != null && !appKey.isEmpty()) {
                    appPublicKeys.add(appKey);
                }
                endpoint.handle(ex, env);
            } catch (Refused r) {
                StandInServer.sendJson(ex, r.status, error(r.status, r.getMessage()));
            } catch (IllegalArgumentException e) {
                // a publicKey that is no P-256 key
                StandInServer.sendJson(ex, 400, error(400, e.getMessage()));
            }
        };
    }

    private JsonObject qrPayload(Session session) {
        JsonObject alert = new JsonObject();
        alert.addProperty("title", "Login request from " + TENANT_HOST);
        alert.addProperty("body", TENANT_HOST + " asks you to log in with your identity. It will receive: "
                + session.scopes + ". Confirm with: " + session.authType + ". Request " + session.id + ".");
        JsonObject aps = new JsonObject();
        aps.add("alert", alert);
        aps.addProperty("sound", "default");
        JsonObject payload = new JsonObject();
        payload.addProperty("ecdsapublickeya", session.key.publicKeyB64());
        payload.addProperty("clientid", TENANT_HOST);
        payload.add("aps", aps);
        payload.addProperty("apnsimageurl", "");
        payload.addProperty("sessionid", "https://" + TENANT_HOST + QR_VERIFY_PATH + session.id);
        payload.addProperty("scopes", session.scopes);
        payload.addProperty("authztype", session.authType);
        return payload;
    }

    private Session session(HttpExchange ex, String prefix) {
        String id = ex.getRequestURI().getPath().substring(prefix.length());
        Session session = sessions.get(id);
        if (session == null) {
            throw new Refused(404, "Unknown login request");
        }
        return session;
    }

    /** The envelope's data, decrypted with the server key and the envelope's publicKey. */
    private String decryptData(JsonObject env) {
        String appKey = required(env, "publicKey");
        try {
            return crypto.decrypt(required(env, "data"), appKey);
        } catch (IllegalArgumentException e) {
            throw new Refused(400, "data does not decrypt with the publicKey sent");
        }
    }

    /** A registerDidObject data the server can read (encrypted for it, JSON object), else null. */
    private JsonObject readableDelta(String data, String appKey) {
        if (appKey == null) {
            return null;
        }
        try {
            JsonElement e = JsonParser.parseString(crypto.decrypt(data, appKey));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JsonObject encryptedReply(JsonObject answer, JsonObject env) {
        JsonObject reply = new JsonObject();
        reply.addProperty("data", crypto.encrypt(answer.toString(), required(env, "publicKey")));
        return reply;
    }

    /** The DID in a decrypted text: a named JSON field, else the first DID-shaped value. */
    private static String didIn(String plain, String... names) {
        try {
            JsonElement e = JsonParser.parseString(plain);
            if (e.isJsonObject()) {
                for (String name : names) {
                    String v = str(e.getAsJsonObject(), name);
                    if (v != null && !v.isEmpty()) {
                        return didKey(v);
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // not JSON: look for the DID in the text itself
        }
        Matcher m = DID.matcher(plain);
        if (m.find()) {
            return didKey(m.group(1));
        }
        throw new Refused(400, "No DID in the request");
    }

    /** The DID a message carries, as a wallet address or inside a token encrypted for the server. */
    private String didCarriedBy(String text) {
        Matcher plain = DID.matcher(text);
        if (plain.find()) {
            return didKey(plain.group(1));
        }
        Matcher token = TOKEN.matcher(text);
        while (token.find()) {
            for (String appKey : appPublicKeys()) {
                try {
                    Matcher inner = DID.matcher(crypto.decrypt(token.group(), appKey));
                    if (inner.find()) {
                        return didKey(inner.group(1));
                    }
                } catch (RuntimeException ignored) {
                    // made for another key
                }
            }
        }
        return null;
    }

    /** DIDs are compared without "0x" and in lower case. */
    static String didKey(String did) {
        String d = did.trim();
        if (d.startsWith("0x") || d.startsWith("0X")) {
            d = d.substring(2);
        }
        return d.toLowerCase(Locale.ROOT);
    }

    private static JsonObject parseObject(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // reported below
        }
        throw new Refused(400, "A JSON object was expected");
    }

    private static String required(JsonObject o, String name) {
        String v = str(o, name);
        if (v == null || v.isEmpty()) {
            throw new Refused(400, name + " missing");
        }
        return v;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("code", "200");
        return o;
    }

    private static JsonObject error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", String.valueOf(status));
        o.addProperty("message", message);
        return o;
    }
}
