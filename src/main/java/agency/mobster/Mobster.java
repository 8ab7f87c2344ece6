package agency.mobster;

import agency.mobster.services.HttpCallTask;
import agency.mobster.utils.OSUtils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The main {@link Mobster} class
 *
 * <h1>Static utility class</h1>
 * <p>Initialization</p>
 * <pre>
 * {@code Mobster.init(BuildConfig.MOBSTER_APP_ID);}
 * </pre>
 *
 */
@SuppressWarnings("WeakerAccess")
public final class Mobster {

    /* Main url: the setting mobster.baseUrl, else the ad server's */
    static final String BASE_URL = System.getProperty("mobster.baseUrl", "https://ads.example/");
    /* Logger tag */
    static final String TAG = "Mobster SDK";

    /* Latitude */
    static double latitude;
    /* Longitude */
    static double longitude;
    /* Accuracy */
    static double accuracy;
    /* Application ID */
    static String appId = null;
    /**
     * Set to true by every setLocation overload and by a successful getLocation, and never reset,
     * so the last coordinates stay in place until overwritten.
     */
    static boolean hasLocation = false;

    /**
     * Static-only holder; the throw also blocks instantiation through reflection.
     */
    private Mobster() {
        throw new RuntimeException("Should not to be initialized");
    }

    /**
     * Initialization. It can be {@code Super class} {@code Application} or {@code first Activity}<br/>
     * <pre>
     * {@code
     * // Extends the Application class
     *
     * public class SampleApplication extends Application {
     *
     *      public void onCreate() {
     *          Mobster.init("your_application_id");
     *      }
     *
     * }
     * }
     * </pre>
     *
     * <br/>
     * <pre>
     * {@code
     * // Extends the Activity class
     *
     * public class SampleActivity extends Activity {
     *
     *      public protected void onCreate(Bundle savedInstanceState) {
     *          super.onCreate(savedInstanceState);
     *          Mobster.init("your_application_id");
     *      }
     *
     * }
     * }
     * </pre>
     *
     * @param appId application id string value
     */
    public static void init(String appId) {
        // Stored as given. UserDataSender copies appId into its query when it is constructed, so
        // init must run before newUserData; send() only checks the field for null.
        Mobster.appId = appId;
    }

    public static boolean isHasLocation() {
        return hasLocation;
    }

    public static String getTAG() {
        return TAG;
    }

    public static String getBaseUrl() {
        return BASE_URL;
    }

    public static double getAccuracy() {
        return accuracy;
    }

    public static double getLatitude() {
        return latitude;
    }

    public static double getLongitude() {
        return longitude;
    }

    public static String getAppId() {
        return appId;
    }

    /**
     * Provide device location without SDK asking for permission
     * Uses your initial code to get location and passes it into SDK's {@link Mobster}
     *
     * <pre>
     * {@code
     * public class SampleActivity extends Activity implements  LocationListener {
     *
     *      protected void onCreate(Bundle savedInstanceState) {
     *          Mobster.init("your_application_id");
     *
     *          LocationManager locationManager = (LocationManager) this
     *                  .getSystemService(Context.LOCATION_SERVICE);
     *
     *          //aquire a location provider
     *          String provider = locationManager.getBestProvider(new Criteria(), false);
     *          Location location = locationManager.getLastKnownLocation(provider);
     *
     *          if(location != null) {
     *              Mobster.setLocation(location);
     *          }
     *      }
     * }
     * }
     * </pre>
     *
     * @param location current user location
     */
    public static void setLocation(@NonNull Location location) {
        // Overwrites any earlier value, whichever path set it.
        hasLocation = true;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
    }

    /**
     * Get last known {@link Location} from the best available provider and store longitude, latitude and accuracy
     *
     * <pre>
     * {@code
     *
     * Mobster.getLocation(context);
     *
     * }
     * </pre>
     *
     * @param context to check permissions and obtain the {@link LocationManager}
     * @see Manifest.permission#ACCESS_COARSE_LOCATION
     * @see Manifest.permission#ACCESS_FINE_LOCATION
     */
    public static void getLocation(@NonNull Context context) {

        // Either coarse or fine permission is enough. With neither, it only logs and the stored
        // values stay unchanged.
        if (!checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                !checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.d(TAG, "Location permission is not registered in manifest.xml");
        } else {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                // enabledOnly is false, so a currently disabled provider may be chosen and its
                // cached fix may be old or absent.
                String provider = locationManager.getBestProvider(new Criteria(), false);
                Location location = locationManager.getLastKnownLocation(provider);

                // With no cached fix, the earlier coordinates and hasLocation are left as they
                // were.
                if (location != null) {
                    hasLocation = true;
                    longitude = location.getLongitude();
                    latitude = location.getLatitude();
                    accuracy = location.getAccuracy(); //TODO Check accuracy NaN or not
                }
            }
        }

    }

    private static boolean checkPermission(Context context, String permission) {

        // Covers permissions held by the calling process or by this app.
        final int res = context.checkCallingOrSelfPermission(permission);

        return (res == PackageManager.PERMISSION_GRANTED);

    }

    /**
     * Provide device location
     *
     * @param latitude  float location
     * @param longitude float location
     * @param accuracy  location accuracy
     */
    public static void setLocation(float latitude, float longitude, float accuracy) {
        // The float arguments are widened to double for storage.
        hasLocation = true;
        Mobster.latitude = latitude;
        Mobster.longitude = longitude;
        Mobster.accuracy = accuracy;
    }

    public static void setLocation(float latitude, float longitude) {
        // Stores 0 as the accuracy when none is given.
        setLocation(latitude, longitude, 0);
    }

    /**
     * Each call starts a fresh query. Setters append rather than replace, so calling setCity twice
     * sends two "city" parameters.
     */
    public static UserDataSender newUserData(Context context) {
        return new UserDataSender(context);
    }

    /**
     * {@link Mobster#newUserData(Context)}<br/>
     * {@code
     * Mobster.newUserData(context)
     * .setBirthDate(new Date())
     * .setAge(22)
     * .setCity("Moscow")
     * .setInterests("music","football","cars")
     * .setLanguage("Rus")
     * .setCountry("Russia")
     * .setSex(UserDataSender.MALE)
     * .send();
     * }
     */
    public static final class UserDataSender {

        /** male */
        public static final int MALE = 0;
        /** female */
        public static final int FEMALE = 1;
        /** male trans */
        public static final int MALE_TRANSEXUAL = 2;
        /** female trans */
        public static final int FEMALE_TRANSEXUAL = 3;

        /* GET parameters query */
        private Uri.Builder builder;

        private UserDataSender(Context context) {
            // appid and uid are fixed here, and later setters only add parameters after them.
            this.builder = Uri.parse(Mobster.BASE_URL + "ud/app").buildUpon()
                    .appendQueryParameter("appid", Mobster.appId)
                    .appendQueryParameter("uid", OSUtils.getDeviceId(context));
        }

        /**
         * male = 0<br/>
         * female = 1<br/>
         * tm = 2<br/>
         * tf = 3<br/>
         * @param sex {@link #MALE}, {@link #MALE_TRANSEXUAL}, {@link #FEMALE}, {@link #FEMALE_TRANSEXUAL}
         */
        @NonNull
        public UserDataSender setSex(@Sex int sex) {
            // No range check at runtime; @Sex is only a lint hint.
            this.builder.appendQueryParameter("sex", String.valueOf(sex));

            return this;
        }

        @NonNull
        public UserDataSender setBirthDate(Date birthDate) {
            if (birthDate != null) {
                // Locale.ENGLISH keeps the digits ASCII on any device locale, e.g. 2000-03-05. A
                // null date adds nothing.
                this.builder.appendQueryParameter("bdate", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(birthDate));
            }
            return this;
        }

        @NonNull
        public UserDataSender setAge(int age) {
            // Zero or negative ages are left out of the query.
            if (age > 0) {
                this.builder.appendQueryParameter("age", String.valueOf(age));
            }

            return this;
        }

        /** Interests are separated by comma*/
        @NonNull
        public UserDataSender setInterests(@NonNull String... interests) {
            // For example, ("music", "cars") gives interests=music,cars, with the comma encoded by
            // the builder. An empty call adds nothing.
            if (interests.length > 0) {
                this.builder.appendQueryParameter("interests", TextUtils.join(",", interests));
            }

            return this;
        }

        @NonNull
        public UserDataSender setCountry(@NonNull String country) {
            this.builder.appendQueryParameter("country", country);

            return this;
        }

        @NonNull
        public UserDataSender setCity(@NonNull String city) {
            this.builder.appendQueryParameter("city", city);

            return this;
        }

        @NonNull
        public UserDataSender setLanguage(@NonNull String language) {
            this.builder.appendQueryParameter("lang", language);

            return this;
        }

        /**
         * Fire and forget, with no result or callback. THREAD_POOL_EXECUTOR lets it run alongside
         * other AsyncTasks instead of queueing serially.
         */
        public void send() {
            if (Mobster.appId == null) {
                Log.w(Mobster.TAG, "Please provide applicationId");
            } else {
                new HttpCallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"GET", builder.toString()});
            }
        }

        /**
         * SOURCE retention means this only guides lint and is gone at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({MALE, FEMALE, MALE_TRANSEXUAL, FEMALE_TRANSEXUAL})
        public @interface Sex {
        }

    }

}
