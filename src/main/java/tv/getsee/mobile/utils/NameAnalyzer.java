/*
 * Derives episode numbers from a list of file names. toOrderedEpisodes returns a list the same
 * size and order as the input, with null for each non-video entry. It first tries the regex table
 * on each video name. Only if no video yields a number does it fall back to analyzeNames, which
 * takes the first column of digit groups whose values differ across all videos. findEpisodeIndex
 * searches that list for an episode, and getEpisodeIndexByVideoFileIndex maps a position counted
 * among videos only to a position in the full list.
 */
package tv.getsee.mobile.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NameAnalyzer {

    /**
     * Order matters: the first pattern that finds a match decides the episode, so a pattern added
     * earlier can take over names a later one used to handle. They match lowercased names.
     */
    private static final List<Pattern> patterns;

    private static final Logger log = LoggerFactory.getLogger(NameAnalyzer.class);

    static {
        // Each pattern has exactly one capturing group, the episode number; season and total
        // counts are matched without capturing.
        patterns = new ArrayList<>();
        patterns.add(Pattern.compile("^(\\d+) серия"));
        patterns.add(Pattern.compile("\\d+\\.sezon\\.(\\d+)\\.seriya"));
        patterns.add(Pattern.compile("\\d+\\.(\\d+)\\(\\d+\\)"));
        patterns.add(Pattern.compile("\\(\\d+\\.sezon\\.(\\d+)\\.serija\\)"));
        patterns.add(Pattern.compile("\\((\\d+)\\.seriya\\)"));
        patterns.add(Pattern.compile("(\\d+)\\_серия"));
        patterns.add(Pattern.compile("\\((\\d+)\\.seriya\\.iz\\.\\d+\\)"));
        patterns.add(Pattern.compile("\\.s\\d+\\.s(\\d+)"));
        patterns.add(Pattern.compile("\\[(\\d+)\\]"));
        patterns.add(Pattern.compile("\\(\\d+\\.sezon\\.(\\d+)\\.seriya\\.iz\\.\\d+\\)"));
        patterns.add(Pattern.compile("s\\d+e(\\d+)"));
        patterns.add(Pattern.compile("\\d+x(\\d+)"));
        patterns.add(Pattern.compile("\\((\\d+)\\.seria\\.iz\\.\\d+\\)"));
        patterns.add(Pattern.compile("\\((\\d+)\\.serija\\)"));
        patterns.add(Pattern.compile("^(\\d+)\\."));
        patterns.add(Pattern.compile("^(\\d+) \\- "));
        patterns.add(Pattern.compile("\\((\\d+)\\.serija\\.iz\\.\\d+\\)"));
        patterns.add(Pattern.compile("\\((\\d+) серия из \\d+\\)"));
        patterns.add(Pattern.compile("\\.seriya\\.(\\d+)"));
        patterns.add(Pattern.compile("\\d сезон\\. (\\d+) серия"));
        patterns.add(Pattern.compile("sez\\.\\d+\\.ser\\.(\\d+)"));
        patterns.add(Pattern.compile("\\[(\\d+)_of_\\d+\\]"));
        patterns.add(Pattern.compile("s \\d+ ep (\\d+)"));
        patterns.add(Pattern.compile("s\\d+ e(\\d+)"));
        patterns.add(Pattern.compile("(\\d+)v\\d+"));
        patterns.add(Pattern.compile("v\\d+e(\\d+)"));
        patterns.add(Pattern.compile("\\d+ сезон (\\d+) серия"));
        patterns.add(Pattern.compile("\\(\\d+\\.sezon\\.(\\d+)\\.vypusk\\)"));
        patterns.add(Pattern.compile("\\d+ сезон\\.(\\d+) выпуск"));
        patterns.add(Pattern.compile("\\((\\d+)\\.vypusk\\)"));
        patterns.add(Pattern.compile("(\\d+)\\.ser\\.iz\\.\\d+"));
        patterns.add(Pattern.compile(" ep\\.(\\d+)"));
        patterns.add(Pattern.compile("s\\d+\\.e(\\d+)"));
        patterns.add(Pattern.compile("\\d+-(\\d+)\\."));
    }

    private NameAnalyzer() {/* not used */}

    /**
     * Returns the position in allNames of the n-th video file, counting videos from zero and
     * skipping other names. Example: ["a.txt", "b.mkv", "c.mkv"] with videoFileIndex 1 returns 2.
     * Returns -1 when there are fewer videos than that.
     */
    public static int getEpisodeIndexByVideoFileIndex(Integer videoFileIndex, List<String> allNames) {
        if (videoFileIndex == null) return -1;
        if (allNames == null) return -1;
        if (allNames.isEmpty()) return -1;
        int videoFileCounter = 0;
        for (int i = 0; i < allNames.size(); i++) {
            String name = allNames.get(i);
            if (!GetSeeUtils.isVideoFile(name)) continue;
            int value = videoFileCounter++;
            if (videoFileIndex != value) continue;
            return i;
        }
        return -1;
    }

    /**
     * indexOf compares with equals, so a null episodeToFind finds the first null slot, which is a
     * non-video name or a video with no number. Returns -1 when nothing matches or the names
     * cannot be analyzed.
     */
    public static int findEpisodeIndex(Integer episodeToFind, List<String> allNames) {
        List<Integer> orderedEpisodes = toOrderedEpisodes(allNames);
        if (orderedEpisodes == null) return -1;
        return orderedEpisodes.indexOf(episodeToFind);
    }

    public static List<Integer> toOrderedEpisodes(List<String> allNames) {
        if (allNames == null) return null;
        if (allNames.isEmpty()) return null;
        try {
            List<Integer> episodes = new ArrayList<>();
            for (String videoName : allNames) {
                if (!GetSeeUtils.isVideoFile(videoName)) {
                    episodes.add(null);
                    continue;
                }
                episodes.add(parseEpisode(videoName));
            }
            // One regex hit is enough to keep this list, even if the other videos are left as
            // null.
            for (Integer video : episodes) {
                // if there is at least one number it means that episode numbers are derived from filenames
                if (video != null) return episodes;
            }
            return analyzeNames(allNames);
        } catch (Exception e) {
            log.error("exception analyzing names", e);
            return null;
        }
    }

    /**
     * Patterns are tried in list order. A pattern that matches but captures a non-numeric group is
     * skipped. Example: "Show.S01E05.mkv" becomes "show.s01e05.mkv"; no earlier pattern matches
     * it, then s\d+e(\d+) captures "05", giving 5.
     */
    private static Integer parseEpisode(String name) {
        for (Pattern pattern : patterns) {
            String lowerCaseName = name.toLowerCase();
            Matcher matcher = pattern.matcher(lowerCaseName);
            if (!matcher.find()) continue;
            String value = matcher.group(1);
            if (!GetSeeUtils.isNumeric(value)) continue;
            return new Integer(value);
        }
        return null;
    }

    /**
     * Fills video slots in order with the values from processNames and non-video slots with null.
     * If processNames finds no usable column, every slot is null.
     */
    private static List<Integer> analyzeNames(List<String> allNames) {
        try {
            List<Integer> result = new ArrayList<>();
            List<String> onlyVideos = new ArrayList<>();
            for (String name : allNames) {
                if (!GetSeeUtils.isVideoFile(name)) continue;
                onlyVideos.add(name);
            }
            Integer[] validValues = processNames(onlyVideos);
            int episode = 0;
            for (String name : allNames) {
                if (!GetSeeUtils.isVideoFile(name)) {
                    result.add(null);
                    continue;
                }
                if (validValues != null && episode < validValues.length) {
                    int value = episode++;
                    result.add(validValues[value]);
                    continue;
                }
                result.add(null);
            }
            return result;
        } catch (Exception ex) {
            log.error("Exception parsing episodes from filenames "+allNames, ex);
            return null;
        }
    }

    private static Integer[] processNames(List<String> onlyVideos) {
        String[][] matrix = new String[onlyVideos.size()][];
        for (int i = 0; i < onlyVideos.size(); i++) {
            String name = onlyVideos.get(i);
            // Each run of non-digits becomes one space, so only the digit groups stay. Example:
            // "Show 2 - 01.mkv" gives ["2", "01"]. A name without digits gives [""], which
            // Integer.valueOf rejects.
            String[] split = name.replaceAll("[^0-9]+", " ").trim().split(" ");
            matrix[i] = split;
        }
        return filterEpisodes(matrix);
    }

    /**
     * Takes the first column in which no two names share a value, with the column count taken from
     * the first row. Example: rows ["2","01"] and ["2","02"]: column 0 holds {2, 2} and is
     * skipped, and column 1 returns [1, 2] in name order, unsorted.
     */
    private static Integer[] filterEpisodes(String[][] onlyNumbers) {
        if (onlyNumbers.length == 0) return null;
        int columns = onlyNumbers[0].length;
        for (int column = 0; column < columns; column++) {
            Integer[] candidates = new Integer[onlyNumbers.length];
            for (int row = 0; row < onlyNumbers.length; row++) {
                candidates[row] = Integer.valueOf(onlyNumbers[row][column]);
            }
            Set<Integer> set = new HashSet<>(Arrays.asList(candidates));
            // A smaller set than array means at least one duplicate, so this column cannot tell
            // episodes apart.
            if (candidates.length != set.size()) continue;
            return candidates;
        }
        return null;
    }
}
