// Stand-in for the Face REST service (westus.api.cognitive.microsoft.com/face/v1.0/), which can't be
// had here. detect keeps each posted image that decodes and gives it a new faceId; verify compares
// the two kept images on a small grey grid and answers from that comparison.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class FaceApi {
    static final String HOST = "westus.api.cognitive.microsoft.com";
    static final String PREFIX = "/face/v1.0/";
    /** Side of the grey grid both images are reduced to. */
    private static final int GRID = 16;
    /** Correlation at or above which two images count as the same face. */
    private static final double IDENTICAL = 0.5;

    /** faceId -> grey grid of the image it was detected in. */
    private final Map<UUID, double[]> faces = new ConcurrentHashMap<>();

    public FaceApi(StandInServer server) {
        server.route(HOST, PREFIX, this::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = StandInServer.readBytes(ex);
        String path = ex.getRequestURI().getPath();
        // No subscription key is checked here, unlike the real Face service, which refuses a
        // request without one.
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, error("BadArgument", "Only POST is served."));
        } else if (path.endsWith("/detect")) {
            detect(ex, body);
        } else if (path.endsWith("/verify")) {
            verify(ex, body);
        } else {
            reply(ex, 404, error("NotFound", "Unknown operation " + path));
        }
    }

    private void detect(HttpExchange ex, byte[] body) throws IOException {
        // Only a raw image body is read; the real detect also takes JSON with an image url, which
        // this stub rejects as InvalidImage.
        BufferedImage image = body.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(body));
        if (image == null) {
            reply(ex, 400, error("InvalidImage", "Decoding error, image format unsupported."));
            return;
        }
        // Any image that decodes yields exactly one face holding only faceId; the real detect
        // returns one entry per face found, each with a faceRectangle, and an empty array when
        // there is none.
        UUID faceId = UUID.randomUUID();
        faces.put(faceId, greyGrid(image));
        JsonObject face = new JsonObject();
        face.addProperty("faceId", faceId.toString());
        JsonArray result = new JsonArray();
        result.add(face);
        reply(ex, 200, result.toString());
    }

    private void verify(HttpExchange ex, byte[] body) throws IOException {
        double[] one;
        double[] two;
        try {
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            one = faces.get(UUID.fromString(request.get("faceId1").getAsString()));
            two = faces.get(UUID.fromString(request.get("faceId2").getAsString()));
        } catch (RuntimeException e) {
            reply(ex, 400, error("BadArgument", "faceId1 and faceId2 are required."));
            return;
        }
        if (one == null || two == null) {
            reply(ex, 404, error("FaceNotFound", "Face is not found."));
            return;
        }
        double confidence = Math.max(0, correlation(one, two));
        JsonObject result = new JsonObject();
        result.addProperty("isIdentical", confidence >= IDENTICAL);
        result.addProperty("confidence", Math.round(confidence * 100000) / 100000.0);
        reply(ex, 200, result.toString());
    }

    /** Mean grey value of each cell of a GRID x GRID split of the image. */
    static double[] greyGrid(BufferedImage image) {
        double[] sum = new double[GRID * GRID];
        int[] count = new int[GRID * GRID];
        int w = image.getWidth();
        int h = image.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                double grey = 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
                int cell = (y * GRID / h) * GRID + (x * GRID / w);
                sum[cell] += grey;
                count[cell]++;
            }
        }
        for (int i = 0; i < sum.length; i++) {
            sum[i] = count[i] == 0 ? 0 : sum[i] / count[i];
        }
        return sum;
    }

    /** Pearson correlation of two grids; two flat grids count as alike when their grey levels are. */
    static double correlation(double[] a, double[] b) {
        double ma = 0, mb = 0;
        for (int i = 0; i < a.length; i++) {
            ma += a[i];
            mb += b[i];
        }
        ma /= a.length;
        mb /= b.length;
        double cov = 0, va = 0, vb = 0;
        for (int i = 0; i < a.length; i++) {
            cov += (a[i] - ma) * (b[i] - mb);
            va += (a[i] - ma) * (a[i] - ma);
            vb += (b[i] - mb) * (b[i] - mb);
        }
        if (va == 0 || vb == 0) {
            return va == vb ? 1 - Math.abs(ma - mb) / 255.0 : 0;
        }
        return cov / Math.sqrt(va * vb);
    }

    private static String error(String code, String message) {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        JsonObject outer = new JsonObject();
        outer.add("error", inner);
        return outer.toString();
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        StandInServer.sendJson(ex, status, json);
    }
}
