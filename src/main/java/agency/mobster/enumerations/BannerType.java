package agency.mobster.enumerations;

/**
 * {@link Enum} for the banner type.
 *
 * INLINE - default
 */
public enum BannerType {
    INLINE,
    FLEX;

    public String getType() {
        switch (this) {
            case FLEX:  return "flex";
            // INLINE and any unlisted constant give "inline".
            default:    return "inline";
        }
    }
}
