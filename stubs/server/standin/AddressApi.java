// Stand-in for the address-verification web service (Contact Verify), which can't be had here.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the address-verification web service (Contact Verify, host address.melissadata.net)
 * called by com.ixdevik.blockid.mellisa.VerifyWithMelissa. It checks the fields it is sent and
 * answers {"TransmissionResults", "TotalRecords", "Records":[{"RecordID","Results"}]}, Results being
 * comma-separated codes computed from them: AS01 address verified, VR01 name and address verified,
 * AE01 ZIP code missing or not 5 (or 5+4) digits, AE02 address line without house number and
 * street, AE03 state not 2 letters or city not a place name; GE05 (transmission) without a key.
 */
public final class AddressApi {

    public static final String HOST = "address.melissadata.net";
    public static final String PATH = "/v3/WEB/ContactVerify/doContactVerify";

    public AddressApi(StandInServer server) {
        server.route(HOST, PATH, this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = query(exchange.getRequestURI().getRawQuery());
        JsonObject reply = new JsonObject();
        JsonArray records = new JsonArray();
        String id = fields.get("id");
        // Any non-empty id passes here; the real service refuses an unknown key.
        if (id == null || id.isEmpty()) {
            reply.addProperty("TransmissionResults", "GE05");
        } else {
            reply.addProperty("TransmissionResults", "");
            JsonObject record = new JsonObject();
            record.addProperty("RecordID", "1");
            record.addProperty("Results", String.join(",", results(fields)));
            records.add(record);
        }
        reply.addProperty("TotalRecords", String.valueOf(records.size()));
        reply.add("Records", records);
        StandInServer.sendJson(exchange, 200, reply);
    }

    /**
     * Format checks only: any well-formed address is verified, where the real service looks it up.
     */
    static List<String> results(Map<String, String> fields) {
        List<String> codes = new ArrayList<>();
        String postal = fields.getOrDefault("postal", "").trim();
        if (!postal.matches("\\d{5}(-?\\d{4})?")) {
            codes.add("AE01");
        }
        String address = fields.getOrDefault("a1", "").trim();
        if (!address.matches("\\d+[A-Za-z]?\\s+[A-Za-z0-9].*[A-Za-z].*")) {
            codes.add("AE02");
        }
        String state = fields.get("state");
        String city = fields.get("city");
        if ((state != null && !state.trim().matches("[A-Za-z]{2}"))
                || (city != null && !city.trim().matches("[A-Za-z][A-Za-z .'-]*"))) {
            codes.add("AE03");
        }
        if (codes.isEmpty()) {
            codes.add("AS01");
            String name = fields.getOrDefault("full", "").trim();
            if (name.matches("[A-Za-z'-]+(\\s+[A-Za-z'-]+)+")) {
                codes.add("VR01");
            }
        }
        return codes;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> fields = new HashMap<>();
        if (rawQuery == null) {
            return fields;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            fields.put(name, value);
        }
        return fields;
    }
}
