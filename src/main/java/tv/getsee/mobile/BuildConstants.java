package tv.getsee.mobile;

/**
 * Build settings. They are read from system properties (not compile-time constants), so a run can point
 * the app at other servers; the defaults point at this machine.
 */
public class BuildConstants {

	public static String FlurryProjectId = System.getProperty("getsee.flurryProjectId", "GETSEE_FLURRY_PROJECT");

	public static String MobsterAppId = System.getProperty("getsee.mobsterAppId", "GETSEE_MOBSTER_APP");

	public static String CatalogServletHost = System.getProperty("getsee.catalogHost", "http://127.0.0.1:8091");
}
