/*
 * An empty utility class with no fields or methods.
 */
package tv.getsee.mobile.utils;

public class DbHelperUtils {
}
