/*
 * Holds preference key names with their default values, activity request and exit codes, and
 * offline download states, shared by every class that implements or imports the interface.
 */
package cn.com.quararix.core;

public interface Constants {
    /**
     * KEY_ values are storage keys; most of them have a matching DEFAULT_ value below.
     */
    public static final String KEY_SERVER_ADDR = "ServerAddr";
    public static final String KEY_USER_NAME = "UserName";
    public static final String KEY_PASSWORD = "Password";
    public static final String KEY_SAVE_PASSWORD = "SavePassword";
    public static final String KEY_SERVER_INDEX = "ServerIndex";
    /**
     * A value for KEY_SERVER_INDEX rather than a key, alongside the default index "1".
     */
    public static final String DEMO_SERVER_INDEX = "Demo";
    public static final String KEY_AUTO_DOWNLOAD = "AUTODOWNLOAD";
    public static final String KEY_LOGIN_MODE ="LoginMode";
    public static final String KEY_NEED_PASSWORD = "NeedPassword";
    public static final String KEY_GUESTUREPASSWORD = "GuesturePassword";
    public static final String KEY_CANTRYTIMES ="CanTryTimes";
    public static final String KEY_ISSHOWLOGINVIEWFLAG = "ISSHOWLOGINVIEWFLAG";
    public static final String KEY_GOBACKPAGE = "GOBACKPAGE";
    public static final String KEY_SHOW_FOOTER = "SHOWFOOTER";
    public static final String KEY_ALLOW_LANDSCAPE = "ALLOWLANDSCAPE";

    /**
     * Request codes are positive and the two exit codes negative, so an exit code never equals a
     * request code.
     */
    public static final int CODE_REQUEST = 1;
    public static final int CODE_REQUEST_EMAIL = 2;
    public static final int CODE_REGISTER = 3;
    public static final int CODE_EXIT_APP = -1;
    public static final int CODE_EXIT_RESTART = -2;
    /**
     * Fields without modifiers are still public static final, as every interface field is.
     */
    String DEFAULT_SERVER_INDEX = "1";
    boolean DEFAULT_SAVE_PASSWORD = false;
    boolean DEFAULT_AUTO_DOWNLOAD = true;
    String DEFAULT_LOGIN_MODE = "UsernameLogin";
    String DEFAULT_NEED_PASSWORD = "";
    String DEFAULT_GUESTUREPASSWORD = "";
    /**
     * The try count default is stored as the string "5", not as a number.
     */
    String DEFAULT_CANTRYTIMES = "5";
    String DEFAULT_ISSHOWLOGINVIEWFLAG = "";
    String DEFAULT_GOBACKPAGE = "homePage";
    boolean DEFAULT_SHOW_FOOTER = true;
    boolean DEFAULT_ALLOW_LANDSCAPE = false;
    boolean UMENG_LOG = true;
    /**
     * Offline states run from 0 to 2: none, selecting and downloading.
     */
    public static final int OFFLINE_NO = 0;
    public static final int OFFLINE_SELECTING = 1;
    public static final int OFFLINE_DOWNLOADING = 2;
    boolean DEFAULT_SHOWSECLAYERINTHRLAYER = true;
    boolean DEFAULT_SHOWTHIRDLAYER = true;
    boolean DEFAULT_SHOWHOMEBUTTON = true;
}
