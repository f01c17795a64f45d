/*
 * Holds the shared codes that the media plugin's parts use to talk to each other. These include
 * request and result message numbers for the recording and playback service, and 2000-range codes
 * for the activity, player, remote and external controls. It also defines keys for values carried
 * with messages, action strings for orders, and media state and error numbers. Every member is a
 * static final constant, and both sides of an exchange must use the same constant for a message to
 * be recognised.
 */
package com.renlelix.mobile.plugins.media;

public class MediaConstants {

    // Messages with the service for audio recording and playback
    public static final int MESSAGE_REGISTER_CLIENT_REQUEST = 1;
    public static final int MESSAGE_REGISTER_CLIENT_RESULT = 2;

    public static final int MESSAGE_START_RECORDING_REQUEST = 3;
    public static final int MESSAGE_START_RECORDING_RESULT = 4;

    public static final int MESSAGE_STOP_RECORDING_REQUEST = 5;
    public static final int MESSAGE_STOP_RECORDING_RESULT = 6;

    public static final int MESSAGE_START_PLAYING_REQUEST = 7;
    public static final int MESSAGE_START_PLAYING_RESULT = 8;

    public static final int MESSAGE_PAUSE_PLAYING_REQUEST = 9;
    public static final int MESSAGE_PAUSE_PLAYING_RESULT = 10;

    public static final int MESSAGE_STOP_PLAYING_REQUEST = 11;
    public static final int MESSAGE_STOP_PLAYING_RESULT = 12;

    public static final int MESSAGE_UPDATE_TIME_REQUEST = 13;
    public static final int MESSAGE_UPDATE_TIME_RESULT = 14;

    /**
     * Numbering jumps from 14 to 21 here, but the pairing still holds: 21 is answered by 22, and
     * 25 by 26.
     */
    public static final int MESSAGE_UPDATE_TRACK_INFO_REQUEST = 21;
    public static final int MESSAGE_UPDATE_TRACK_INFO_RESULT = 22;

    public static final int MESSAGE_UPDATE_ARTWORK_REQUEST = 23;
    public static final int MESSAGE_UPDATE_ARTWORK_RESULT = 24;

    public static final int MESSAGE_END_SERVICE_REQUEST = 25;
    public static final int MESSAGE_END_SERVICE_RESULT = 26;

    public static final int MESSAGE_AUDIO_ERROR_REQUEST = 27;
    public static final int MESSAGE_AUDIO_ERROR_RESULT = 28;

    // Messages between the activity and the audio player
    public static final int MESSAGE_CLIENT_UPDATE_NOW_PLAYING = 2004;
    public static final int MESSAGE_CLIENT_AUDIO_STOPPED_FOR_PLAYER = 2005;
    public static final int MESSAGE_CLIENT_AUDIO_STATE_CHANGE = 2006;
    public static final int MESSAGE_CLIENT_AUDIO_ERROR = 2007;
    public static final int MESSAGE_SERVICE_ACTIVITY_RESUMED = 2008;
    public static final int MESSAGE_SERVICE_ACTIVITY_PAUSED = 2009;
    public static final int MESSAGE_SERVICE_ENABLE_RESUME_IN_BACKGROUND = 2010;
    public static final int MESSAGE_SERVICE_DISABLE_RESUME_IN_BACKGROUND = 2011;
    public static final int MESSAGE_SERVICE_SET_STREAM_URL = 2012;
    public static final int MESSAGE_SERVICE_PLAY_STREAM = 2013;
    public static final int MESSAGE_SERVICE_PAUSE_STREAM = 2014;
    public static final int MESSAGE_SERVICE_STOP_STREAM = 2015;
    public static final int MESSAGE_SERVICE_DESTROY_STREAM = 2016;

    // Remote control messages
    public static final int MESSAGE_SERVICE_REMOTE_PLAY = 2021;
    public static final int MESSAGE_SERVICE_REMOTE_PAUSE = 2022;
    /**
     * Toggle is 2020, below play at 2021, so the remote codes are not in declared order. Test them
     * one by one rather than by numeric range.
     */
    public static final int MESSAGE_SERVICE_REMOTE_TOGGLE = 2020;
    public static final int MESSAGE_SERVICE_REMOTE_STOP = 2023;

    // Playback state updates
    public static final int MESSAGE_SERVICE_UPDATE_PLAY_STATE = 2001;
    public static final int MESSAGE_SERVICE_UPDATE_PAUSE_STATE = 2002;
    public static final int MESSAGE_SERVICE_UPDATE_STOP_STATE = 2003;

    // External control messages
    public static final int MESSAGE_SERVICE_ENABLE_EXTERNAL_CONTROLS = 2024;
    public static final int MESSAGE_SERVICE_DISABLE_EXTERNAL_CONTROLS = 2025;

    // Key codes for message passing
    public static final String KEY_STREAM_URL = "STREAM_URL";
    /**
     * Sender and receiver must use the same key constant to find a value attached to a message.
     */
    public static final String KEY_TRACK_TITLE = "TRACK_TITLE";
    public static final String KEY_TRACK_ARTIST = "TRACK_ARTIST";
    public static final String KEY_TRACK_ARTWORK = "TRACK_ARTWORK";
    public final static String KEY_MAIN_ACTIVITY_CLASS_NAME = "MAIN_ACTIVITY_CLASS_NAME";
    public final static String KEY_MAIN_ACTIVITY_PACKAGE_NAME = "MAIN_ACTIVITY_PACKAGE_NAME";

    // Orders used to request actions from the audio player
    public static final String ORDER_URL = "com.renlelix.mobile.plugins.media.action.URL";
    /**
     * Every order string shares the package action prefix and differs only in its last word.
     */
    public static final String ORDER_PLAY = "com.renlelix.mobile.plugins.media.action.PLAY";
    public static final String ORDER_PAUSE = "com.renlelix.mobile.plugins.media.action.PAUSE";
    /**
     * ORDER_STOP and ACTION_STOP below hold the identical string, so any string comparison treats
     * them as the same stop action.
     */
    public static final String ORDER_STOP = "com.renlelix.mobile.plugins.media.action.STOP";
    public static final String ORDER_SKIP = "com.renlelix.mobile.plugins.media.action.SKIP";
    public static final String ORDER_REWIND = "com.renlelix.mobile.plugins.media.action.REWIND";

    // Controls for external media controls
    public static final String ORDER_TOGGLE_PLAYBACK = "com.renlelix.mobile.plugins.media.action.TOGGLE_PLAYBACK";
    public static final String ACTION_ORDER_KEY = "com.renlelix.mobile.plugins.media.action.ORDER_KEY";
    public static final String ACTION_ORDER = "com.renlelix.mobile.plugins.media.action.ORDER";
    public static final String ACTION_PLAY_PAUSE = "com.renlelix.mobile.plugins.media.action.PLAY_PAUSE";
    public static final String ACTION_STOP = "com.renlelix.mobile.plugins.media.action.STOP";

    // Media state information
    public static final int MEDIA_STATE_NONE = 0;
    public static final int MEDIA_STATE_PREPARED = 1001;
    public static final int MEDIA_STATE_BUFFERING = 1002;
    public static final int MEDIA_STATE_PLAYING = 1003;
    public static final int MEDIA_STATE_PAUSED = 1004;
    public static final int MEDIA_STATE_STOPPED = 1005;
    public static final int MEDIA_STATE_RECORDING = 1006;
    public static final int MEDIA_STATE_ENCODING = 1007;
    public static final int MEDIA_STATE_ERROR = 1008;

    // Error conditions
    public static final int MEDIA_ERROR_AUDIO_BUFFER_ENQUEUE_FAILED = 1010;
    public static final int MEDIA_ERROR_AUDIO_BUFFER_RELEASE_FAILED = 1016;
    public static final int MEDIA_ERROR_AUDIO_DATA_NOT_FOUND = 1007;

    // File streaming errors
    public static final int MEDIA_ERROR_FILE_STREAM_OPEN_FAILED = 1005;
    public static final int MEDIA_ERROR_FILE_STREAM_NOT_SUPPORTED = 1006;
    public static final int MEDIA_ERROR_FILE_STREAM_GET_PROPERTY_FAILED = 1001;

    // File decoder errors
    public static final int MEDIA_ERROR_FILE_DECODER_CREATION_FAILED = 1023;

    // Network errors
    public static final int MEDIA_ERROR_NETWORK_CONNECTION_FAILED = 1000;

    // Miscellaneous errors
    public static final int MEDIA_ERROR_TIMED_OUT = 1022;

    // Notification IDs
    public static final int AUDIO_PLAYER_NOTIFICATION_ID = 410;

}
