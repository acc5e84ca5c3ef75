/*
 * Stand-in for the speaker-verification API (https://westus.api.cognitive.microsoft.com/spid/v1.0/) on the local stand-in server.
 * It serves a few verification phrases, keeps verification profiles in memory (create, get, list, delete),
 * counts enrolment recordings down to zero remaining (3 needed) and verifies a recording against the
 * enrolled ones by comparing their average spectra (log band energies of the 16-bit PCM WAV data).
 * It has no speech recogniser: the phrase a recording says is the one set with setSpokenPhrase
 * (the test, playing the speaker, says which phrase it speaks), the first listed phrase by default.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Routes of the Speaker service stand-in. */
public final class SpeakerApi {

    public static final String HOST = "westus.api.cognitive.microsoft.com";
    public static final String BASE_PATH = "/spid/v1.0/";
    static final int ENROLLMENTS_NEEDED = 3;
    /** Average similarity to the enrolled recordings from which a recording is accepted. */
    static final double ACCEPT_FROM = 0.9;

    static final String[] PHRASES = {
            "i am going to make him an offer he cannot refuse",
            "houston we have had a problem",
            "my voice is my passport verify me",
            "apple juice tastes funny after toothpaste",
            "you can get in without your password",
    };

    private static final int FRAME = 512;
    private static final int BANDS = 32;

    /** One verification profile. */
    static final class Profile {
        final String id = UUID.randomUUID().toString();
        final String locale;
        final String created = Instant.now().toString();
        String lastAction = created;
        String phrase;
        final List<double[]> enrolled = new ArrayList<>();

        Profile(String locale) {
            this.locale = locale;
        }

        int remaining() {
            return Math.max(0, ENROLLMENTS_NEEDED - enrolled.size());
        }

        String status() {
            return remaining() > 0 ? "Enrolling" : "Enrolled";
        }
    }

    private final Map<String, Profile> profiles = new ConcurrentHashMap<>();
    private volatile String spokenPhrase = PHRASES[0];

    public SpeakerApi(StandInServer server) {
        server.route(HOST, BASE_PATH, this::handle);
    }

    /** The phrase the next recordings say (the stand-in cannot recognise speech). */
    public void setSpokenPhrase(String phrase) {
        spokenPhrase = phrase;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] parts = exchange.getRequestURI().getPath().substring(BASE_PATH.length()).split("/");
        String key = exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
        if (key == null || key.isEmpty()) {
            error(exchange, 401, "Unauthorized", "Access denied due to missing subscription key.");
            return;
        }
        if (parts[0].equals("verificationPhrases") && method.equals("GET")) {
            phrases(exchange);
        } else if (parts[0].equals("verificationProfiles") && parts.length == 1 && method.equals("POST")) {
            create(exchange);
        } else if (parts[0].equals("verificationProfiles") && parts.length == 1 && method.equals("GET")) {
            JsonArray all = new JsonArray();
            for (Profile p : profiles.values()) {
                all.add(json(p));
            }
            StandInServer.sendJson(exchange, 200, all);
        } else if (parts[0].equals("verificationProfiles") && parts.length == 2 && method.equals("GET")) {
            Profile p = profiles.get(parts[1]);
            if (p == null) {
                error(exchange, 404, "NotFound", "Profile not found.");
            } else {
                StandInServer.sendJson(exchange, 200, json(p));
            }
        } else if (parts[0].equals("verificationProfiles") && parts.length == 2 && method.equals("DELETE")) {
            if (profiles.remove(parts[1]) == null) {
                error(exchange, 404, "NotFound", "Profile not found.");
            } else {
                StandInServer.sendJson(exchange, 200, new JsonObject());
            }
        } else if (parts[0].equals("verificationProfiles") && parts.length == 3 && parts[2].equals("enroll")
                && method.equals("POST")) {
            enroll(exchange, profiles.get(parts[1]));
        } else if (parts[0].equals("verify") && method.equals("POST")) {
            verify(exchange, profiles.get(queryValue(exchange, "verificationProfileId")));
        } else {
            error(exchange, 404, "NotFound", "No such operation.");
        }
    }

    private void phrases(HttpExchange exchange) throws IOException {
        if (!"en-us".equalsIgnoreCase(queryValue(exchange, "locale"))) {
            error(exchange, 400, "BadRequest", "Unsupported locale.");
            return;
        }
        JsonArray list = new JsonArray();
        for (String phrase : PHRASES) {
            JsonObject o = new JsonObject();
            o.addProperty("phrase", phrase);
            list.add(o);
        }
        StandInServer.sendJson(exchange, 200, list);
    }

    private void create(HttpExchange exchange) throws IOException {
        JsonObject body;
        try {
            body = com.google.gson.JsonParser.parseString(StandInServer.readBody(exchange)).getAsJsonObject();
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null || !body.has("locale") || !"en-us".equalsIgnoreCase(body.get("locale").getAsString())) {
            error(exchange, 400, "BadRequest", "Invalid locale.");
            return;
        }
        Profile p = new Profile(body.get("locale").getAsString());
        profiles.put(p.id, p);
        JsonObject reply = new JsonObject();
        reply.addProperty("verificationProfileId", p.id);
        StandInServer.sendJson(exchange, 200, reply);
    }

    private void enroll(HttpExchange exchange, Profile p) throws IOException {
        if (p == null) {
            error(exchange, 404, "NotFound", "Profile not found.");
            return;
        }
        double[] spectrum = spectrum(StandInServer.readBytes(exchange));
        if (spectrum == null) {
            error(exchange, 400, "InvalidAudio", "Audio is not 16-bit PCM WAV, too short or silent.");
            return;
        }
        String phrase = spokenPhrase;
        synchronized (p) {
            if (p.phrase != null && !p.phrase.equals(phrase)) {
                error(exchange, 400, "InvalidPhrase", "Phrase differs from the enrolled phrase.");
                return;
            }
            p.phrase = phrase;
            p.enrolled.add(spectrum);
            p.lastAction = Instant.now().toString();
            JsonObject reply = new JsonObject();
            reply.addProperty("enrollmentStatus", p.status());
            reply.addProperty("enrollmentsCount", p.enrolled.size());
            reply.addProperty("remainingEnrollments", p.remaining());
            reply.addProperty("phrase", p.phrase);
            StandInServer.sendJson(exchange, 200, reply);
        }
    }

    private void verify(HttpExchange exchange, Profile p) throws IOException {
        if (p == null) {
            error(exchange, 404, "NotFound", "Profile not found.");
            return;
        }
        double[] spectrum = spectrum(StandInServer.readBytes(exchange));
        if (spectrum == null) {
            error(exchange, 400, "InvalidAudio", "Audio is not 16-bit PCM WAV, too short or silent.");
            return;
        }
        synchronized (p) {
            if (p.remaining() > 0) {
                error(exchange, 400, "InvalidRequest", "Profile is not enrolled.");
                return;
            }
            double sum = 0;
            for (double[] e : p.enrolled) {
                sum += similarity(spectrum, e);
            }
            double confidence = Math.round(Math.max(0, sum / p.enrolled.size()) * 1000) / 1000.0;
            boolean accept = confidence >= ACCEPT_FROM && p.phrase.equals(spokenPhrase);
            p.lastAction = Instant.now().toString();
            JsonObject reply = new JsonObject();
            reply.addProperty("result", accept ? "ACCEPT" : "REJECT");
            // Confidence here is a number rounded to three decimals, while the real verification
            // reply gives confidence as a level word such as Low, Normal or High.
            reply.addProperty("confidence", confidence);
            reply.addProperty("phrase", spokenPhrase);
            StandInServer.sendJson(exchange, 200, reply);
        }
    }

    private static JsonObject json(Profile p) {
        JsonObject o = new JsonObject();
        o.addProperty("verificationProfileId", p.id);
        o.addProperty("locale", p.locale);
        o.addProperty("enrollmentsCount", p.enrolled.size());
        o.addProperty("remainingEnrollmentsCount", p.remaining());
        o.addProperty("enrollmentStatus", p.status());
        o.addProperty("createdDateTime", p.created);
        o.addProperty("lastActionDateTime", p.lastAction);
        return o;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        JsonObject reply = new JsonObject();
        // The error is sent as one "code: message" string under "error", while Cognitive Services
        // replies carry an error object with separate code and message fields.
        reply.addProperty("error", code + ": " + message);
        StandInServer.sendJson(exchange, status, reply);
    }

    private static String queryValue(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }

    /**
     * Average spectrum of the voiced frames of a 16-bit PCM mono WAV as BANDS log band energies
     * (relative to the loudest band); null when the data is not such a WAV, under half a second
     * at its rate, or silent.
     */
    static double[] spectrum(byte[] wav) {
        short[] samples = pcm(wav);
        if (samples == null || samples.length < Math.max(FRAME, sampleRate(wav) / 2)) {
            return null;
        }
        int frames = (samples.length - FRAME) / (FRAME / 2) + 1;
        double[] energy = new double[frames];
        double total = 0;
        for (int f = 0; f < frames; f++) {
            for (int i = 0; i < FRAME; i++) {
                double s = samples[f * FRAME / 2 + i];
                energy[f] += s * s;
            }
            total += energy[f];
        }
        if (total / frames / FRAME < 100) {
            return null;
        }
        double[] bands = new double[BANDS];
        double[] re = new double[FRAME];
        double[] im = new double[FRAME];
        for (int f = 0; f < frames; f++) {
            if (energy[f] < 0.1 * total / frames) {
                continue;
            }
            for (int i = 0; i < FRAME; i++) {
                double hann = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FRAME - 1));
                re[i] = samples[f * FRAME / 2 + i] * hann;
                im[i] = 0;
            }
            fft(re, im);
            int perBand = FRAME / 2 / BANDS;
            for (int k = 0; k < FRAME / 2; k++) {
                bands[k / perBand] += re[k] * re[k] + im[k] * im[k];
            }
        }
        double max = 0;
        for (double b : bands) {
            max = Math.max(max, b);
        }
        for (int b = 0; b < BANDS; b++) {
            bands[b] = Math.log10(bands[b] + max * 1e-6);
        }
        return bands;
    }

    /** Correlation of two log spectra, -1..1. */
    static double similarity(double[] a, double[] b) {
        double ma = 0, mb = 0;
        for (int i = 0; i < a.length; i++) {
            ma += a[i] / a.length;
            mb += b[i] / b.length;
        }
        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += (a[i] - ma) * (b[i] - mb);
            aa += (a[i] - ma) * (a[i] - ma);
            bb += (b[i] - mb) * (b[i] - mb);
        }
        return aa == 0 || bb == 0 ? 0 : ab / Math.sqrt(aa * bb);
    }

    /** The samples of the "data" chunk of a RIFF/WAVE PCM 16-bit mono file, or null. */
    private static short[] pcm(byte[] wav) {
        if (wav == null || wav.length < 44 || !new String(wav, 0, 4).equals("RIFF") || !new String(wav, 8, 4).equals("WAVE")) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        boolean pcm16Mono = false;
        int at = 12;
        while (at + 8 <= wav.length) {
            String id = new String(wav, at, 4);
            int size = in.getInt(at + 4);
            if (size < 0) {
                return null;
            }
            if (id.equals("fmt ") && size >= 16) {
                // Only the format code, channel count and bit depth are checked here, so WAV data
                // at any sample rate is accepted, while the real service documents 16 kHz, 16-bit,
                // mono PCM WAV as its required input.
                pcm16Mono = in.getShort(at + 8) == 1 && in.getShort(at + 10) == 1 && in.getShort(at + 22) == 16;
            } else if (id.equals("data")) {
                if (!pcm16Mono) {
                    return null;
                }
                int n = Math.min(size, wav.length - at - 8) / 2;
                short[] out = new short[n];
                for (int i = 0; i < n; i++) {
                    out[i] = in.getShort(at + 8 + 2 * i);
                }
                return out;
            }
            at += 8 + size + (size & 1);
        }
        return null;
    }

    private static int sampleRate(byte[] wav) {
        return ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(24);
    }

    /** In-place radix-2 FFT. */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
                    double xr = re[i + k + len / 2] * wr - im[i + k + len / 2] * wi;
                    double xi = re[i + k + len / 2] * wi + im[i + k + len / 2] * wr;
                    re[i + k + len / 2] = re[i + k] - xr;
                    im[i + k + len / 2] = im[i + k] - xi;
                    re[i + k] += xr;
                    im[i + k] += xi;
                }
            }
        }
    }
}
