/*
 * Checks the main window, each case on a fresh window from GuiTestBase and on the event thread:
 * start-up names and layout, fits to measurements, the three fit check boxes, choosing, importing
 * and deleting SEDs, the EPS page and a full save-and-open round trip. Measurements are copied
 * from the loaded SED's own grid columns, so the fit should land near the grid point they came
 * from. With the first SED spanning log U -3 to 0 and log N 18.5 to 23 in steps of 0.5, grid point
 * (3, 5) is log U -1.5, log N 21.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class NVUAppGuiTest extends GuiTestBase {
	/**
	 * Four ions from four elements, all measured at one grid point.
	 */
	static final String[] IONS = {"C IV", "He I", "O VI", "Si IV"};

	@Test
	public void startBuildsWindowFromDefaultDataAndFits() {
		onEdt(() -> {
			// 3 plasma rows plus 169 element stages, the last of which, index 171, is Fe XXVI.
			assertEquals(172, gui.pnlN.length);
			int c4 = ion("C IV");
			assertEquals("C IV", gui.pnlN[c4].getName());
			assertEquals("C4", gui.pnlN[c4].nameCldy);
			assertEquals("CIV", Vars.ionNamePS[c4]);
			assertEquals("Fe XXVI", Vars.ionName[171]);
			assertEquals(2, gui.cmbSED.getItemCount());
			assertEquals("standin_U-3_0.txt", gui.cmbSED.getItemAt(0));
			assertEquals("standin_U-2_1.txt", gui.cmbSED.getItemAt(1));
			// Lower U, upper U, U step, lower N, upper N and N step of the first SED.
			assertArrayEquals(new float[] {-3f, 0f, 0.5f, 18.5f, 23f, 0.5f}, Vars.sedBounds[0], 1e-5f);
			assertTrue(gui.lblChiU.getText(), gui.lblChiU.getText().matches("U\u2081=-?\\d+\\.\\d{3}"));
			// With no ion in use every grid point fits equally, at zero.
			assertEquals("\u03a7\u00b2=0.000", gui.lblChiChi.getText());
			assertTrue(gui.txtData.getText().startsWith("File:\t\nSED:\tstandin_U-3_0.txt\n"));
		});
	}

	@Test
	public void measurementsFitTheirGridPoint() {
		onEdt(() -> {
			measureAt(3, 5, IONS);
			// -3 + 3 × 0.5 = -1.5 in log U and 18.5 + 5 × 0.5 = 21 in log N.
			assertNear("U", -1.5f, label(gui.lblChiU), 0.5f);
			assertNear("N", 21f, label(gui.lblChiN), 0.5f);
			for (String name : IONS) {
				assertTrue(gui.txtData.getText().contains("\n" + name + "\t"));
			}
			int he1 = ion("He I");
			// Helium is element 1, and a used row is coloured with its element's hue.
			assertEquals(Color.getHSBColor(Vars.elemHue[1], 1, 0.8f), gui.pnlN[he1].chkUse.getForeground());
			// Log mode is the default, so the field shows the grid value itself.
			assertEquals("" + column("He I", 3, 5), gui.pnlN[he1].txtN.getText());
		});
	}

	@Test
	public void twoSolutionsBoxFitsTwoSolutions() {
		onEdt(() -> {
			measureAt(3, 5, IONS);
			// Before two-solution mode the second labels show only their prefix.
			assertEquals("U\u2082=", gui.lblChiU2.getText());
			gui.chkTwoParams.doClick();
			assertTrue(Vars.twoParams);
			assertTrue(gui.lblChiU2.getText(), gui.lblChiU2.getText().matches("U\u2082=-?\\d+\\.\\d{3}"));
			assertTrue(gui.txtData.getText().contains("Nmod1\tNmod2"));
		});
	}

	@Test
	public void linearChiSquareBoxChangesTheFit() {
		onEdt(() -> {
			measureAt(3, 5, IONS);
			// C IV is moved 0.5 dex off its grid value with 0.05 errors, so the best χ² is not
			// zero and depends on how it is summed.
			float v = column("C IV", 3, 5) + 0.5f;
			measure("C IV", v, v, 0.05f, 0.05f);
			float logChi = Vars.chiMinChi;
			gui.chkChiLin.doClick();
			assertTrue(Vars.chiLin);
			assertNotEquals(logChi, Vars.chiMinChi, 1e-3f);
			gui.chkChiLin.doClick();
			// Switching back restores exactly the log χ².
			assertEquals(logChi, Vars.chiMinChi, 1e-6f);
		});
	}

	@Test
	public void linearDataBoxShowsFieldsInLinearUnits() {
		onEdt(() -> {
			measure("C IV", 16.55f, 16.6f, 0.1f, 0.1f);
			CDenPanel row = gui.pnlN[ion("C IV")];
			gui.chkDataLin.doClick();
			// The linear fields are expected to hold the values divided by 1e12.
			assertNear("upper", (float) Math.pow(10, 16.6) / 1e12f, Float.parseFloat(row.txtN.getText()), 1f);
			assertNear("lower", (float) Math.pow(10, 16.55) / 1e12f, Float.parseFloat(row.txtNlow.getText()), 1f);
			assertNear("minus", (float) (Math.pow(10, 16.55) - Math.pow(10, 16.45)) / 1e12f, Float.parseFloat(row.txtMinus.getText()), 1f);
			// typing linear values and back to log
			row.txtN.setText("50000");
			row.txtN.postActionEvent();
			gui.chkDataLin.doClick();
			assertNear("log upper", (float) Math.log10(5e16), Float.parseFloat(row.txtN.getText()), 1e-4f);
		});
	}

	@Test
	public void chooserLoadsTheChosenSed() {
		onEdt(() -> {
			gui.cmbSED.setSelectedIndex(1);
			assertEquals(1, Vars.sedNum);
			// The second SED has 7 U points and 20 N points per ion.
			assertEquals(7, Vars.Ndata[0].length);
			assertEquals(20, Vars.Ndata[0][0].length);
			assertArrayEquals(new float[] {-2f, 1f, 18.5f, 23.25f}, Vars.pnlPlot.dataBounds, 1e-5f);
			// the stand-in's temperature is 10^(3.9 + 0.1 (log U + 3)) throughout each model
			assertEquals(4.0f, Vars.Ndata[0][0][10], 1e-3f);
			assertEquals(4.3f, Vars.Ndata[0][6][10], 1e-3f);
			assertTrue(Vars.xMin >= -2f);
			assertTrue(gui.txtData.getText().contains("SED:\tstandin_U-2_1.txt"));
		});
	}

	@Test
	public void importAddsTheCloudyOutputAsSed() throws Exception {
		File small = new File(getClass().getResource("/standin_small.txt").toURI());
		onEdt(() -> {
			gui.importSED(small);
			assertEquals(3, Vars.numSeds);
			assertEquals("standin_small.txt", Vars.sedFilename[2]);
			assertArrayEquals(new float[] {-1f, -0.5f, 0.5f, 18.5f, 19f, 0.5f}, Vars.sedBounds[2], 1e-5f);
			assertEquals(3, gui.cmbSED.getItemCount());
			// Importing adds the SED without changing the selection.
			assertEquals(0, gui.cmbSED.getSelectedIndex());
			gui.cmbSED.setSelectedIndex(2);
			assertEquals(2, Vars.Ndata[0].length);
			assertEquals(2, Vars.Ndata[0][0].length);
			// Two by two grid points of the imported SED, read from its temperature column.
			assertEquals(4.1f, Vars.Ndata[0][0][1], 1e-3f);
			assertEquals(4.15f, Vars.Ndata[0][1][0], 1e-3f);
			// a column grows with depth
			assertTrue(Vars.Ndata[ion("C IV")][0][1] > Vars.Ndata[ion("C IV")][0][0]);
		});
	}

	@Test
	public void deleteRemovesTheChosenSedAndLoadsTheFirst() throws Exception {
		onEdt(() -> {
			// Deletes the selected SED, index 0, so the second becomes the only one.
			gui.btnDelete.doClick();
			assertEquals(1, Vars.numSeds);
			assertEquals("standin_U-2_1.txt", Vars.sedFilename[0]);
			assertEquals(1, gui.cmbSED.getItemCount());
			assertEquals(0, Vars.sedNum);
			assertEquals(20, Vars.Ndata[0][0].length);
			assertEquals(4.0f, Vars.Ndata[0][0][0], 1e-3f);
			// the last SED stays
			gui.btnDelete.doClick();
			assertEquals(1, Vars.numSeds);
		});
		// Checked after the event-thread job: 64 bytes plus 4 bytes per float for 172 rows over
		// the remaining 7 × 20 grid.
		assertEquals(64 + 4 * 172 * 7 * 20, Files.size(new File(System.getProperty("java.io.tmpdir"), "Outflow.tmp").toPath()));
	}

	/** The points of a path that the EPS defines under this name. */
	static java.util.List<String> points(String page, String name) {
		// Finds the "/name{newpath … }def" definition and collects each coordinate pair written
		// before moveto or lineto.
		int start = page.indexOf("\n/" + name + "{newpath");
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(" (\\S+ \\S+) (moveto|lineto)").matcher(page.substring(start, page.indexOf("}def", start)));
		java.util.List<String> list = new java.util.ArrayList<String>();
		while (m.find()) list.add(m.group(1));
		return list;
	}

	@Test
	public void savedEpsBoxesTheRotatedPageAndEachBandEndsAtItsOwnLines() {
		onEdt(() -> {
			// no ion shown
			String page = Vars.pnlPlot.writeEPS();
			// A US letter page in points, 612 by 792.
			assertTrue(page.startsWith("%!PS-Adobe-3.0\n%%BoundingBox: 0 0 612 792\n"));
			assertTrue(page.contains("\n%%PageBoundingBox: 0 0 612 792\n"));
			// an error of 0: that side of the band is the measured line itself
			measure("C IV", 15f, 17f, 0.5f, 0f);
			page = Vars.pnlPlot.writeEPS();
			assertTrue(points(page, "contCIV").containsAll(points(page, "measUppCIV")));
			measure("C IV", 15f, 17f, 0f, 0.5f);
			page = Vars.pnlPlot.writeEPS();
			assertTrue(points(page, "contCIV").containsAll(points(page, "measLowCIV")));
		});
	}

	@Test
	public void saveAndOpenRestoreTheSession() throws Exception {
		// The EPS stays on disk across the restart below.
		File eps = new File("target/session.eps");
		String[] saved = new String[4];
		onEdt(() -> {
			measureAt(3, 5, "C IV", "He I", "O VI");
			gui.chkTwoParams.doClick();
			gui.chkLogFixed.setSelected(true);
			Vars.pnlPlot.Tx = -1.5f;
			Vars.pnlPlot.Vx = 2f;
			Vars.pnlPlot.Ty = 21f;
			Vars.pnlPlot.Vy = 3f;
			Vars.pnlPlot.refreshPlot();
			gui.refit();
			gui.saveEPS(eps);
			saved[1] = gui.lblChiU.getText() + gui.lblChiN.getText() + gui.lblChiU2.getText() + gui.lblChiN2.getText() + gui.lblChiChi.getText();
		});
		String page = new String(Files.readAllBytes(eps.toPath()));
		assertTrue(page.startsWith("%!PS-Adobe-3.0\n"));
		// One contour path per shown ion, not counting the contBack paths, so three.
		assertEquals(3, page.split("\n/cont(?!Back)\\S+\\{newpath", -1).length - 1);
		// Keeps the record line as written, for comparison after reopening.
		saved[0] = page.substring(page.indexOf("%SaveData:"), page.indexOf('\n', page.indexOf("%SaveData:")));

		// A new window with default boxes and no ion in use.
		start();
		onEdt(() -> {
			assertFalse(gui.pnlN[ion("He I")].chkUse.isSelected());
			gui.openFile(eps);
			assertEquals("session.eps", gui.filename);
			assertTrue(gui.chkTwoParams.isSelected());
			assertTrue(gui.pnlN[ion("He I")].chkUse.isSelected());
			assertEquals("" + column("He I", 3, 5), gui.pnlN[ion("He I")].txtN.getText());
			assertEquals(saved[1], gui.lblChiU.getText() + gui.lblChiN.getText() + gui.lblChiU2.getText() + gui.lblChiN2.getText() + gui.lblChiChi.getText());
			String data = Vars.pnlPlot.generateSaveData();
			// Writing the record again after opening gives back the saved line unchanged.
			assertEquals(saved[0], data.substring(data.indexOf("%SaveData:")));
		});
	}
}
