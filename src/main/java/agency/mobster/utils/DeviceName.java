/*
 * Builds a display name from the build's manufacturer and model, without repeating the
 * manufacturer when the model already starts with it.
 */
package agency.mobster.utils;

import android.os.Build;

/**
 * The device's market name: manufacturer and model, e.g. "Samsung SM-G960F".
 */
public class DeviceName {

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test ignores case: manufacturer "google" with model "google Pixel" gives
        // "Google Pixel", not "Google google Pixel".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        // An empty string is returned as is, so charAt(0) is never reached on it.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
