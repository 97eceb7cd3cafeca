/*
 * Reads msgToolExamples.txt item by item with CffReader and checks that each item is an EXAMPLE
 * whose path has at most six slash-separated parts and whose body parses as Riri, and that the
 * paths arrive already sorted.
 */
package pelvono.cff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;

import pelvono.sm.SmCborBuffer;
import pelvono.util.GuruUtilities;

/**
 * msgToolExamples.txt read as the message tool reads it.
 */
public class CffReaderTest {

	@Test
	public void examplesGiveSortedPathsAndSendableBodies() throws Exception {
		CffReader r = CffReader.getCffReaderFor(new File("msgToolExamples.txt"));
		ArrayList<String> paths = new ArrayList<>();
		CffItemHeader item;
		while ((item = r.getNextItemAndAttributes()) != null) {
			assertEquals("EXAMPLE", item.getName());
			String path = item.getAttributes().getValFor("path");
			assertTrue(path, path.split("/").length <= 6);
			paths.add(path);

			String[] lines = r.readToNextItem().split("\\R");
			int i = 0;
			// Leading // lines are skipped; the first other line must be a topic starting with /,
			// and the line after it is the body.
			while (lines[i].startsWith("//")) {
				i++;
			}
			assertTrue(lines[i], lines[i].startsWith("/"));
			SmCborBuffer body = new SmCborBuffer();
			GuruUtilities.insertRiri(lines[i + 1], body);
			body.rewind();
			assertTrue(body.getOmap() != null);
		}
		ArrayList<String> sorted = new ArrayList<>(paths);
		sorted.sort(null);
		assertEquals(sorted, paths);
		assertTrue(paths.contains("admin/ping") && paths.contains("guru/list objects"));
		assertNull(r.getNextItemAndAttributes());
	}
}
