package pelvono.ritdb;

import static org.junit.Assert.assertEquals;

import java.time.format.DateTimeParseException;

import org.junit.Test;

/**
 * Event time parsing: what the viewer and the archive turn EVENT_DTTM_UTC into.
 */
public class RitdbEventTest {

	static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSS";

	@Test
	public void fourFractionDigitsAreTenthsOfMsInUtcAfterReference() {
		// 2024-05-01T10:00:00Z is 1714557600000 epoch ms; .1234 s is 123.4 ms
		long seq = RitdbEvent.eventTimeOfPattern("2024-05-01T10:00:00.1234", null, PATTERN);
		assertEquals(1714557600123L, seq + RitdbEvent.getEventTimeReferenceMs());
	}

	@Test(expected = DateTimeParseException.class)
	public void textNotOfThePatternThrows() {
		RitdbEvent.eventTimeOfPattern("2024-05-01 10:00:00", null, PATTERN);
	}
}
