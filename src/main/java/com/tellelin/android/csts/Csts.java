/*
 * Holds app-wide constants: a timeout, OpenID Connect endpoint paths and client settings, REST URL
 * bases with request fragments, role names, preference keys, result codes and a few enums. Each
 * REST base ends in a slash, so a fragment such as live-stream/%s/%s/%s can follow directly, and
 * its %s placeholders are String.format slots. VP_ROLE maps server role strings to constants, and
 * the role arrays group the names that share a permission level.
 */
package com.tellelin.android.csts;

public class Csts {

    //REST
    public static final int SERVER_TIMEOUT = 20;

    public enum MediaType {
        CAMERA,
        RECORD,
        EVENT
    }

    /**
     * Hex form of the value 2.
     */
    public static final int ACTIVITY_RESULT_MEMORY_RELEASED = 0x00000002;

    //SOCKET
    public static final String SOCKET_NEWLINE_TERMINATOR = "\r\n";

    /**
     * Keycloak service
     */
    public static final String TOKEN_ENDPOINT = "/auth/realms/PortalRealm/protocol/openid-connect/token";
    /**
     * Paths relative to the authorization server host; the token, auth and logout paths use the
     * PortalRealm realm, while REG_ENDPOINT uses master.
     */
    public static final String AUTH_ENDPOINT = "/auth/realms/PortalRealm/protocol/openid-connect/auth";
    public static final String REG_ENDPOINT = "/auth/realms/master/clients-registrations/openid-connect";
    public static final String LOGOUT_ENDPOINT = "/auth/realms/PortalRealm/protocol/openid-connect/logout";
    public static final String OPENID_CLIENTID = "your-client-id";
    /**
     * Uses a custom scheme rather than http or https.
     */
    public static final String OPENID_REDIRECT = "com.example.vmsclient://redirect";
    public static final String OPENID_PROMPT = "consent";
    /**
     * offline_access is the standard OpenID Connect scope that asks for a refresh token, and
     * prompt "consent" asks the server to show its consent screen.
     */
    public static final String OPENID_SCOPE = "offline_access";


    /**
     * REST Application
     */
    private static final String WS_REST_APP_API = "/vms-portal/vms-api/app/v1";

    // Occupancy
    public static final String OCCUPANCY_WS_REST_URL = WS_REST_APP_API + "/occupancy/realtime/";
    /**
     * Seven placeholders in order: camera id, in, out and occupancy colours, resolution, reference
     * date and access token; the token sits in a query after the # route.
     */
    public static final String OCCUPANCY_URI = "/vms-webview/peopleCounterApp/index.html#/cameraId/%s/inColorHex/%s/outColorHex/%s/occupancyColorHex/%s/resolutionMs/%s/refDate/%s?access_token=%s";

    // PEOPLE COUNTER
    public static final String PEOPLE_COUNTER_WS_REST_URL = WS_REST_APP_API + "/peoplecounter/";
    public static final String PEOPLE_COUNTER_WS_REALTIME_REQUEST = "realtime/%s";
    /**
     * Same layout as OCCUPANCY_URI without the occupancy colour, so six placeholders.
     */
    public static final String PEOPLE_COUNTER_URI = "/vms-webview/peopleCounterApp/index.html#/cameraId/%s/inColorHex/%s/outColorHex/%s/resolutionMs/%s/refDate/%s?access_token=%s";


    // HEATMAP
    public static final String HEATMAP_WS_REST_URL = WS_REST_APP_API + "/heatmap/";
    /**
     * Three placeholders: a path value, then the begin and end dates as query values.
     */
    public static final String HEATMAP_WS_HISTORY_REQUEST = "history/%s?beginDate=%s&endDate=%s";
    public static final String HEATMAP_WS_INTERVALS_REQUEST = "intervals/%s";



    /**
     * REST
     */
    private static final String WS_REST_API = "/vms-portal/vms-api/v1";

    // Scenarios
    public static final String SCENARIO_WS_REST_URL = WS_REST_API + "/scenarios/";
    /**
     * The placeholder comes before the action segment, e.g. formatting with 42 gives 42/activate.
     */
    public static final String SCENARIO_WS_ACTIVATE_REQUEST = "%s/activate";
    public static final String SCENARIO_WS_DEACTIVATE_REQUEST = "%s/deactivate";
    public static final String SCENARIO_WS_GET_ACTIVABLES_REQUEST = "activables";
    public static final String SCENARIO_WS_TOGGLE_REQUEST = "%s/toggle";

    // Cameras
    public static final String CAMERAS_SEARCH_WS_REST_URL = WS_REST_API + "/cameras/search/";

    public static final String CAMERAS_WS_REST_URL = WS_REST_API + "/cameras/";
    public static final String CAMERAS_WS_LIVE_STREAM = "live-stream/%s/%s/%s";
    public static final String CAMERAS_WS_PERMANENT_RECORD = "permanent-record";
    /**
     * Unlike the other fragments it starts with a slash.
     */
    public static final String CAMERAS_WS_PERMANENT_RECORD_STREAM = "/stream";

    public static final String CAMERAS_WS_OVERLAY_REQUEST = "overlay/%s";
    // PTZ functionality
    public static final String CAMERAS_WS_PTZ_CENTER = "center/%s?xCoordinate=%s&yCoordinate=%s&imageWidth=%s&imageHeight=%s";
    /**
     * Three placeholders: a path value, then the pan and tilt speeds.
     */
    public static final String CAMERAS_WS_PTZ_MOVE = "continuouspantiltmove/%s?panspeed=%s&tiltspeed=%s";
    public static final String CAMERAS_WS_PTZ_ZOOM = "continuouszoommove/%s?zoomspeed=%s";
    public static final String CAMERAS_WS_START_RECORDING = "start-recording/%s" ;
    public static final String CAMERAS_WS_STOP_RECORDING = "stop-recording/%s" ;

    // Activate output
    public static final String CAMERAS_WS_ACTIVATE_OUTPUT_REQUEST = "activate-output/%s";
    // Audio
    public static final String CAMERAS_WS_AUDIO_OUTPUT_URL_REQUEST = "audio/%s/output/url";

    // Timeline
    public static final String CAMERAS_WS_TIMELINE = "timeline";

    // Records
    public static final String RECORD_WS_REST_URL = WS_REST_API + "/records/";
    public static final String RECORD_WS_STREAM = "stream";

    // Snapshots
    public static final String SNAPSHOT_WS_REST_URL = WS_REST_API + "/snapshots/";
    public static final String SNAPSHOT_WS_GET_RECORD_EVENT_REQUEST = "recordEvents/%s.jpg";
    public static final String SNAPSHOT_WS_GET_SNAPSHOT_REQUEST = "snapshot/%s/%s";
    /**
     * Ends with an open query value, so the camera id is appended by concatenation rather than by
     * a placeholder.
     */
    public static final String SNAPSHOT_WS_GET_THUMBNAIL_REQUEST = "thumbnail?cameraId=";

    // Customers
    public static final String CUSTOMER_WS_REST_URL = WS_REST_API + "/customers/";
    public static final String CUSTOMER_WS_ACTIVABLE_SCENARIOS_REQUEST = "activables-scenarios";
    public static final String CUSTOMER_WS_CUSTOMERS_GROUPS_TREE_REQUEST = "groupstree";
    public static final String CUSTOMER_WS_CUSTOMERS_VIEW_IMAGE_ACCESS_REQUEST = "customers-with-view-images-access";


    // Push notification
    public static final String PUSH_WS_REST_URL = WS_REST_API + "/push/";
    public static final String PUSH_WS_UPDATE_SETTINGS = "%s/notification";
    public static final String PUSH_WS_UNREGISTER = "%s/unregister";

    // User profile
    public static final String USER_PROFILE_WS_REST_URL = WS_REST_API + "/userprofile/";
    public static final String USER_PROFILE_WS_AUDIT_LOGIN = "auditlogin" ;
    public static final String USER_PROFILE_WS_AUDIT_LOGOUT = "auditlogout" ;
    public static final String USER_PROFILE_WS_CURRENT_USER = "current-user" ;

    /**
     * Roles
     */
    public static final String ROLE_GLOBAL_ADMINISTRATOR = "global_administrator";
    public static final String ROLE_SUPER_OPERATOR = "super_operator";
    public static final String ROLE_GROUP_ADMINISTRATOR = "group_administrator";
    public static final String ROLE_OPERATOR = "operator";
    public static final String ROLE_VIEWER = "viewer";
    public static final String ROLE_LIVE_VIEWER = "live_viewer";

    /**
     * Maps role strings to constants; value holds the string that get compares against.
     */
    public enum VP_ROLE {
        ROLE_GLOBAL_ADMINISTRATOR(Csts.ROLE_GLOBAL_ADMINISTRATOR),
        ROLE_SUPER_OPERATOR(Csts.ROLE_SUPER_OPERATOR),
        ROLE_GROUP_ADMINISTRATOR(Csts.ROLE_GROUP_ADMINISTRATOR),
        ROLE_OPERATOR(Csts.ROLE_OPERATOR),
        ROLE_VIEWER(Csts.ROLE_VIEWER),
        ROLE_LIVE_VIEWER(Csts.ROLE_LIVE_VIEWER),
        ROLE_UNKNOWN("unknown");

        public final String value;

        VP_ROLE(String name) {
            value = name;
        }

        /**
         * A linear, case-sensitive search; null or any unmatched string returns ROLE_UNKNOWN.
         */
        public static VP_ROLE get(String value) {
            for (VP_ROLE role : values()) {
                if (role.value.equals(value)) return role;
            }
            return ROLE_UNKNOWN;
        }
    }

    /**
     * Each wider array contains the narrower ones, and group_administrator and live_viewer are in
     * none of them.
     */
    public static final String[] ROLES_WITH_SUPER_OPERATOR_PERMISSIONS =
            {ROLE_GLOBAL_ADMINISTRATOR, ROLE_SUPER_OPERATOR};

    public static final String[] ROLES_WITH_OPERATOR_PERMISSIONS =
            {ROLE_OPERATOR, ROLE_GLOBAL_ADMINISTRATOR, ROLE_SUPER_OPERATOR};

    public static final String[] ROLES_WITH_VIEWER_PERMISSIONS =
            {ROLE_VIEWER, ROLE_OPERATOR, ROLE_GLOBAL_ADMINISTRATOR, ROLE_SUPER_OPERATOR};

    public enum CommunicationType {
        BEST, //decide which is the best based on network connectivity
        LAN, //direct connection
        WAN //internet connection
    }

    /**
     * Permissions
     */
    public static final int REQUEST_CONTACTS = 0x0000;

    /**
     * Shared Preferences Keys
     */

    public static final String FILTER_ORGANIZATION_ID_KEY = "FILTER_ORGANIZATION_ID_KEY";
    public static final String FILTER_CUSTOMER_ID_KEY = "FILTER_CUSTOMER_ID_KEY";
    public static final String FILTER_CUSTOMER_NAME_KEY = "FILTER_CUSTOMER_NAME_KEY";
    public static final String FILTER_SITE_KEY = "FILTER_SITE_KEY";
    public static final String FILTER_GROUPS_KEY = "FILTER_GROUPS_KEY";
    public static final String PUSH_DEVICE_ID_KEY = "PUSH_DEVICE_ID_KEY";
    public static final String DIRECT_ACCESS_CONN_TYPE_KEY = "DIRECT_ACCESS_CONN_TYPE_KEY";
    /**
     * The stored key text differs from the constant name; changing it would leave values already
     * saved under the old text unreachable.
     */
    public static final String PTZ_SHOWCASE_ENABLED_KEY = "PTZ_SOWCASE_ENABLED_KEY";

    /**
     * Default values
     */
    public static final boolean PTZ_SHOWCASE_ENABLED_DEFAULT = true;

    /**
     * Activity result codes
     */
    public static final int FILTER_ACTIVITY_RESULT_CODE = 100;
    public static final int PLAYER_ACTIVITY_RESULT_CODE = 101;

    /**
     * A codec name written in MIME type form.
     */
    public static final String VAPIX_MULAW_CODEC = "audio/axis-mulaw-128";

    public static final String TAG_AGREEMENT_FRAGMENT = "AGREEMENT_FRAGMENT";

    /**
     * Custom features
     */
    public static final String APPLICATION_OCCUPANCY = "OCCUPANCY_ESTIMATOR";
    public static final String APPLICATION_PEOPLE_COUNTER = "PEOPLE_COUNTER";
    public static final String APPLICATION_HEATMAP = "HEATMAP";

    /**
     * Each constant carries a lower-case name, which both getName and toString return, so string
     * concatenation yields e.g. "best_resolution" rather than BEST_RESOLUTION.
     */
    public enum StreamPriority {
        CLOUD("cloud"),
        EDGE("edge"),
        BEST_RESOLUTION("best_resolution"),
        AUTO("auto");

        private String name;

        StreamPriority(String name)
        {
            this.name=name;
        }

        public String getName()
        {
            return name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }
}
