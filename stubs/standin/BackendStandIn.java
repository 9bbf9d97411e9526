// Stand-in for the app's cloud backend (ServerAPI's base URL): an HTTP server on 127.0.0.1, state in memory.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Serves every path ServerAPI calls. The caller is the uid in the Bearer token, the unsigned JWT
 * the Firebase stand-in issues; a missing or unreadable token gets 401. Devices, pairing codes,
 * states and events come from the device (DeviceStandIn) or a test through the public methods.
 */
public class BackendStandIn {

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, JsonObject> profiles = new HashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, Set<String>> caregivers = new HashMap<>();
    private final Map<String, String> pairingCodes = new HashMap<>();
    private final Map<String, JsonObject> states = new HashMap<>();
    private final Map<String, List<JsonElement>> configs = new HashMap<>();
    private final Map<String, List<JsonObject>> events = new HashMap<>();
    private final Map<String, JsonObject> groups = new HashMap<>();
    private final Map<String, List<JsonObject>> contacts = new HashMap<>();
    private final List<String> textMessages = new ArrayList<>();
    private final List<String> tickets = new ArrayList<>();

    private BackendStandIn(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts serving on 127.0.0.1; port 0 takes any free port.
     */
    public static BackendStandIn start(int port) throws IOException {
        BackendStandIn backend = new BackendStandIn(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Arguments: the port, then any of device:ID:NAME:TYPE[:OWNER_UID], pairing:CODE:DEVICE_ID and
     * state:DEVICE_ID:STATUS.
     */
    public static void main(String[] args) throws IOException {
        BackendStandIn backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        for (int i = 1; i < args.length; i++) {
            String[] part = args[i].split(":");
            if (part[0].equals("device")) {
                backend.registerDevice(part[1], part[2], Integer.parseInt(part[3]), part.length > 4 ? part[4] : null);
            } else if (part[0].equals("pairing")) {
                backend.registerPairingCode(part[1], part[2]);
            } else if (part[0].equals("state")) {
                backend.setDeviceState(part[1], part[2], System.currentTimeMillis());
            }
        }
        System.out.println("Backend stand-in at " + backend.getBaseUrl());
    }

    /**
     * A device the backend knows; type 1 is the fall-detection device. An owner, if given, becomes
     * its first caregiver.
     */
    public synchronized void registerDevice(String id, String name, int type, String ownerUid) {
        JsonObject device = new JsonObject();
        device.addProperty("id", id);
        device.addProperty("name", name);
        device.addProperty("roomType", 0);
        device.addProperty("deviceType", type);
        devices.put(id, device);
        caregivers.put(id, new HashSet<>());
        if (ownerUid != null) {
            link(ownerUid, id);
        }
    }

    /**
     * A code the device shows or was given; the first caregiver to send it pairs with the device.
     */
    public synchronized void registerPairingCode(String code, String deviceId) {
        pairingCodes.put(code, deviceId);
    }

    public synchronized void setDeviceState(String deviceId, String status, long timestamp) {
        JsonObject state = new JsonObject();
        state.addProperty("status", status);
        state.addProperty("timestamp", timestamp);
        states.put(deviceId, state);
    }

    /**
     * Adds a history event (a HistoryEvent, or PresenceData with "type":"presence") and returns its
     * eventId.
     */
    public synchronized String addEvent(String deviceId, String json) {
        JsonObject event = JsonParser.parseString(json).getAsJsonObject();
        event.addProperty("deviceId", deviceId);
        if (!event.has("eventId")) {
            event.addProperty("eventId", UUID.randomUUID().toString());
        }
        events.computeIfAbsent(deviceId, k -> new ArrayList<>()).add(event);
        return event.get("eventId").getAsString();
    }

    /**
     * The phone numbers told by text message that they were made emergency contacts.
     */
    public synchronized List<String> getTextMessages() {
        return new ArrayList<>(textMessages);
    }

    /**
     * The support tickets received, each the JSON of the form with the sender's uid.
     */
    public synchronized List<String> getTickets() {
        return new ArrayList<>(tickets);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String uid = caller(exchange.getRequestHeaders().getFirst("Authorization"));
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = uid == null ? new Answer(401, "Unauthorized")
                    : route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(1).split("/"),
                    query(exchange.getRequestURI().getRawQuery()), uid, body);
        } catch (RuntimeException e) {
            answer = new Answer(400, String.valueOf(e));
        }
        respond(exchange, answer.status, answer.body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the status and the body (null: none); the device stand-in answers through it too.
     */
    static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private Answer route(String method, String[] path, Map<String, String> query, String uid, String body) {
        String route = method + " " + path[0] + "/" + (path.length - 1);
        String id = path.length > 1 ? path[1] : null;
        switch (route) {
            case "POST voip/1":
                return text(UnsignedJwt.of("{\"identity\":" + GSON.toJson(json(body).get("clientId").getAsString()) + ",\"grant\":\"voice\"}"));
            case "PUT pairing/1":
                return pair(uid, id);
            case "GET careGiver/1":
                return !uid.equals(id) ? new Answer(403, "Forbidden")
                        : profiles.containsKey(uid) ? ok(account(uid)) : new Answer(404, "No caregiver " + uid);
            case "PUT careGiver/1":
                return !uid.equals(id) ? new Answer(403, "Forbidden") : updateProfile(uid, json(body));
            case "PUT careGiver/2":
                return updateDevice(uid, path[2], json(body));
            case "DELETE careGiver/2":
                return unlink(uid, path[2]);
            case "GET device/0":
                return ok(devicesOf(uid));
            case "GET device/1":
                return device(uid, id) == null ? notFound(id) : ok(device(uid, id));
            case "GET device/2":
                return device(uid, id) == null || !states.containsKey(id) ? notFound(id) : ok(states.get(id));
            case "GET deviceGroups/0":
                return ok(groups.containsKey(uid) ? List.of(groups.get(uid)) : List.of());
            case "GET deviceGroups/1":
            case "PUT deviceGroups/1":
                return group(uid, id, method.equals("PUT") ? json(body) : null);
            case "GET deviceAdmin/2":
            case "POST deviceAdmin/2":
                return config(uid, id, query.get("limit"), method.equals("POST") ? JsonParser.parseString(body) : null);
            case "GET history/1":
                return history(uid, id, query);
            case "PUT history/2":
                return updateEvent(uid, id, path[2], json(body));
            case "GET emergencyContacts/1":
                return ok(contactsOf(uid));
            case "POST emergencyContacts/1":
                return addContact(uid, json(body), "true".equals(query.get("notify")));
            case "PUT emergencyContacts/2":
                return updateContact(uid, path[2], json(body));
            case "PUT emergencyContacts/1":
                return replaceContacts(uid, JsonParser.parseString(body).getAsJsonArray());
            case "POST support/2": {
                JsonObject ticket = json(body);
                ticket.addProperty("uid", uid);
                tickets.add(ticket.toString());
                return text("ticket-" + tickets.size());
            }
            default:
                return new Answer(404, "No route " + method + " " + String.join("/", path));
        }
    }

    private Answer pair(String uid, String code) {
        String deviceId = pairingCodes.remove(code);
        if (deviceId == null || !devices.containsKey(deviceId)) {
            return new Answer(404, "Unknown pairing code " + code);
        }
        link(uid, deviceId);
        JsonObject answer = new JsonObject();
        answer.addProperty("deviceId", deviceId);
        return ok(answer);
    }

    private void link(String uid, String deviceId) {
        caregivers.get(deviceId).add(uid);
        if (!groups.containsKey(uid)) {
            JsonObject group = new JsonObject();
            group.addProperty("groupId", "home-" + uid);
            groups.put(uid, group);
        }
    }

    private Answer unlink(String uid, String deviceId) {
        if (device(uid, deviceId) == null) {
            return notFound(deviceId);
        }
        caregivers.get(deviceId).remove(uid);
        return text(deviceId);
    }

    /**
     * Fields the body leaves out keep their stored values, so a token-only update keeps the name.
     */
    private Answer updateProfile(String uid, JsonObject update) {
        JsonObject profile = profiles.computeIfAbsent(uid, k -> new JsonObject());
        update.entrySet().forEach(field -> profile.add(field.getKey(), field.getValue()));
        profile.addProperty("uid", uid);
        return ok(account(uid));
    }

    private JsonObject account(String uid) {
        JsonObject account = new JsonObject();
        account.add("pairedDevices", GSON.toJsonTree(devicesOf(uid)));
        account.add("details", profiles.get(uid));
        return account;
    }

    private List<JsonObject> devicesOf(String uid) {
        List<JsonObject> list = new ArrayList<>();
        devices.forEach((id, device) -> {
            if (caregivers.get(id).contains(uid)) {
                list.add(device);
            }
        });
        return list;
    }

    /**
     * The device, if this caregiver is linked to it.
     */
    private JsonObject device(String uid, String deviceId) {
        return caregivers.getOrDefault(deviceId, Set.of()).contains(uid) ? devices.get(deviceId) : null;
    }

    private Answer updateDevice(String uid, String deviceId, JsonObject update) {
        JsonObject device = device(uid, deviceId);
        if (device == null) {
            return notFound(deviceId);
        }
        for (String field : new String[]{"name", "roomType"}) {
            if (update.has(field)) {
                device.add(field, update.get(field));
            }
        }
        return ok(device);
    }

    private Answer group(String uid, String groupId, JsonObject update) {
        JsonObject group = groups.get(uid);
        if (group == null || !group.get("groupId").getAsString().equals(groupId)) {
            return notFound(groupId);
        }
        if (update != null) {
            for (String field : new String[]{"name", "address", "comments"}) {
                group.add(field, update.get(field));
            }
        }
        return ok(group);
    }

    /**
     * Configurations newest first; a POST adds one.
     */
    private Answer config(String uid, String deviceId, String limit, JsonElement update) {
        if (device(uid, deviceId) == null) {
            return notFound(deviceId);
        }
        List<JsonElement> list = configs.computeIfAbsent(deviceId, k -> new ArrayList<>());
        if (update != null) {
            list.add(0, update);
            JsonObject answer = new JsonObject();
            answer.add("config", update);
            return ok(answer);
        }
        return ok(list.subList(0, limit == null ? list.size() : Math.min(list.size(), Integer.parseInt(limit))));
    }

    /**
     * Newest first, within startTimestamp and endTimestamp (both included), of one type if asked,
     * at most limit. Presence events answer as presenceEvents, the others as events.
     */
    private Answer history(String uid, String deviceId, Map<String, String> query) {
        if (device(uid, deviceId) == null) {
            return notFound(deviceId);
        }
        long start = Long.parseLong(query.getOrDefault("startTimestamp", "0"));
        long end = Long.parseLong(query.getOrDefault("endTimestamp", String.valueOf(Long.MAX_VALUE)));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        String type = query.get("type");
        JsonArray found = new JsonArray();
        events.getOrDefault(deviceId, List.of()).stream()
                .filter(e -> type == null || type.equals(e.has("type") ? e.get("type").getAsString() : null))
                .filter(e -> e.get("timestamp").getAsLong() >= start && e.get("timestamp").getAsLong() <= end)
                .sorted((a, b) -> Long.compare(b.get("timestamp").getAsLong(), a.get("timestamp").getAsLong()))
                .limit(limit).forEach(found::add);
        JsonObject answer = new JsonObject();
        answer.add("presence".equals(type) ? "presenceEvents" : "events", found);
        return ok(answer);
    }

    /**
     * Stores the fields sent (the whole event, or a call's deviceId and resolution) over the event's.
     */
    private Answer updateEvent(String uid, String deviceId, String eventId, JsonObject update) {
        for (JsonObject event : device(uid, deviceId) == null ? List.<JsonObject>of() : events.getOrDefault(deviceId, List.of())) {
            if (event.get("eventId").getAsString().equals(eventId)) {
                update.entrySet().forEach(field -> event.add(field.getKey(), field.getValue()));
                event.addProperty("eventId", eventId);
                event.addProperty("deviceId", deviceId);
                return ok(event);
            }
        }
        return notFound(eventId);
    }

    private List<JsonObject> contactsOf(String uid) {
        return contacts.computeIfAbsent(uid, k -> new ArrayList<>());
    }

    private Answer addContact(String uid, JsonObject contact, boolean notify) {
        contact.addProperty("uid", UUID.randomUUID().toString());
        contactsOf(uid).add(contact);
        if (notify) {
            textMessages.add(contact.get("phoneNumber").getAsString());
        }
        return ok(contact);
    }

    private Answer updateContact(String uid, String contactUid, JsonObject update) {
        for (JsonObject contact : contactsOf(uid)) {
            if (contact.get("uid").getAsString().equals(contactUid)) {
                update.entrySet().forEach(field -> contact.add(field.getKey(), field.getValue()));
                contact.addProperty("uid", contactUid);
                return ok(contact);
            }
        }
        return notFound(contactUid);
    }

    /**
     * The list sent becomes the list, in its order; a contact sent without a uid gets one.
     */
    private Answer replaceContacts(String uid, JsonArray list) {
        List<JsonObject> replaced = new ArrayList<>();
        for (JsonElement element : list) {
            JsonObject contact = element.getAsJsonObject();
            if (!contact.has("uid")) {
                contact.addProperty("uid", UUID.randomUUID().toString());
            }
            replaced.add(contact);
        }
        contacts.put(uid, replaced);
        return ok(replaced);
    }

    /**
     * The uid in "Bearer <unsigned JWT>", or null when the header is missing or unreadable.
     */
    private static String caller(String authorization) {
        try {
            return json(UnsignedJwt.claims(authorization.substring("Bearer ".length()))).get("uid").getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static Answer ok(Object value) {
        return new Answer(200, GSON.toJson(value));
    }

    private static Answer text(String value) {
        return new Answer(200, value);
    }

    private static Answer notFound(String what) {
        return new Answer(404, "Not found: " + what);
    }

    private static class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
