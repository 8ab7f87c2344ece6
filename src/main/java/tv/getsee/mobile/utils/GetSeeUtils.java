/*
 * Static helpers that classify file names into video, text, image, audio and subtitle groups by
 * extension. They also check numeric strings, parse hour/minute duration strings with Cyrillic
 * markers into milliseconds, and report free bytes on a filesystem path. Every extension check
 * funnels through one method that tests the text after the last dot, lowercased. Duration parsing
 * and disk queries catch exceptions and return 0.
 */
package tv.getsee.mobile.utils;

import android.os.Build;
import android.os.StatFs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GetSeeUtils {
    private static final Logger log = LoggerFactory.getLogger(GetSeeUtils.class);

    /**
     * All entries are lowercase to match the lowercased extension that haveExtension looks up.
     */
    private final static Set<String> VIDEO_EXTENSIONS = new HashSet<String>(Arrays.asList("3g2", "3gp", "3gp2", "3gpp",
            "amv", "asf", "avi", "avs", "divx", "evo", "f4v", "flv", "gvi", "hdmov", "ifo", "k3g", "m2t", "m2ts", "mkv",
            "mk3d", "mov", "mp2v", "mp4",
            "mpe", "mpeg", "mpg", "mpv2", "mqv", "mts", "mtv", "nsv", "ogm", "ogv", "qt", "rm", "rmvb", "rv", "skm",
            "tp", "tpr", "ts", "vob", "webm", "wm",
            "wmp", "wmv", "m4v"));

    private final static Set<String> TEXT_EXTENSIONS = new HashSet<String>(Arrays.asList("txt"));
    private final static Set<String> IMAGE_EXTENSIONS = new HashSet<String>(Arrays.asList("png", "gif", "jpg", "jpeg"));
    private final static Set<String> AUDIO_EXTENSIONS = new HashSet<String>(Arrays.asList("a52", "aac", "ac3", "aif",
            "aifc", "aiff", "alac", "amr", "ape", "au", "cda", "dts", "fla", "flac", "m1a", "m2a",
            "m4a", "m4b", "m4p", "mid", "mka", "mp1", "mp2", "mp3", "mpa", "mpc", "mpp", "mp+", "nsa", "ofr", "ofs",
            "oga", "ogg", "ra", "snd", "spx", "tta", "wav",
            "wave", "wma", "wv"));

    /**
     * "txt" appears here and in TEXT_EXTENSIONS, so a .txt name counts as both text and subtitle.
     */
    private final static Set<String> SUBTITLES_EXTENSIONS = new HashSet<String>(Arrays.asList("ass", "idx", "lrc",
            "mks", "psb", "rt", "s2k", "smi", "smil", "srt", "ssa", "ssf", "sub", "txt", "usf"));

    // hours and minutes, e.g. "1ч 30мин", or minutes alone, e.g. "45мин"
    private final static Pattern TIME_PATTERN = Pattern.compile("^(?:(\\d++)[ч,.\\s]*)?(\\d++)(?!\\s*ч)[мин,.\\s]*");

    private GetSeeUtils() {
    }


    public static boolean haveExtension(final Set<String> extensions, final String fileName) {
        // split drops trailing empty strings, so "movie." yields one part and returns false, as
        // does a name with no dot. ".mkv" splits to ["", "mkv"] and matches; "a.b.MP4" matches
        // through "mp4".
        final String[] parts = fileName.split("\\.");

        if (parts.length < 2) {
            return false;
        }

        return extensions.contains(parts[parts.length - 1].toLowerCase());
    }

    public static boolean isVideoFile(final String fileName) {
        return haveExtension(VIDEO_EXTENSIONS, fileName);
    }

    public static boolean isTextFile(final String fileName) {
        return haveExtension(TEXT_EXTENSIONS, fileName);
    }

    public static boolean isImageFile(final String fileName) {
        return haveExtension(IMAGE_EXTENSIONS, fileName);
    }

    public static boolean isAudioFile(final String fileName) {
        return haveExtension(AUDIO_EXTENSIONS, fileName);
    }

    public static boolean isSubtitleFile(final String fileName) {
        return haveExtension(SUBTITLES_EXTENSIONS, fileName);

    }

    /**
     * matches() needs the whole string to fit: "42" and "-3.5" pass, while "+1", ".5", "1." and ""
     * fail.
     */
    public static boolean isNumeric(final String str) {
        if (str == null) {
            return false;
        }
        return str.matches("-?\\d+(\\.\\d+)?"); //match a number with optional '-' and decimal.
    }

    /**
     * "1ч 30мин" gives 3,600,000 + 1,800,000 = 5,400,000 ms and "45мин" gives 2,700,000 ms. Hours
     * alone, "2ч", give 0; null, no match or digits too large for a long also give 0.
     */
    public static long stringToMillis(final String time) {
        long result = 0;
        try {
            if (time != null) {
                final Matcher matcher = TIME_PATTERN.matcher(time);
                // The ^ anchor lets find succeed only at the start of the string. For "2ч", the
                // lookahead stops the minutes group from taking a digit that is followed by ч, so
                // nothing matches.
                if (matcher.find()) {
                    final String hours = matcher.group(1);
                    final String minutes = matcher.group(2);
                    // Digits beyond the long range make Long.valueOf throw NumberFormatException,
                    // which the catch below turns into 0.
                    result = TimeUnit.HOURS.toMillis(hours == null ? 0 : Long.valueOf(hours))
                            + TimeUnit.MINUTES.toMillis(Long.valueOf(minutes));
                }
            }
        } catch (final Exception e) {
            log.warn("exception on parse time string {}", time, e);
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public static long diskSpaceAvailable(final String patch) {
        long result;
        try {
            final StatFs fs = new StatFs(patch);
            // From API 18, getAvailableBytes is used. Older versions multiply block size by free
            // block count, widening both to long first so the product of two ints cannot overflow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                result = fs.getAvailableBytes();
            } else {
                result = (long) fs.getBlockSize() * (long) fs.getAvailableBlocks();
            }
        } catch (final Exception e) {
            log.error("Failed to get available disk space: {}", e);
            result = 0;
        }
        return result;
    }

}
