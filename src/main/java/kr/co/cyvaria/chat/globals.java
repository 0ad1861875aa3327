/*
 * Holds the app's shared settings and session state as public static fields that any class in the
 * package reads and writes directly, with no locking. Loading the class loads the native library,
 * and initializeConfig then replaces the numeric placeholder in each keyCode field with the string
 * the native FA returns for that number. It first runs indexs.decodeIndexes and
 * indexs_list.decryptLookupKeys, then derives an AES key from FA(0), and fills each of its own
 * fields in one of three ways: taken raw, prefixed with the package name, or decrypted with that
 * key.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.location.Location;

public class globals {
    public static int launchCount = 0;
    public static boolean adMobBannerEnabled = true;
    public static boolean adMobInterstitialEnabled = false;
    public static boolean tadBannerEnabled = true;
    public static boolean tadInterstitialEnabled = false;
    public static boolean tabAdEnabled = false;
    public static boolean adlibBannerEnabled = true;
    public static boolean adlibInterstitialEnabled = false;
    public static boolean adlibTestMode = false;
    public static String pushToken = "";
    public static boolean autoLogin = true;
    public static boolean autoSync = true;
    public static boolean tutorialShown = false;
    public static boolean secureScreens = true;
    public static boolean securePictures = true;
    public static int userLevel = 0;
    public static String accountName = "";
    public static String serverUrl = "";
    public static String imageServerUrl = "";
    public static String mediaServerUrl = "";
    public static String phoneNumber = "";
    public static int appVersion = 1864;
    public static double latitude = 0.0;
    public static double longitude = 0.0;
    public static double lastLatitude = -1.0;
    public static double lastLongitude = -1.0;
    public static int rangeLimitE = 99999;
    public static int rangeLimitF = 99999;
    public static int rangeLimitG = 99999;
    public static int rangeLimitH = 99999;
    public static int rangeLimitI = 99999;
    public static int rangeLimitJ = 99999;
    public static int rangeLimitK = 99999;
    public static int rangeLimitL = 99999;
    public static int rangeLimitM = 99999;
    public static int rangeLimitN = 99999;
    public static int rangeLimitO = 99999;
    public static int rangeLimitP = 99999;
    public static int rangeLimitQ = 99999;
    public static String pushUserIndex;
    public static String pushNickname;
    public static int pushGender;
    public static int pushAge;
    public static String pushPhotoPath;
    public static String pushThumbPath;
    public static int pushPictureFlag;
    public static int pushMessageType;
    public static String pushContent;
    public static String loginAccount = "";
    public static String deviceAccount = "";
    public static String myUserIndex = "";
    public static String myUserKey = "";
    public static String myNickname = "";
    public static int myGender = -1;
    public static int myAge = 20;
    public static int mySubjectIndex = -1;
    public static String mySubject = "";
    public static int selectedCount = 0;
    public static String lastMessage = "";
    public static String networkType = "none";
    public static String mapKey;
    public static String mapUrl;
    public static String userName = "";
    public static String userAvatar = "";
    public static boolean notifyChat = true;
    public static boolean notifyCall = true;
    public static boolean notifyNews = true;
    public static boolean notifyEvent = true;
    public static boolean notifyPromo = true;
    public static boolean notifySound = true;
    public static boolean notifyVibrate = true;
    public static boolean isVerified = false;
    public static double boundsNorth = 49.0;
    public static Location lastLocation = null;
    public static int timeoutSeconds = 300;
    public static double boundsWest = -66.2;
    public static int connectCount = 0;
    public static boolean isConnected = false;
    public static boolean isSynced = false;
    public static boolean noticeEnabled = false;
    public static boolean eventEnabled = false;
    public static boolean pointEnabled = false;
    public static boolean shopEnabled = false;
    public static boolean rankEnabled = false;
    public static boolean hasPermission = false;
    public static boolean isPaused = false;
    public static boolean isLoaded = false;
    public static boolean isSelected = false;
    public static boolean isReady = false;
    public static boolean isEnabled = false;
    public static boolean isVisible = false;
    // Set by a screen that wants MainPage to close when it comes back (HelpPage after a withdrawal).
    public static boolean exitRequested = false;
    // Ad unit and client keys that AdManager and InterstitialAdManager hand to the ad SDKs.
    public static String adMobUnitId = "adMobUnitId";
    public static String tadClientId = "tadClientId";
    public static String adlibKey = "adlibKey";
    public static int foregroundCount = 0;
    public static String serverMessage = "";
    public static String localeSuffix = "";
    public static String filePrefix = "cyvaria";
    public static String rsaPublicKey = "";
    public static String devicePublicKey = "";
    public static double boundsEast = -160.2;
    public static double boundsSouth = 24.4;

    // Decoded at runtime by initializeConfig
    public static String keyCode1 = "1";
    /**
     * localeTag sits among the keyCode fields, but initializeConfig never assigns it, so it keeps
     * this fixed value.
     */
    public static String localeTag = "ko_KR";
    /**
     * Each keyCode field starts as the decimal text of its own index; initializeConfig parses that
     * text with Integer.valueOf to choose which native string to fetch, so keyCode30 holding "30"
     * becomes FA(30).
     */
    public static String keyCode3 = "3";
    public static String keyCode4 = "4";
    public static String keyCode5 = "5";
    public static String keyCode6 = "6";
    public static String keyCode7 = "7";
    public static String keyCode8 = "8";
    public static String keyCode9 = "9";
    public static String keyCode10 = "10";
    public static String keyCode11 = "11";
    public static String keyCode12 = "12";
    public static String keyCode30 = "30";
    public static String keyCode31 = "31";
    public static String keyCode32 = "32";
    public static String keyCode33 = "33";
    public static String keyCode34 = "34";
    public static String keyCode35 = "35";
    public static String keyCode36 = "36";
    public static String keyCode50 = "50";
    public static String keyCode52 = "52";
    public static String keyCode53 = "53";
    public static String keyCode60 = "60";
    public static String keyCode61 = "61";
    public static String keyCode62 = "62";
    public static String keyCode63 = "63";
    public static String keyCode64 = "64";
    public static String keyCode100 = "100";

    static {
        System.loadLibrary("native-lib");
    }

    /**
     * Implemented in native-lib; returns the string kept under the given index.
     */
    private static native String FA(int index);

    /**
     * Needs the Context only for getPackageName. Must run before any code reads a keyCode field
     * here or in indexs, because until then those fields hold bare index numbers.
     */
    public static void initializeConfig(Context context) {
        // Values are decoded only once
        if (!globals.keyCode1.equals("1")) {
            return;
        }
        // The indexs decoding happens here and nowhere else: decodeIndexes has no guard of its
        // own, and a second run would hand text ending in ".php" to Integer.valueOf, which throws
        // NumberFormatException.
        indexs.decodeIndexes();
        indexs_list.decryptLookupKeys();
        String key = globals.FA(0);
        // Runs FA(0) through tools.makeKey with itself as both arguments and keeps the first 32
        // characters as the AES key; substring throws StringIndexOutOfBoundsException if makeKey
        // returns fewer than 32 characters.
        String decryptKey = tools.makeKey(key, key).substring(0, 32);
        // Overwriting keyCode1 is what arms the "1" check above, so a later call returns at once.
        globals.keyCode1 = globals.FA(Integer.valueOf(globals.keyCode1));
        // Fields 3 to 8 are qualified with the app's package name: with package a.b and an FA
        // result of X, the field becomes "a.b.X".
        globals.keyCode3 = context.getPackageName() + "." + globals.FA(Integer.valueOf(globals.keyCode3));
        globals.keyCode4 = context.getPackageName() + "." + globals.FA(Integer.valueOf(globals.keyCode4));
        globals.keyCode5 = context.getPackageName() + "." + globals.FA(Integer.valueOf(globals.keyCode5));
        globals.keyCode6 = context.getPackageName() + "." + globals.FA(Integer.valueOf(globals.keyCode6));
        globals.keyCode7 = context.getPackageName() + "." + globals.FA(Integer.valueOf(globals.keyCode7));
        globals.keyCode8 = context.getPackageName() + "." + globals.FA(Integer.valueOf(globals.keyCode8));
        // Fields 9 to 12 and 35 onward are decrypted with decryptKey, while 30 to 34 below are taken from
        // FA unchanged.
        globals.keyCode9 = tools.decryptAes(globals.FA(Integer.valueOf(globals.keyCode9)), decryptKey);
        globals.keyCode10 = tools.decryptAes(globals.FA(Integer.valueOf(globals.keyCode10)), decryptKey);
        globals.keyCode11 = tools.decryptAes(globals.FA(Integer.valueOf(globals.keyCode11)), decryptKey);
        globals.keyCode12 = tools.decryptAes(globals.FA(Integer.valueOf(globals.keyCode12)), decryptKey);
        globals.keyCode30 = globals.FA(Integer.valueOf(globals.keyCode30));
        globals.keyCode31 = globals.FA(Integer.valueOf(globals.keyCode31));
        globals.keyCode32 = globals.FA(Integer.valueOf(globals.keyCode32));
        globals.keyCode33 = globals.FA(Integer.valueOf(globals.keyCode33));
        globals.keyCode34 = globals.FA(Integer.valueOf(globals.keyCode34));
        globals.keyCode35 = tools.decryptAes(globals.FA(Integer.valueOf(globals.keyCode35)), decryptKey);
        globals.keyCode36 = tools.decryptAes(globals.FA(Integer.valueOf(globals.keyCode36)), decryptKey);
        globals.keyCode50 = tools.decryptAes(globals.FA(Integer.valueOf(globals.keyCode50)), decryptKey);
        globals.keyCode52 = tools.decryptAes(globals.FA(Integer.valueOf(globals.keyCode52)), decryptKey);
        globals.keyCode53 = tools.decryptAes(globals.FA(Integer.valueOf(globals.keyCode53)), decryptKey);
        globals.keyCode60 = tools.decryptAes(globals.FA(Integer.valueOf(globals.keyCode60)), decryptKey);
        globals.keyCode61 = tools.decryptAes(globals.FA(Integer.valueOf(globals.keyCode61)), decryptKey);
        globals.keyCode62 = tools.decryptAes(globals.FA(Integer.valueOf(globals.keyCode62)), decryptKey);
        globals.keyCode63 = tools.decryptAes(globals.FA(Integer.valueOf(globals.keyCode63)), decryptKey);
        globals.keyCode64 = tools.decryptAes(globals.FA(Integer.valueOf(globals.keyCode64)), decryptKey);
        // If any call in this method throws, the fields already assigned stay decoded and the rest
        // keep their numbers, while a changed keyCode1 makes a retry return early.
        globals.keyCode100 = tools.decryptAes(globals.FA(Integer.valueOf(globals.keyCode100)), decryptKey);
    }
}
