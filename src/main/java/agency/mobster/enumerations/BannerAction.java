/*
 * Lists banner state changes; getString gives each one's lowercase word, the same words
 * CustomWebViewClient accepts as mobster authorities.
 */
package agency.mobster.enumerations;

/**
 * {@link Enum} for controlling banner state.
 */
public enum BannerAction {
    OPEN,
    CLOSE,
    OPEN_CLOSE,
    READY,
    RELOAD;

    public String getString() {
        switch (this) {
            case OPEN:  return "open";
            case CLOSE: return "close";
            case READY: return "ready";
            case RELOAD: return "reload";
            default:    return "open_close";
        }
    }
}
