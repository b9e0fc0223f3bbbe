/*
 * Gathers app-wide constants: tags for queued API requests, permission and activity request codes,
 * intent extra keys, integer codes for location-request, message-type and safety states, and the
 * server's reference values. Other code compares or matches these values directly, so changing one
 * changes what that code sends or recognizes.
 */
package com.ixvoza.locate.common;

public class Constants {

    public static final String LOCATION_SDK_API_KEY = "YOUR_LOCATION_SDK_API_KEY";

    /***
     * API REQUEST TAGS
     */
    public static final String API_TAG_ADD_POI = "T1";
    /**
     * Tags run from T1 to T28 and no value repeats. Each tag is passed with a request to the app's
     * request queue, as the safety status update does with T23.
     */
    public static final String API_TAG_CHECK_VERSION = "T2";
    public static final String API_TAG_CONFIRM_LOCATION_REQUEST = "T3";
    public static final String API_TAG_EDIT_PWD = "T4";
    public static final String API_TAG_GET_GROUPS = "T5";
    public static final String API_TAG_GET_LOCATION_INFO = "T6";
    public static final String API_TAG_GET_LOCATING_NOTIFICATION_COUNT = "T7";
    public static final String API_TAG_GET_MESSAGES = "T8";
    public static final String API_TAG_GET_NEAR_LOCATIONS = "T9";
    public static final String API_TAG_GET_TERMS = "T10";
    public static final String API_TAG_GET_USERS = "T11";
    public static final String API_TAG_GET_USER_CURRENT_LOCATION = "T12";
    public static final String API_TAG_GET_USER_LOCATION_REPORTS = "T13";
    public static final String API_TAG_LOCATION_PERMISSION = "T14";
    public static final String API_TAG_LOGIN = "T15";
    public static final String API_TAG_RESET_PWD = "T16";
    public static final String API_TAG_SEARCH_PLACES = "T17";
    public static final String API_TAG_SEARCH_USER = "T18";
    public static final String API_TAG_SEND_MESSAGE = "T19";
    public static final String API_TAG_SET_LOCATING_NOTIFICATION_COUNT = "T20";
    public static final String API_TAG_UNREAD_MESSAGE_COUNT = "T21";
    public static final String API_TAG_UPDATE_MESSAGE_STATUS_READED = "T22";
    public static final String API_TAG_UPDATE_SAFETY_STATUS = "T23";
    public static final String API_TAG_VISIBILITY = "T24";
    public static final String API_TAG_USERS_GPS_TRACK = "T25";
    public static final String API_TAG_GET_USERS_SAFETY_STATUS = "T26";
    public static final String API_TAG_SEND_SAFETY_NOTIFICATION = "T27";
    public static final String API_TAG_GET_MESSAGE_DETAIL = "T28";

    /***
     * REQUEST CODES
     */
    public static final int PERMISSION_REQUEST_CALL = 100;
    /**
     * Permission request codes 100 to 102 reuse the numbers of the activity result codes below.
     * This does not clash, because permission results and activity results arrive through separate
     * callbacks.
     */
    public static final int PERMISSION_REQ_LOCATION = 101;
    public static final int PERMISSION_REQUEST_LOCATION_FOR_LOCATION_SDK = 102;
    /**
     * SOCKET_TIMEOUT sits in this group but is a timeout value, not a request code.
     */
    public static final int SOCKET_TIMEOUT = 10000;

    /***
     * INTENT KEYS
     */
    public static final String IK_PERSON = "person";
    /**
     * Intent extras are matched by their string values, so a sender and a receiver must use the
     * same constant. The constant names never reach the intent.
     */
    public static final String IK_USER = "user";
    public static final String IK_PLACE = "place";
    public static final String IK_LOCATION_DETAIL = "location_detail";
    public static final String IK_START_TIME = "start_time";
    public static final String IK_STOP_TIME = "stop_time";
    public static final String IK_LATITUDE = "latitude";
    public static final String IK_LONGITUDE = "longitude";
    public static final String IK_ADDRESS = "address";

    public static final String IK_MESSAGE = "message";
    public static final String IK_MESSAGE_TYPE = "message_type";
    public static final String IK_MESSAGE_REQUEST = "request";

    /**
     * The notification keys tie the push service, the in-app broadcast receiver and the
     * safe-status receiver together: the token and id are put on notification intents and read
     * back when a safety answer is posted.
     */
    public static final String IK_NOTIFICATION_TOKEN = "notification_token";
    public static final String IK_NOTIFICATION_ID = "notification_id";
    public static final String IK_NOTIFICATION_REFERANCE_VALUE = "notification_referance_value";

    public static final String IK_LOGIN_RESPONSE = "login_response";

    public static final String IK_SAFETY_STATUS = "safety_status";

    public static final String IK_MESSAGE_ID = "message_id";

    public static final String IK_SHOW_SAFETY_STATUS_DIALOG = "show_safety_status_dialog";
    public static final String IK_PERSON_ARRAY = "person_array";
    public static final String IK_PERSON_SAFETY_STATUS = "person_safety_status";

    public static final String IK_ALREADY_SELETED_USER_IDs = "already_selected_user_ids";

    /***
     * ACTIVITY RESULT REQUEST CODE
     */
    public static final int ACTIVIY_REQUEST_PERSONS = 100;
    public static final int ACTIVIY_REQUEST_SAVE_LOCATION = 101;
    public static final int ACTIVIY_REQUEST_USERS_TO_SEND_MESSAGES_TO = 102;


    /**
     * LOCATION REQUEST CONSTANTS
     * -0 - No Request - There is no location request sent
     * -1 - Pending - The request already sent but still pending
     * - 2 Accepted - The request is accepted
     */
    public static final int LOCATINON_REQUEST_STATUS_NO_REQUEST = 0;
    /**
     * Location request states form the range 0 to 2, and no other value has a constant.
     */
    public static final int LOCATINON_REQUEST_STATUS_PENDING = 1;
    public static final int LOCATINON_REQUEST_STATUS_ACCEPTED = 2;

    /***
     * messageType
     * 1: Incoming message or old chat
     * 2: Outgoing message
     * 3: Incoming new request
     * 4: Outgoing request
     */
    public static final int MESSAGE_TYPE_INCOMING = 1;
    /**
     * Message types 1 to 4 split two ways: chat versus request, and incoming versus outgoing.
     */
    public static final int MESSAGE_TYPE_OUTGOING = 2;
    public static final int MESSAGE_TYPE_REQUEST_INCOMING = 3;
    public static final int MESSAGE_TYPE_REQUEST_OUTGOING = 4;

    /***
     * SAFETY STATUS
     */
    public static final int SAFETY_STATUS_NOT_REQUESTED = 0;
    /**
     * Safety states are ints, while the status that SafeStatusReceiver sends is whatever string
     * the push data supplied.
     */
    public static final int SAFETY_STATUS_PENDING = 1;
    public static final int SAFETY_STATUS_SAFE = 2;
    public static final int SAFETY_STATUS_NOT_SAFE = 3;


    /**
     * Referance values from server side
     */
    public static final String REFERANCE_SAFE_AND_SECURE = "1";
    /**
     * Reference values are strings because they are compared with equals against the
     * referenceValue field of push data. In the push handling, "1" is the only one compared, and
     * it selects the in-app popup or the safety buttons.
     */
    public static final String REFERANCE_MESSAGE = "2";
    public static final String REFERANCE_REQUEST = "3";
}
