// Stand-in for the VMS server's database: the data file server/vms-data.json (users, the
// customer / group / site tree, cameras, records, scenarios, heatmap intervals, attendance figures)
// and what requests change or leave behind (scenario states, push devices, camera commands, audio).
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VmsData {

    public static final String DATA_FILE = "/server/vms-data.json";

    private final JsonObject root;
    /** Organization id -> id of its parent (absent for a customer). */
    private final Map<Long, Long> parents = new HashMap<>();
    private final Map<Long, JsonObject> organizations = new HashMap<>();
    private final Map<Long, JsonObject> pushDevices = new LinkedHashMap<>();
    private final List<String> commands = new ArrayList<>();
    private final Map<Long, ByteArrayOutputStream> audio = new HashMap<>();
    private long nextDeviceId = 1;
    /** Base of the camera stream stand-in's URLs, e.g. "rtsp://localhost:8554". */
    volatile String streamBase;

    private VmsData(JsonObject root) {
        this.root = root;
        streamBase = root.get("streamBase").getAsString();
        for (JsonElement customer : root.getAsJsonArray("organizations")) {
            index(customer.getAsJsonObject(), null);
        }
    }

    static VmsData load() {
        try (Reader in = new InputStreamReader(VmsData.class.getResourceAsStream(DATA_FILE), StandardCharsets.UTF_8)) {
            return new VmsData(JsonParser.parseReader(in).getAsJsonObject());
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
    }

    private void index(JsonObject organization, Long parent) {
        long id = organization.get("organizationId").getAsLong();
        organizations.put(id, organization);
        if (parent != null) {
            parents.put(id, parent);
        }
        for (JsonElement child : organization.getAsJsonArray("children")) {
            index(child.getAsJsonObject(), id);
        }
    }

    boolean isClient(String clientId, String redirectUri) {
        JsonObject client = root.getAsJsonObject("client");
        return client.get("clientId").getAsString().equals(clientId) && redirectUri != null
                && client.getAsJsonArray("redirectUris").contains(new JsonPrimitive(redirectUri));
    }

    /** The account of the data file ("user", "password", "roles", "customerIds", ...), or null. */
    JsonObject user(String name) {
        for (JsonElement user : root.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("user").getAsString().equals(name)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject organization(long id) {
        return organizations.get(id);
    }

    /** The customer (root organization) an organization belongs to. */
    long customerOf(long organizationId) {
        Long id = organizationId;
        while (parents.containsKey(id)) {
            id = parents.get(id);
        }
        return id;
    }

    /** True when the organization is one of ids or lies below one of them. */
    boolean isWithin(long organizationId, Collection<Long> ids) {
        for (Long id = organizationId; id != null; id = parents.get(id)) {
            if (ids.contains(id)) {
                return true;
            }
        }
        return false;
    }

    List<Long> customerIds(JsonObject user) {
        List<Long> ids = new ArrayList<>();
        for (JsonElement id : user.getAsJsonArray("customerIds")) {
            ids.add(id.getAsLong());
        }
        return ids;
    }

    JsonArray array(String name) {
        return root.getAsJsonArray(name);
    }

    /** The element of the named array whose idField equals id, or null. */
    JsonObject find(String name, String idField, long id) {
        for (JsonElement element : array(name)) {
            if (element.getAsJsonObject().get(idField).getAsLong() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    JsonElement perCamera(String name, long cameraId) {
        return root.getAsJsonObject(name).get(String.valueOf(cameraId));
    }

    // ---- state left by requests

    /** Stores a registered device (a new id when it has none yet) and returns it. */
    synchronized JsonObject registerDevice(JsonObject device) {
        long id = device.has("deviceId") ? device.get("deviceId").getAsLong() : 0;
        if (id <= 0 || !pushDevices.containsKey(id)) {
            id = nextDeviceId++;
        }
        device.addProperty("deviceId", id);
        pushDevices.put(id, device);
        return device;
    }

    public synchronized JsonObject pushDevice(long deviceId) {
        return pushDevices.get(deviceId);
    }

    synchronized JsonObject removeDevice(long deviceId) {
        return pushDevices.remove(deviceId);
    }

    /** The devices registered for push, by id (each as its JSON: registrationId, notificationTypes, ...). */
    public synchronized Map<Long, JsonObject> getPushDevices() {
        return new LinkedHashMap<>(pushDevices);
    }

    synchronized void command(String command) {
        commands.add(command);
    }

    /**
     * Commands received, in order: camera commands ("continuouspantiltmove 1 panspeed=10 tiltspeed=0",
     * "activate-output 1", "start-recording 1"...), audits ("auditlogin operator") and ends of session ("logout operator").
     */
    public synchronized List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    public synchronized boolean isScenarioActive(long scenarioId) {
        return find("scenarios", "scenarioId", scenarioId).get("active").getAsBoolean();
    }

    synchronized void addAudio(long cameraId, byte[] bytes) {
        audio.computeIfAbsent(cameraId, id -> new ByteArrayOutputStream()).write(bytes, 0, bytes.length);
    }

    /** The push-to-talk audio posted for a camera (8 kHz mu-law bytes). */
    public synchronized byte[] getAudio(long cameraId) {
        ByteArrayOutputStream bytes = audio.get(cameraId);
        return bytes == null ? new byte[0] : bytes.toByteArray();
    }
}
