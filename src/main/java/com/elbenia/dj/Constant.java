/*
 * Collects the string constants shared across the app: short keys for stored settings and user
 * data, action names for broadcasts between components, and two server addresses. The sender and
 * the receiver of a broadcast must use the same constant, because intent actions are matched by
 * exact string equality. MyDownLoad sends the DOWNLOAD_* actions, and the timer in MyApplication
 * sends TIMER_STRART. The other constants are only declared here.
 */
package com.elbenia.dj;

public class Constant {
    public static final String TAG = "Constant";
    
    /**
     * Plain keys under which values are stored and read back, so changing one of these strings
     * loses access to values already saved under the old key.
     */
    public final static String FIRST_SIGN = "first_sign";
    public final static String USER_ID = "USER_ID";
    public final static String ACCOUNT_USERNAME_KEY = "account_username";
    public final static String ACCOUNT_PASSWORD_KEY = "account_password";
    public final static String TIMER_LONG = "timer_long";
    public final static String WIFI_SWITCH = "wifi_switch";
    public final static String CACHE_SWITCH = "cache_switch";
    public final static String ACTIVE_PAUSE = "active_pause";
    public final static String MODEL_PLAY = "model_play";
    
    //Broadcase Action.
    public final static String BILL_SEL_BROADCAST = "bill_sel_broadcast";
    /**
     * Action names for intents sent with sendBroadcast; a receiver only gets an intent if its
     * filter names exactly the same string.
     */
    public final static String LOGIN_EVENT_SUCCESSFUL = "com.elbenia.dj.login.successful";
    public final static String DOWNLOAD_START = "com.elbenia.dj.download.start";
    public final static String DOWNLOAD_PROGRESS = "com.elbenia.dj.download.progress";
    public final static String DOWNLOAD_COMPLETE = "com.elbenia.dj.download.complete";
    public final static String DOWNLOAD_CANCEL = "com.elbenia.dj.download.cancel";
    
    /**
     * Playback events reported after they happen, as opposed to the PLAY_EXCUE_* group below,
     * which names commands to be carried out.
     */
    public final static String PLAY_ON_START = "com.elbenia.dj.on.start";
    public final static String PLAY_ON_PAUSE = "com.elbenia.dj.on.pause";
    public final static String PLAY_ON_STOP = "com.elbenia.dj.on.stop";
    public final static String PLAY_ON_RESTART = "com.elbenia.dj.on.restart";
    public final static String PLAY_ON_COMPLETION = "com.elbenia.dj.on.completion";
    public final static String PLAY_ON_PREPARED = "com.elbenia.dj.on.prepared";
    public final static String PLAY_ON_BUFFERINGUPDATE = "com.elbenia.dj.on.bufferingupdate";
    public final static String PLAY_ON_ERROR = "com.elbenia.dj.on.error";
    public final static String PLAY_ON_SEEKCOMPLETE = "com.elbenia.dj.on.seekcomplete";
    public final static String PLAY_ON_INTERVAL = "com.elbenia.dj.on.interval";
    
    /**
     * Command actions asking the player to act; their strings differ from the matching PLAY_ON_*
     * event strings, so a command is never mistaken for its event.
     */
    public final static String PLAY_EXCUE_PLAY = "com.elbenia.dj.excue.play";
    public final static String PLAY_EXCUE_STOP = "com.elbenia.dj.dj.excue.stop";
    public final static String PLAY_EXCUE_PAUSE = "com.elbenia.dj.excue.pause";
    public final static String PLAY_EXCUE_RESTART = "com.elbenia.dj.excue.restart";
    public final static String PLAY_EXCUE_LAST = "com.elbenia.dj.excue.last";
    public final static String PLAY_EXCUE_NEXT = "com.elbenia.dj.excue.next";
    public final static String PLAY_EXCUE_SEEK = "com.elbenia.dj.excue.seek";
    
    /**
     * Sent once per second by the sleep timer in MyApplication.startTimer while it runs.
     */
    public final static String TIMER_STRART = "com.elbenia.dj.timer.start";
    
    public final static String OPEN_PLAY_LIST = "com.elbenia.dj.open.play.list";
    
    //服务器地址
    public final static String HOST_VERSION = "https://api.music.example/upgrade";
    public final static String HOST_USER = "https://api2015.music.example/ApiHandler.php?action=user";
}
