package pelvono.ritdb;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import pelvono.sm.SmOmap;

/**
 * One event as published by a source: an optional metadata omap and the event omap.
 * Event times are sequence times: milliseconds after getEventTimeReferenceMs().
 */
public class RitdbEvent {

	/**
	 * Epoch ms of sequence 0: the Unix epoch, so a sequence time is the event's epoch ms.
	 */
	private static final long _eventTimeReferenceMs = 0L;

	private SmOmap _metadata;
	private SmOmap _event;

	/**
	 * @param metadata metadata omap sent before the event, or null
	 * @param event event omap
	 */
	public RitdbEvent(SmOmap metadata, SmOmap event) {
		_metadata = metadata;
		_event = event;
	}

	/**
	 * Field value: the event's entry, else the metadata's, else null.
	 */
	public Object get(String name) {
		if (_event != null && _event.containsKey(name))
			return _event.get(name);
		if (_metadata != null)
			return _metadata.get(name);
		return null;
	}

	/**
	 * Sequence time of a date text, e.g. "2024-05-01T10:00:00.1234" with pattern
	 * "yyyy-MM-dd'T'HH:mm:ss.SSSS" (SSSS is the fraction of a second, here 123.4 ms).
	 * Throws DateTimeParseException when the text does not match.
	 *
	 * @param text date text
	 * @param zone zone the text is in; null means UTC
	 * @param pattern java.time pattern of the text
	 * @return milliseconds after getEventTimeReferenceMs()
	 */
	public static long eventTimeOfPattern(String text, ZoneId zone, String pattern) {
		LocalDateTime t = LocalDateTime.parse(text, DateTimeFormatter.ofPattern(pattern));
		return t.atZone(zone == null ? ZoneOffset.UTC : zone).toInstant().toEpochMilli() - _eventTimeReferenceMs;
	}

	/**
	 * @return epoch ms of sequence time 0
	 */
	public static long getEventTimeReferenceMs() {
		return _eventTimeReferenceMs;
	}
}
