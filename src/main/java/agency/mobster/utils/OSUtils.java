/*
 * Collects device, screen, network, locale and visibility facts as strings, numbers and flags
 * through static helpers that read a Context, a View or Build constants on each call. Apart from
 * the tablet check feeding getDeviceType and the MD5 helper feeding getDeviceId, the helpers do
 * not call one another. The class cannot be instantiated. isViewOnScreen additionally needs a View
 * whose context is an Activity.
 */
package agency.mobster.utils;

import agency.mobster.Mobster;
import agency.mobster.exceptions.BannerActivityException;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.LocaleList;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * OS utils.
 */
public class OSUtils {
    private static int screenW = 0;
    private static int screenH = 0;

    /**
     * Labels returned by getConnectionType; the mobile ones name the network generation, and "?G"
     * marks a mobile link whose generation is not mapped.
     */
    final static String CONNECTION_MOBILE_2G = "2G";
    final static String CONNECTION_MOBILE_3G = "3G";
    final static String CONNECTION_MOBILE_4G = "4G";
    final static String CONNECTION_MOBILE_UNKNOWN = "?G";
    final static String CONNECTION_WIFI = "wifi";
    final static String CONNECTION_UNKNOWN = "unknown";

    /**
     * Throwing here, not just hiding the constructor, makes even reflective instantiation fail.
     */
    private OSUtils() {
        throw new RuntimeException("should not be instantiated");
    }

    /**
     * Classifies the active network by its type, and for mobile by its subtype. For example, LTE
     * gives "4G", HSPA gives "3G", and a subtype not listed gives "?G". Tethering (DUN) gives "?G"
     * without reading a subtype, and any other type, such as Ethernet, gives "unknown".
     */
    public static String getConnectionType(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return CONNECTION_UNKNOWN;
        }

        NetworkInfo netinfo = cm.getActiveNetworkInfo();

        // No active network, as in airplane mode, yields "unknown" rather than null.
        if (netinfo == null) {
            return CONNECTION_UNKNOWN;
        }

        switch (netinfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                switch (netinfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return CONNECTION_MOBILE_2G;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return CONNECTION_MOBILE_3G;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return CONNECTION_MOBILE_4G;
                    default:
                        return CONNECTION_MOBILE_UNKNOWN;
                }
            case ConnectivityManager.TYPE_WIFI:
                return CONNECTION_WIFI;
            case ConnectivityManager.TYPE_MOBILE_DUN:
                return CONNECTION_MOBILE_UNKNOWN;
            default:
                return CONNECTION_UNKNOWN;
        }
    }

    /**
     * True only when an active network exists and reports itself connected, so a network still
     * connecting counts as offline.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Returns just the language code of the primary locale, e.g. "en" for English (US). API 24+
     * takes the first entry of the locale list, while older versions read the single configuration
     * locale.
     */
    public static String getLocale(Context context) {
        Locale current;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            current = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            current = context.getResources().getConfiguration().locale;
        }

        return current.getLanguage();
    }

    /**
     * Visible means the screen is on and the view's whole measured rectangle lies inside the root
     * window's visible display frame, so a partly clipped view counts as not visible. A finishing
     * or destroyed Activity raises BannerActivityException instead of returning false.
     */
    public static boolean isViewOnScreen(@NonNull View view) throws BannerActivityException {
        boolean isVisible;
        PowerManager powerManager = (PowerManager) view.getContext().getSystemService(Context.POWER_SERVICE);

        // A missing PowerManager is treated as screen on, so the geometry check still runs.
        if (powerManager == null || powerManager.isScreenOn()) {
            // The cast requires the view's context to be an Activity.
            Activity myActivity = (Activity) view.getContext();
            if (myActivity != null && (myActivity.isFinishing() || myActivity.isDestroyed())) {
                throw new BannerActivityException();
            }

            int[] viewOnScreen = new int[2];
            view.getLocationOnScreen(viewOnScreen);

            // Screen position plus measured size: a 320x50 view at (0,100) gives
            // Rect(0,100,320,150).
            Rect rectView = new Rect(viewOnScreen[0], viewOnScreen[1],
                    viewOnScreen[0] + view.getMeasuredWidth(),
                    viewOnScreen[1] + view.getMeasuredHeight());

            Rect rectScreen = new Rect();
            View rootView = view.getRootView();
            rootView.getWindowVisibleDisplayFrame(rectScreen);

            // An all-zero rectangle on either side is taken as a view or window without a frame,
            // so it reports not visible instead of comparing.
            if ((rectScreen.top == 0 && rectScreen.bottom == 0 && rectScreen.left == 0 && rectScreen.right == 0) ||
                    (rectView.top == 0 && rectView.bottom == 0  && rectView.left == 0 && rectView.right == 0)) {
                isVisible = false;
            } else {
                isVisible = rectScreen.contains(rectView);
            }
        } else {
            isVisible = false;
        }
        return isVisible;
    }

    /**
     * Diagonal in inches from pixels divided by dpi, with 7.0 inclusive as the cut. For example,
     * 1200x1920 at 240 dpi gives 5 by 8 inches, about 9.43, so it is a tablet. 1080x1920 at 480
     * dpi gives 2.25 by 4, about 4.59, so it is a phone.
     */
    private static boolean isTablet(Context context) {
        boolean isTablet = false;
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        //noinspection ConstantConditions
        if (display != null) {
            double x = (double) display.widthPixels / display.densityDpi;
            double y = (double) display.heightPixels / display.densityDpi;
            double screenInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            isTablet = screenInches >= 7.0;
        }
        return isTablet;
    }

    /**
     * On API 24+ the result is comma-separated language codes in preference order, e.g. "en,fr".
     * Older versions append the whole Locale's text, e.g. "en_US", so the format differs by
     * version.
     */
    public static String getLocales(Context context) {
        StringBuilder result = new StringBuilder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList list = context.getResources().getConfiguration().getLocales();
            for (int counter = 0; counter < list.size(); ++counter) {
                if (counter > 0) {
                    result.append(',');
                }
                result.append(list.get(counter).getLanguage());
            }
        } else {
            result.append(context.getResources().getConfiguration().locale);
        }
        return result.toString();
    }

    /**
     * Delegates to DeviceName.
     */
    public static String getDeviceModel() {
        return DeviceName.getDeviceName();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Width and height are in physical pixels from the current display metrics, read fresh on each
     * call.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The cast truncates the density factor: 2.625 becomes 2 and 0.75 becomes 0.
     */
    public static int getScreenDensity(Context context) {
        return (int) context.getResources().getDisplayMetrics().density;
    }

    /**
     * Formatted in the device's default time zone with no zone in the text. The English locale
     * keeps the digits ASCII regardless of user settings.
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        // The Android ID is returned only as its MD5 hex, never raw.
        String m_szAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return md5Creator(m_szAndroidID);
    }

    /**
     * Anything other than landscape, including an undefined orientation, is reported as
     * "portrait".
     */
    public static String getOrientation(@NonNull Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    public static String getSDKVersion(@NonNull Context context) {
        return "1.0.32";
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns lowercase hex.
     * BigInteger drops leading zero bytes, so a digest starting 0x0f prints 31 characters until
     * the loop pads it back to 32. If MD5 is unavailable, the empty result still yields a padded
     * 32-character string.
     */
    private static String md5Creator(String deviceId) {
        MessageDigest digest = null;
        byte[] result = new byte[0];

        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(deviceId.getBytes());
            result = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        BigInteger bigInt = new BigInteger(1, result);
        StringBuilder md5Hex = new StringBuilder(bigInt.toString(16));

        while (md5Hex.length() < 32) {
            md5Hex.insert(0, "0");
        }

        return md5Hex.toString();
    }

    /**
     * Returns the device type we detect
     *
     * @return the device type
     */
    public static String getDeviceType(@NonNull Context context) {
        String deviceType;

        // Maps the UI mode to a label. Normal mode is split into "tablet" or "phone" by the screen
        // diagonal, and modes not listed give "unknown".
        UiModeManager modeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

        if (modeManager != null) {
            int modeType = modeManager.getCurrentModeType();
            switch (modeType) {
                case Configuration.UI_MODE_TYPE_NORMAL:
                    deviceType = isTablet(context) ? "tablet" : "phone";
                    break;
                case Configuration.UI_MODE_TYPE_DESK:
                    deviceType = "desktop";
                    break;
                case Configuration.UI_MODE_TYPE_CAR:
                    deviceType = "car";
                    break;
                case Configuration.UI_MODE_TYPE_TELEVISION:
                    deviceType = "tv";
                    break;
                case Configuration.UI_MODE_TYPE_WATCH:
                    deviceType = "watch";
                    break;
                case Configuration.UI_MODE_TYPE_VR_HEADSET:
                    deviceType = "vr";
                    break;
                default:
                    deviceType = "unknown";
            }
        } else {
            // Without a UiModeManager the type cannot be read, so this is logged and "unknown" is
            // returned.
            Log.d(Mobster.getTAG(), "Device detection error");
            deviceType = "unknown";
        }
        return deviceType;
    }
}
