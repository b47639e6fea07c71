import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FitTest extends GuiTestBase {

	/**
	 * sedBounds[0] is SED 0's U min, U max, U step, N min, N max and N step, so this check only
	 * holds while SED 0 is loaded.
	 */
	static void assertOnGrid(float u, float n) {
		assertTrue("U " + u, u >= Vars.sedBounds[0][0] && u <= Vars.sedBounds[0][1]);
		assertTrue("N " + n, n >= Vars.sedBounds[0][3] && n <= Vars.sedBounds[0][4]);
	}

	@Test
	public void fitEndsOnTheGridAtItsLowEdges() {
		onEdt(() -> {
			// no ion used: every grid point fits
			assertFalse(Float.isNaN(Vars.chiMinChi));
			assertOnGrid(Vars.chiMinU, Vars.chiMinN);
			// best fit at the grid point log U -3.0, log N 19.0
			measureAt(0, 1, "C IV", "He I", "O VI", "Si IV");
			assertFalse(Float.isNaN(Vars.chiMinChi));
			assertOnGrid(Vars.chiMinU, Vars.chiMinN);
			assertNear("U", -3f, Vars.chiMinU, 0.5f);
			assertNear("N", 19f, Vars.chiMinN, 0.5f);
		});
	}

	@Test
	public void contoursOfOneIonStayOnTheGrid() {
		onEdt(() -> {
			measure("C IV", 15f, 17f, 0.5f, 0.5f);
			assertTrue(Vars.pnlPlot.writeEPS().contains("%SaveData:"));
			for (float[] point : Vars.chiContour[0]) {
				assertOnGrid(point[0], point[1]);
			}
		});
	}

	/** Checks an ion's table row: the observed value on the model's side, and the model's offset in that side's sigmas. */
	void assertRow(String name, float low, float high, float minus, float plus, boolean two) {
		String text = gui.txtData.getText();
		int start = text.indexOf("\n" + name + "\t") + 1;
		String[] f = text.substring(start, text.indexOf('\n', start)).split("\t");
		// One solution puts model, observed and sigma in columns 1 to 3; two solutions put them in
		// 3 to 5.
		double model = Double.parseDouble(f[two ? 3 : 1]);
		double observed = Double.parseDouble(f[two ? 4 : 2]);
		double sigma = Double.parseDouble(f[two ? 5 : 3]);
		// The table's linear units are the column divided by 1e12.
		double lo = Math.pow(10, low) / 1e12, hi = Math.pow(10, high) / 1e12;
		double expected = Math.max(lo, Math.min(model, hi));
		assertEquals(expected, observed, expected * 1e-4);
		// The table prints two decimals, hence 0.011. A model of 17.1 above a range ending at
		// 16.6, with plus 0.1, gives (17.1 - 16.6) / 0.1 = 5.
		assertEquals((Math.log10(model) - Math.log10(expected)) / (model > hi ? plus : minus), sigma, 0.011);
	}

	@Test
	public void tableListsObservedValueOnTheModelsSide() {
		onEdt(() -> {
			// one ion: the fit puts its model inside the measured range
			measure("C IV", 16.55f, 16.6f, 0.1f, 0.1f);
			assertTrue(gui.txtData.getText(), gui.txtData.getText().matches("(?s).*\nC IV\t[0-9.]+\t[0-9.]+\t0\\.00\n.*"));
			assertRow("C IV", 16.55f, 16.6f, 0.1f, 0.1f, false);
			// other ions hold the fit at log U -1.5, log N 21, where C IV's model is above its range
			measureAt(3, 5, "N V", "O VI", "Si IV");
			// Unequal errors show which one divides. A range 1 dex below the model uses plus 0.2;
			// a range 1 dex above uses minus 0.2.
			float c4 = column("C IV", 3, 5);
			measure("C IV", c4 - 1f, c4 - 0.9f, 0.1f, 0.2f);
			assertRow("C IV", c4 - 1f, c4 - 0.9f, 0.1f, 0.2f, false);
			measure("C IV", c4 + 0.9f, c4 + 1f, 0.2f, 0.1f);
			assertRow("C IV", c4 + 0.9f, c4 + 1f, 0.2f, 0.1f, false);
			gui.chkTwoParams.doClick();
			assertRow("C IV", c4 + 0.9f, c4 + 1f, 0.2f, 0.1f, true);
			// Measured at its own column, so its sigma is about 0.
			assertRow("O VI", column("O VI", 3, 5), column("O VI", 3, 5), 0.05f, 0.05f, true);
		});
	}
}
