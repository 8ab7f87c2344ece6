/*
 * Intent handler choices; fromInt maps ordinals outside 1..3 to UNKNOWN.
 */
package tv.getsee.mobile.media.Apps;

public enum IntentHandlerType {
    UNKNOWN, INTERNAL, DEFAULT, ALWAYS_ASK;

    public static IntentHandlerType fromInt(int x) {
        return (x > 0 && x < values().length) ? values()[x] : UNKNOWN;
    }

}
