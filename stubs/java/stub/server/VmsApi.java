// Stand-in for the VMS server's REST API (/vms-portal/vms-api/v1 and /vms-portal/vms-api/app/v1),
// its images (thumbnails, snapshots, heatmap history), the push-to-talk audio input and the
// people-counter web view. Answers come from VmsData and the request; every API call needs a valid
// bearer token (401 otherwise). 2xx answers are {"status":200,"message":"OK","data":...}.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class VmsApi {

    private static final String V1 = "/vms-portal/vms-api/v1/";
    private static final String APP = "/vms-portal/vms-api/app/v1/";
    private static final String AUDIO_INPUT = "/vms-portal/audio-output/";
    private static final String STREAMS = "/vms-portal/streams/";
    private static final List<String> VIEWER_ROLES = Arrays.asList("viewer", "operator", "global_administrator", "super_operator");
    private static final List<String> OPERATOR_ROLES = Arrays.asList("operator", "global_administrator", "super_operator");

    /** An API call: the exchange, the signed-in user, the path below the prefix and the query. */
    private static class Call {
        HttpExchange exchange;
        JsonObject user;
        String path;
        URI uri;
        Matcher match;

        boolean is(String method, String regex) {
            match = Pattern.compile(regex).matcher(path);
            return method.equals(exchange.getRequestMethod()) && match.matches();
        }

        long id(int group) {
            return Long.parseLong(match.group(group));
        }

        Map<String, String> query() {
            return VmsServerStandIn.parseForm(uri.getRawQuery());
        }

        JsonElement body() throws IOException {
            return JsonParser.parseString(new String(VmsServerStandIn.readBody(exchange), StandardCharsets.UTF_8));
        }
    }

    /** Thrown by a check: the answer is this error. */
    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final VmsServerStandIn server;
    private final VmsData data;
    private final OpenIdEndpoints openId;
    /** Push-to-talk tickets handed out with audio-output URLs: ticket -> camera id. */
    private final Map<String, Long> audioTickets = new ConcurrentHashMap<>();

    VmsApi(VmsServerStandIn server, VmsData data, OpenIdEndpoints openId) {
        this.server = server;
        this.data = data;
        this.openId = openId;
    }

    void handle(HttpExchange exchange, String path) throws IOException {
        if (path.startsWith("/vms-webview/peopleCounterApp/")) {
            VmsServerStandIn.sendText(exchange, 200, "text/html", peopleCounterPage());
            return;
        }
        if (path.startsWith(STREAMS)) {
            // The HTTP stream of a camera: the camera stand-in's clip (H.264), for a plain media player.
            try (InputStream clip = VmsApi.class.getResourceAsStream("/camera/clip.h264")) {
                VmsServerStandIn.send(exchange, 200, "video/h264", clip.readAllBytes());
            }
            return;
        }
        if (path.startsWith(AUDIO_INPUT) && "POST".equals(exchange.getRequestMethod())) {
            Long cameraId = audioTickets.get(path.substring(AUDIO_INPUT.length()));
            if (cameraId == null) {
                VmsServerStandIn.sendError(exchange, 404, "Unknown audio output", path);
                return;
            }
            // Kept as it arrives: the app streams while the button is held.
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                data.addAudio(cameraId, Arrays.copyOf(buffer, n));
            }
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        Call call = new Call();
        call.exchange = exchange;
        call.uri = exchange.getRequestURI();
        String username = openId.userOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (username == null) {
            VmsServerStandIn.sendError(exchange, 401, "Unauthorized", "A valid bearer token is needed");
            return;
        }
        call.user = data.user(username);
        try {
            if (path.startsWith(V1)) {
                call.path = path.substring(V1.length());
                v1(call);
            } else if (path.startsWith(APP)) {
                call.path = path.substring(APP.length());
                app(call);
            } else {
                throw new Refused(404, "Not found");
            }
        } catch (Refused e) {
            VmsServerStandIn.sendError(exchange, e.status, e.getMessage(), exchange.getRequestMethod() + " " + path);
        } catch (RuntimeException e) {
            VmsServerStandIn.sendError(exchange, 400, "Bad request", String.valueOf(e));
        }
    }

    private void v1(Call call) throws IOException {
        if (call.path.startsWith("cameras/")) {
            cameras(call);
        } else if (call.path.startsWith("customers/")) {
            customers(call);
        } else if (call.path.startsWith("records/")) {
            records(call);
        } else if (call.path.startsWith("scenarios/")) {
            scenarios(call);
        } else if (call.path.startsWith("push/")) {
            push(call);
        } else if (call.is("GET", "userprofile/current-user")) {
            JsonObject user = call.user.deepCopy();
            user.remove("password");
            user.remove("customerIds");
            ok(call, user);
        } else if (call.is("GET", "userprofile/(auditlogin|auditlogout)")) {
            data.command(call.match.group(1) + " " + call.user.get("user").getAsString());
            ok(call, JsonNull.INSTANCE);
        } else if (call.is("GET", "snapshots/thumbnail")) {
            JsonObject camera = camera(call, Long.parseLong(call.query().get("cameraId")));
            if (!isConnected(camera)) {
                throw new Refused(404, "No image: camera disconnected");
            }
            image(call, "jpg", camera.get("cameraId").getAsLong(), 0);
        } else if (call.is("GET", "snapshots/recordEvents/(\\d+)\\.jpg")) {
            image(call, "jpg", record(call, call.id(1)).get("cameraId").getAsLong(), 1);
        } else {
            throw new Refused(404, "Not found");
        }
    }

    // ---- cameras

    private void cameras(Call call) throws IOException {
        if (call.is("GET", "cameras/")) {
            ok(call, cameraList(call, null, null));
        } else if (call.is("POST", "cameras/search/")) {
            JsonObject criteria = call.body().getAsJsonObject();
            ok(call, cameraList(call, ids(criteria.get("customerIds")), ids(criteria.get("groupIds"))));
        } else if (call.is("GET", "cameras/(\\d+)")) {
            ok(call, camera(call, call.id(1)));
        } else if (call.is("GET", "cameras/activate-output/(\\d+)")) {
            JsonObject camera = operatedCamera(call, call.id(1));
            if ("NONE".equals(camera.getAsJsonObject("cameraAdvanced").get("outputType").getAsString())) {
                throw new Refused(409, "The camera has no output");
            }
            data.command("activate-output " + call.id(1));
            ok(call, new JsonPrimitive(true));
        } else if (call.is("GET", "cameras/(continuouspantiltmove|center|continuouszoommove)/(\\d+)")) {
            JsonObject camera = operatedCamera(call, call.id(2));
            if (!camera.get("ptzCompatible").getAsBoolean()) {
                throw new Refused(409, "The camera has no PTZ");
            }
            StringBuilder command = new StringBuilder(call.match.group(1) + " " + call.id(2));
            for (Map.Entry<String, String> param : call.query().entrySet()) {
                command.append(' ').append(param.getKey()).append('=').append(Integer.parseInt(param.getValue()));
            }
            data.command(command.toString());
            ok(call, JsonNull.INSTANCE);
        } else if (call.is("GET", "cameras/audio/(\\d+)/output/url")) {
            if (!operatedCamera(call, call.id(1)).get("audioOutputEnabled").getAsBoolean()) {
                throw new Refused(409, "The camera has no audio output");
            }
            String ticket = UUID.randomUUID().toString();
            audioTickets.put(ticket, call.id(1));
            ok(call, new JsonPrimitive(server.getUrl() + AUDIO_INPUT + ticket));
        } else if (call.is("GET", "cameras/live-stream/(\\d+)/(RTSP|HTTP)/[^/]*")) {
            JsonObject camera = camera(call, call.id(1));
            if (!isConnected(camera)) {
                throw new Refused(409, "The camera is disconnected");
            }
            URI stream = URI.create(data.streamBase);
            JsonObject live = new JsonObject();
            live.addProperty("cameraId", call.id(1));
            live.addProperty("urlType", call.match.group(2));
            live.addProperty("url", streamUrl(camera, call.match.group(2), null, null));
            live.addProperty("port", stream.getPort());
            live.addProperty("wan", camera.has("wan") && camera.get("wan").getAsBoolean());
            ok(call, live);
        } else if (call.is("GET", "cameras/overlay/(\\d+)")) {
            ok(call, found(data.find("overlays", "overlayId", call.id(1))));
        } else if (call.is("POST", "cameras/permanent-record")) {
            JsonObject request = call.body().getAsJsonObject();
            replayCamera(call, request.get("cameraId").getAsLong());
            JsonObject chunks = new JsonObject();
            chunks.add("chunks", chunks(request.get("urlTypes"), date(request.get("beginDate")), date(request.get("endDate"))));
            ok(call, chunks);
        } else if (call.is("POST", "cameras/permanent-record/stream")) {
            JsonObject request = call.body().getAsJsonObject();
            JsonObject camera = replayCamera(call, request.get("cameraId").getAsLong());
            ok(call, recordUrl(camera, request));
        } else if (call.is("POST", "cameras/timeline")) {
            JsonObject request = call.body().getAsJsonObject();
            long cameraId = request.getAsJsonArray("cameras").get(0).getAsLong();
            replayCamera(call, cameraId);
            JsonObject timeline = new JsonObject();
            timeline.addProperty("cameraId", cameraId);
            timeline.add("chunks", chunks(request.get("urlTypes"), date(request.get("start")), date(request.get("end"))));
            ok(call, timeline);
        } else if (call.is("GET", "cameras/(start|stop)-recording/(\\d+)")) {
            JsonObject camera = operatedCamera(call, call.id(2));
            if (!isConnected(camera)) {
                throw new Refused(409, "The camera is disconnected");
            }
            data.command(call.match.group(1) + "-recording " + call.id(2));
            JsonObject recording = new JsonObject();
            recording.addProperty("cameraId", call.id(2));
            recording.addProperty("recording", call.match.group(1).equals("start"));
            ok(call, recording);
        } else {
            throw new Refused(404, "Not found");
        }
    }

    /** The user's cameras, kept to the customers or to the groups / sites given (null = no filter). */
    private JsonArray cameraList(Call call, List<Long> customerIds, List<Long> groupIds) {
        JsonArray cameras = new JsonArray();
        List<Long> mine = data.customerIds(call.user);
        for (JsonElement element : data.array("cameras")) {
            long site = element.getAsJsonObject().get("siteId").getAsLong();
            if (data.isWithin(site, mine)
                    && (customerIds == null || customerIds.contains(data.customerOf(site)))
                    && (groupIds == null || data.isWithin(site, groupIds))) {
                cameras.add(element);
            }
        }
        return cameras;
    }

    /** A camera of the user's customers (404 otherwise). */
    private JsonObject camera(Call call, long cameraId) {
        JsonObject camera = found(data.find("cameras", "cameraId", cameraId));
        if (!data.isWithin(camera.get("siteId").getAsLong(), data.customerIds(call.user))) {
            throw new Refused(404, "Not found");
        }
        return camera;
    }

    private JsonObject operatedCamera(Call call, long cameraId) {
        needRole(call, OPERATOR_ROLES);
        return camera(call, cameraId);
    }

    private JsonObject replayCamera(Call call, long cameraId) {
        needRole(call, VIEWER_ROLES);
        return camera(call, cameraId);
    }

    private static boolean isConnected(JsonObject camera) {
        return "CONNECTED".equals(camera.getAsJsonObject("status").get("connectionStatus").getAsString());
    }

    /** Where the camera stream stand-in plays the camera: live, or recorded between two dates. */
    private String streamUrl(JsonObject camera, String urlType, Date begin, Date end) {
        String url = data.streamBase + "/" + camera.get("stream").getAsString();
        if ("HTTP".equals(urlType)) {
            url = server.getUrl() + STREAMS + camera.get("stream").getAsString() + ".h264";
        }
        return begin == null ? url : url + "?begin=" + begin.getTime() + "&end=" + end.getTime();
    }

    private JsonObject recordUrl(JsonObject camera, JsonObject request) {
        JsonObject url = new JsonObject();
        url.addProperty("url", streamUrl(camera, request.get("urlType").getAsString(),
                date(request.get("beginDate")), date(request.get("endDate"))));
        return url;
    }

    /** One recorded span per asked URL type: the cameras record all the time. */
    private static JsonArray chunks(JsonElement urlTypes, Date begin, Date end) {
        // Recordings are not looked up: each asked URL type gets one chunk spanning exactly begin
        // to end, and none at all when begin is not before end, so the gaps a real recording can
        // have never appear. For example, urlTypes ["RTSP","HTTP"] with begin 1000 and end 5000
        // gives two chunks, both 1000 to 5000.
        JsonArray chunks = new JsonArray();
        if (begin.before(end)) {
            for (JsonElement urlType : urlTypes.getAsJsonArray()) {
                JsonObject chunk = new JsonObject();
                chunk.add("urlType", urlType);
                chunk.addProperty("beginDate", begin.getTime());
                chunk.addProperty("endDate", end.getTime());
                chunks.add(chunk);
            }
        }
        return chunks;
    }

    // ---- customers, records, scenarios

    private void customers(Call call) {
        List<Long> mine = data.customerIds(call.user);
        if (call.is("GET", "customers/(customers-with-view-images-access)?")) {
            JsonArray customers = new JsonArray();
            for (long id : mine) {
                JsonObject customer = data.organization(id).deepCopy();
                customer.remove("children");
                customers.add(customer);
            }
            ok(call, customers);
        } else if (call.is("GET", "customers/groupstree")) {
            JsonArray trees = new JsonArray();
            for (long id : mine) {
                trees.add(data.organization(id));
            }
            ok(call, trees);
        } else if (call.is("GET", "customers/(\\d+)/groupstree")) {
            ok(call, customer(call, mine).get("children"));
        } else if (call.is("GET", "customers/(\\d+)/activables-scenarios")) {
            long customerId = customer(call, mine).get("organizationId").getAsLong();
            ok(call, scenarioList(Collections.singletonList(customerId)));
        } else {
            throw new Refused(404, "Not found");
        }
    }

    private JsonObject customer(Call call, List<Long> mine) {
        if (!mine.contains(call.id(1))) {
            throw new Refused(404, "Not found");
        }
        return data.organization(call.id(1));
    }

    private void records(Call call) throws IOException {
        needRole(call, VIEWER_ROLES);
        if (call.is("GET", "records/")) {
            List<Long> organizationIds = new ArrayList<>();
            String query = call.uri.getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("organizationId=")) {
                    organizationIds.add(Long.parseLong(pair.substring("organizationId=".length())));
                }
            }
            JsonArray records = new JsonArray();
            for (JsonElement record : data.array("records")) {
                long site = data.find("cameras", "cameraId", record.getAsJsonObject().get("cameraId").getAsLong()).get("siteId").getAsLong();
                if (data.isWithin(site, data.customerIds(call.user))
                        && (organizationIds.isEmpty() || data.isWithin(site, organizationIds))) {
                    records.add(record);
                }
            }
            ok(call, records);
        } else if (call.is("POST", "records/")) {
            JsonObject request = call.body().getAsJsonObject();
            JsonObject record = record(call, request.get("recordId").getAsLong());
            JsonObject chunks = new JsonObject();
            chunks.add("chunks", chunks(request.get("urlTypes"),
                    new Date(record.get("beginDate").getAsLong()), new Date(record.get("endDate").getAsLong())));
            ok(call, chunks);
        } else if (call.is("POST", "records/stream")) {
            JsonObject request = call.body().getAsJsonObject();
            JsonObject record = record(call, request.get("recordId").getAsLong());
            ok(call, recordUrl(camera(call, record.get("cameraId").getAsLong()), request));
        } else {
            throw new Refused(404, "Not found");
        }
    }

    private JsonObject record(Call call, long recordId) {
        JsonObject record = found(data.find("records", "recordId", recordId));
        camera(call, record.get("cameraId").getAsLong());
        return record;
    }

    private void scenarios(Call call) {
        if (call.is("GET", "scenarios/activables")) {
            ok(call, scenarioList(data.customerIds(call.user)));
        } else if (call.is("GET", "scenarios/(\\d+)/(activate|deactivate)")) {
            needRole(call, OPERATOR_ROLES);
            JsonObject scenario = found(data.find("scenarios", "scenarioId", call.id(1)));
            if (!data.customerIds(call.user).contains(scenario.get("customerId").getAsLong())) {
                throw new Refused(404, "Not found");
            }
            synchronized (data) {
                scenario.addProperty("active", call.match.group(2).equals("activate"));
                ok(call, scenario.deepCopy());
            }
        } else {
            throw new Refused(404, "Not found");
        }
    }

    private JsonArray scenarioList(List<Long> customerIds) {
        JsonArray scenarios = new JsonArray();
        synchronized (data) {
            for (JsonElement scenario : data.array("scenarios")) {
                if (customerIds.contains(scenario.getAsJsonObject().get("customerId").getAsLong())) {
                    scenarios.add(scenario.deepCopy());
                }
            }
        }
        return scenarios;
    }

    // ---- push devices

    private void push(Call call) throws IOException {
        if (call.is("POST", "push/")) {
            JsonObject device = call.body().getAsJsonObject();
            device.addProperty("owner", call.user.get("user").getAsString());
            ok(call, withoutOwner(data.registerDevice(device)));
        } else if (call.is("GET", "push/(\\d+)")) {
            ok(call, withoutOwner(ownDevice(call)));
        } else if (call.is("PUT", "push/(\\d+)/unregister")) {
            ownDevice(call);
            data.removeDevice(call.id(1));
            ok(call, new JsonPrimitive(call.id(1)));
        } else if (call.is("PUT", "push/(\\d+)/notification")) {
            JsonArray types = call.body().getAsJsonArray();
            synchronized (data) {
                ownDevice(call).add("notificationTypes", types);
            }
            ok(call, types);
        } else {
            throw new Refused(404, "Not found");
        }
    }

    private JsonObject ownDevice(Call call) {
        JsonObject device = found(data.pushDevice(call.id(1)));
        if (!device.get("owner").equals(call.user.get("user"))) {
            throw new Refused(404, "Not found");
        }
        return device;
    }

    private static JsonObject withoutOwner(JsonObject device) {
        JsonObject copy = device.deepCopy();
        copy.remove("owner");
        return copy;
    }

    // ---- application API: heatmap, people counter, occupancy

    private void app(Call call) throws IOException {
        if (call.is("GET", "heatmap/intervals/(\\d+)")) {
            JsonObject intervals = new JsonObject();
            intervals.add("intervalsInSeconds", application(call, "HEATMAP", "heatmapIntervals"));
            ok(call, intervals);
        } else if (call.is("GET", "heatmap/history/(\\d+)")) {
            application(call, "HEATMAP", "heatmapIntervals");
            Map<String, String> query = call.query();
            long seconds = (Long.parseLong(query.get("endDate")) - Long.parseLong(query.get("beginDate"))) / 1000;
            image(call, "png", call.id(1), seconds);
        } else if (call.is("GET", "peoplecounter/realtime/(\\d+)")) {
            ok(call, application(call, "PEOPLE_COUNTER", "attendance"));
        } else if (call.is("GET", "occupancy/realtime/(\\d+)")) {
            ok(call, application(call, "OCCUPANCY_ESTIMATOR", "attendance"));
        } else {
            throw new Refused(404, "Not found");
        }
    }

    /** The camera's figures of the data file's table, if the camera runs the application. */
    private JsonElement application(Call call, String application, String table) {
        JsonObject camera = camera(call, call.id(1));
        if (!camera.getAsJsonArray("applications").contains(new JsonPrimitive(application))) {
            throw new Refused(404, "The camera does not run " + application);
        }
        return found(data.perCamera(table, call.id(1)));
    }

    private static String peopleCounterPage() {
        // The app puts the camera, colours, resolution and token in the fragment, which the browser
        // keeps to itself: the page reads it and asks the API for the camera's figures.
        return "<html><head><title>People counter</title></head><body><h1>People counter</h1><p id=\"view\"></p><script>"
                + "var h = location.hash, id = /cameraId\\/(\\d+)/.exec(h)[1], token = /access_token=([^&]*)/.exec(h)[1];"
                + "var api = /occupancyColorHex/.test(h) ? 'occupancy' : 'peoplecounter';"
                + "fetch('" + APP + "' + api + '/realtime/' + id, {headers: {Authorization: 'Bearer ' + token}})"
                + ".then(function (r) { return r.json(); }).then(function (r) {"
                + "document.getElementById('view').textContent = 'In ' + r.data.peopleIn + ', out ' + r.data.peopleOut"
                + " + ', inside ' + r.data.occupancy; });"
                + "</script></body></html>";
    }

    // ---- answers

    private static void ok(Call call, JsonElement payload) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", 200);
        envelope.addProperty("message", "OK");
        envelope.add("data", payload);
        try {
            VmsServerStandIn.sendText(call.exchange, 200, "application/json", envelope.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T found(T element) {
        if (element == null) {
            throw new Refused(404, "Not found");
        }
        return element;
    }

    private static void needRole(Call call, List<String> roles) {
        for (JsonElement role : call.user.getAsJsonArray("roles")) {
            if (roles.contains(role.getAsString())) {
                return;
            }
        }
        throw new Refused(403, "Forbidden");
    }

    private static List<Long> ids(JsonElement array) {
        if (array == null || array.isJsonNull()) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        for (JsonElement id : array.getAsJsonArray()) {
            ids.add(id.getAsLong());
        }
        return ids;
    }

    /** A small image whose colour tells the camera and whose shade tells the variant (snapshot, span...). */
    private static void image(Call call, String format, long cameraId, long variant) throws IOException {
        // Nothing is taken from a camera: every thumbnail, event snapshot and heatmap is this
        // drawn block, hue from the camera id and a red square whose shade is variant modulo 256.
        // For example, camera 3 gets hue 0.51, and a one-hour heatmap span (3600 seconds) gives
        // red 3600 % 256 = 16.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((cameraId * 0.17f) % 1f, 0.8f, 0.9f));
        g.fillRect(0, 0, 64, 48);
        g.setColor(new Color((int) (variant % 256), 0, 0));
        g.fillRect(16, 12, 32, 24);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, format, bytes);
        VmsServerStandIn.send(call.exchange, 200, "image/" + (format.equals("jpg") ? "jpeg" : format), bytes.toByteArray());
    }

    /** Dates are epoch milliseconds. */
    private static Date date(JsonElement element) {
        return new Date(element.getAsLong());
    }
}
