/*
 * Checks that XCategory.updateChart fills its own panel's chart from a reply omap, reading the
 * values list two items at a time as a series name and its count.
 */
package pelvono.ritdbcharts;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.knowm.xchart.CategoryChart;

import ri.core.container.OrderedMap;

import pelvono.ritdbcharts.xcharts.XCategory;
import pelvono.sm.SmCborBuffer;

/**
 * The bar charts' rule: a reply's values are name/count pairs, each its own series.
 */
public class XCategoryTest {

	@Test
	public void eachNameCountPairIsASeriesAtTheNextXAndANameWithoutCountIsLeftOut() {
		OrderedMap ui = new OrderedMap(true);
		ui.put("xTitle", "pass  fail");
		XCategory bars = new XCategory();
		CategoryChart chart = (CategoryChart)bars.getPanel(ui).getChart();
		SmCborBuffer reply = new SmCborBuffer();
		reply.startOmap("pf");
		reply.put("values");
		reply.put(new ArrayList<String>(Arrays.asList("P", "8", "F", "17", "x")));
		reply.end();
		bars.updateChart(reply.getOmap());
		assertEquals("[P, F]", chart.getSeriesMap().keySet().toString());
		// P takes x 0 and F takes x 1; the trailing "x" has no count after it, so no third series
		// appears.
		assertEquals(Arrays.asList(1), chart.getSeriesMap().get("F").getXData());
		assertEquals(Arrays.asList(17), chart.getSeriesMap().get("F").getYData());
	}
}
