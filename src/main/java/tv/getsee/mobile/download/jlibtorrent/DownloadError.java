/*
 * Defines the fixed download error cases, each pairing a numeric code (1 to 3) with a user-facing
 * message text that callers read through the two getters.
 */
package tv.getsee.mobile.download.jlibtorrent;

public enum DownloadError {
    ALREADY_EXIST(
            1,
            "Раздача уже загружена или загружается!"
    ),

    NO_FREE_SPACE(
            2,
            "Недостаточно места для загрузки"
    ),

     ALLOW_3G(
            3,
            "Загрузка начнется при подключении к WiFi. Вы можете включить функцию загрузки через мобильный интернет в настройках приложения."
    );

    private final int code;
    private final String message;

    DownloadError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
