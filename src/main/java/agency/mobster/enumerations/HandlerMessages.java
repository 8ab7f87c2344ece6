/*
 * Integer message codes; the only constant, WHAT_BANNER_DATA, carries 100, returned by
 * getEnumValue.
 */
package agency.mobster.enumerations;

public enum HandlerMessages {
    WHAT_BANNER_DATA(100);

    final private int enumValue;

    HandlerMessages(int enumValue) {
        this.enumValue = enumValue;
    }

    // Get the set integer.
    public int getEnumValue() {
        return enumValue;
    }
}
