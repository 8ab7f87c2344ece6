package tv.getsee.mobile.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import tv.getsee.mobile.HostRunner;

/** The episode a file name holds, by which a download or a stream finds the file of an episode. */
@RunWith(HostRunner.class)
public class NameAnalyzerTest {

	private static int fileOfEpisode2(String... names) {
		return NameAnalyzer.findEpisodeIndex(2, Arrays.asList(names));
	}

	@Test
	public void theEpisodeIsTakenAndNotTheTotal() {
		assertEquals(1, fileOfEpisode2("Show (1.seria.iz.3).avi", "Show (2.seria.iz.3).avi", "Show (3.seria.iz.3).avi"));
		assertEquals(1, fileOfEpisode2("Шоу (1 серия из 3).avi", "Шоу (2 серия из 3).avi", "Шоу (3 серия из 3).avi"));
		assertEquals(1, fileOfEpisode2("Show [1_of_3].avi", "Show [2_of_3].avi", "Show [3_of_3].avi"));
	}

	@Test
	public void everyDigitOfTheEpisodeCounts() {
		assertEquals(1, NameAnalyzer.findEpisodeIndex(12, Arrays.asList("Show (11.serija).avi", "Show (12.serija).avi")));
	}

	@Test
	public void capitalisedNamesMatchTheirPattern() {
		// the dates would otherwise be taken for the episodes
		assertEquals(1, fileOfEpisode2("Show 2019-03-01 S 1 Ep 1.avi", "Show 2019-03-08 S 1 Ep 2.avi"));
		assertEquals(1, fileOfEpisode2("Show 2019-03-01 S1 E1.avi", "Show 2019-03-08 S1 E2.avi"));
		assertEquals(1, fileOfEpisode2("Show.2019-03-01.Seriya.1.avi", "Show.2019-03-08.Seriya.2.avi"));
		assertEquals(1, fileOfEpisode2("Show.1280x720.S01E01.avi", "Show.1280x720.S01E02.avi"));
	}
}
