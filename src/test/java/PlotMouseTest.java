/*
 * Drives NVUAppPlot with synthetic mouse events on the 600 by 600 plot from GuiTestBase. Right
 * clicks set the user points, modifier drags pan, zoom and stretch the view while keeping it
 * inside the SED's bounds, and a left drag moves a measured band and refits. px and py turn grid
 * values into pixels from the plot's margins and scales, valueAt reverses that from the view's
 * centre and span and interpolates an ion's column, and zone exercises recalcErrors one drag zone
 * at a time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

public class PlotMouseTest extends GuiTestBase {

	NVUAppPlot plot() {
		return Vars.pnlPlot;
	}

	/**
	 * The event goes straight to the plot, so its listeners run at once on the event thread.
	 */
	void mouse(int id, int x, int y, int modifiers, int button) {
		plot().dispatchEvent(new MouseEvent(plot(), id, 0L, modifiers, x, y, 1, false, button));
	}

	void view(float tx, float ty, float vx, float vy) {
		plot().Tx = tx;
		plot().Ty = ty;
		plot().Vx = vx;
		plot().Vy = vy;
		plot().refreshPlot();
	}

	/**
	 * Left margin plus the offset from xMin at the plot's current scale, rounded to a pixel.
	 */
	int px(float u) {
		return plot().lMar + Math.round((u - Vars.xMin) * plot().xScale);
	}

	/**
	 * Screen y grows downward, so N is measured up from the bottom margin.
	 */
	int py(float n) {
		return plot().getHeight() - plot().bMar - Math.round((n - Vars.yMin) * plot().yScale);
	}

	/**
	 * The fraction of the inner width or height times the span, added to the view's low edge
	 * (centre minus half the span), then interpolated for the ion.
	 */
	float valueAt(int x, int y, int ion) {
		NVUAppPlot p = plot();
		float u = ((x - p.lMar) / ((p.getWidth() - p.lMar - p.rMar) * 1f)) * p.Vx + p.Tx - p.Vx / 2f;
		float n = ((p.getHeight() - y - p.bMar) / ((p.getHeight() - p.tMar - p.bMar) * 1f)) * p.Vy + p.Ty - p.Vy / 2f;
		return p.interpN(u, n, ion);
	}

	@Test
	public void rightClickMovesTheNearerUserPoint() {
		onEdt(() -> {
			// A move precedes each click, as a real pointer would.
			mouse(MouseEvent.MOUSE_MOVED, px(-1f), py(22f), 0, MouseEvent.NOBUTTON);
			mouse(MouseEvent.MOUSE_CLICKED, px(-1f), py(22f), InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
			assertNear("U1", -1f, Vars.userU1, 0.02f);
			assertNear("N1", 22f, Vars.userN1, 0.02f);
			float u2 = Vars.userU2;
			mouse(MouseEvent.MOUSE_MOVED, px(-1.2f), py(21.5f), 0, MouseEvent.NOBUTTON);
			mouse(MouseEvent.MOUSE_CLICKED, px(-1.2f), py(21.5f), InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
			assertNear("U1", -1.2f, Vars.userU1, 0.02f);
			// The second click is nearer user point 1, so only that point moves.
			assertEquals(u2, Vars.userU2, 0f);
		});
	}

	@Test
	public void shiftDragPansInsideTheSed() {
		onEdt(() -> {
			// View centred at log U -1.5, log N 21, 2 wide and 3 tall.
			view(-1.5f, 21f, 2f, 3f);
			// the first drag event of a mode anchors it
			mouse(MouseEvent.MOUSE_DRAGGED, 300, 300, InputEvent.SHIFT_DOWN_MASK, MouseEvent.NOBUTTON);
			// Moving 60 pixels right and 30 down shifts the centre by -0.2 in U and +0.15 in N;
			// the span stays 2.
			mouse(MouseEvent.MOUSE_DRAGGED, 360, 330, InputEvent.SHIFT_DOWN_MASK, MouseEvent.NOBUTTON);
			assertEquals(-1.7f, plot().Tx, 1e-4f);
			assertEquals(21.15f, plot().Ty, 1e-4f);
			assertEquals(2f, plot().Vx, 0f);
			// Going further would show log U below the SED's lower edge of -3, so the view stops
			// there with its span unchanged.
			mouse(MouseEvent.MOUSE_DRAGGED, 580, 300, InputEvent.SHIFT_DOWN_MASK, MouseEvent.NOBUTTON);
			assertEquals(-3f, Vars.xMin, 1e-5f);
			assertEquals(2f, plot().Vx, 0f);
		});
	}

	@Test
	public void ctrlDragZoomsAboutTheCentreInsideTheSed() {
		onEdt(() -> {
			view(-1.5f, 21f, 2f, 3f);
			mouse(MouseEvent.MOUSE_DRAGGED, 400, 200, InputEvent.CTRL_DOWN_MASK, MouseEvent.NOBUTTON);
			// A drag 50 right and 50 up scales both spans by 2/3, from 2 to 4/3 and from 3 to 2,
			// about the fixed centre.
			mouse(MouseEvent.MOUSE_DRAGGED, 450, 150, InputEvent.CTRL_DOWN_MASK, MouseEvent.NOBUTTON);
			assertEquals(4f / 3f, plot().Vx, 1e-4f);
			assertEquals(2f, plot().Vy, 1e-4f);
			assertEquals(-1.5f, plot().Tx, 0f);
			// Zooming out is limited symmetrically about the kept centre: U fits -3 to 0, and N's
			// half span is held to 23 - 21 = 2, giving 19 to 23.
			mouse(MouseEvent.MOUSE_DRAGGED, 320, 280, InputEvent.CTRL_DOWN_MASK, MouseEvent.NOBUTTON);
			assertArrayEquals(new float[] {-3f, 0f, 19f, 23f}, new float[] {Vars.xMin, Vars.xMax, Vars.yMin, Vars.yMax}, 1e-5f);
			assertEquals(-1.5f, plot().Tx, 0f);
			assertEquals(21f, plot().Ty, 0f);
		});
	}

	@Test
	public void ctrlShiftDragStretchesFromOneEdgeInsideTheSed() {
		onEdt(() -> {
			view(-1.5f, 21f, 2f, 3f);
			int both = InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK;
			mouse(MouseEvent.MOUSE_DRAGGED, 200, 300, both, MouseEvent.NOBUTTON);
			mouse(MouseEvent.MOUSE_DRAGGED, 250, 300, both, MouseEvent.NOBUTTON);
			// Vx shrinks by 86/136 while the left edge stays at -1.5 - 1 = -2.5 and Vy is
			// untouched.
			assertEquals(2f * 86 / 136, plot().Vx, 1e-4f);
			assertEquals(-2.5f, Vars.xMin, 1e-5f);
			assertEquals(3f, plot().Vy, 1e-4f);
			// Stretching the other way stops at the SED's upper U edge of 0.
			mouse(MouseEvent.MOUSE_DRAGGED, 130, 300, both, MouseEvent.NOBUTTON);
			assertEquals(-2.5f, Vars.xMin, 1e-5f);
			assertEquals(0f, Vars.xMax, 1e-5f);
		});
	}

	/**
	 * Presses inside C IV's measured range at log U -1.5, log N 21 and drags up to log N 21.3;
	 * returns the fit before the drag and after it, before the button is released.
	 */
	float[][] dragCIVBand(boolean twoSolutions) {
		// Three other ions hold the fit near log U -1.5, log N 21 while C IV's band is moved.
		measureAt(3, 5, "N V", "O VI", "Si IV");
		float c4 = column("C IV", 3, 5);
		measure("C IV", c4 - 0.1f, c4 + 0.1f, 0.1f, 0.1f);
		if (twoSolutions) gui.chkTwoParams.doClick();
		int ion = ion("C IV");
		int x = px(-1.5f), y = py(21f), y2 = py(21.3f);
		// How much C IV's interpolated column changes between the press point and the drag point.
		float moved = valueAt(x, y2, ion) - valueAt(x, y, ion);
		// Reference to the current best-fit array, compared by identity to see whether a refit
		// made a new one.
		float[] before = Vars.chiMinP[Vars.chiLayers - 1];
		mouse(MouseEvent.MOUSE_MOVED, x, y, 0, MouseEvent.NOBUTTON);
		mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_DRAGGED, x, y2, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
		assertTrue(moved > 0.1f);
		// The lower value shifts by that change and the 0.2 width of the range is kept.
		assertEquals(c4 - 0.1f + moved, Vars.logerrors[ion][1], 1e-4f);
		assertEquals(0.2f, Vars.logerrors[ion][2] - Vars.logerrors[ion][1], 1e-4f);
		assertEquals("" + Vars.logerrors[ion][1], gui.pnlN[ion].txtNlow.getText());
		float[] during = Vars.chiMinP[Vars.chiLayers - 1];
		mouse(MouseEvent.MOUSE_RELEASED, x, y2, 0, MouseEvent.BUTTON1);
		return new float[][] {before, during};
	}

	@Test
	public void draggingABandMovesTheMeasurementAndRefitsLive() {
		onEdt(() -> {
			float[][] fits = dragCIVBand(false);
			// A new array means the one-solution fit was rerun during the drag.
			assertNotSame(fits[0], fits[1]);
			assertTrue(fits[1][0] > fits[0][0] + 0.1f);
			// a press in the left or top margin, off the SED's grid, grabs no band
			mouse(MouseEvent.MOUSE_PRESSED, 5, py(21f), InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
			assertEquals(-1, plot().contourDragNum);
			mouse(MouseEvent.MOUSE_PRESSED, px(-1.5f), 5, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
			assertEquals(-1, plot().contourDragNum);
		});
	}

	@Test
	public void draggingABandInTwoSolutionModeRefitsOnRelease() {
		onEdt(() -> {
			float[][] fits = dragCIVBand(true);
			// In two-solution mode the array is the same during the drag and only changes after
			// the release.
			assertSame(fits[0], fits[1]);
			assertNotSame(fits[1], Vars.chiMinP[Vars.chiLayers - 1]);
		});
	}

	@Test
	public void shiftClickOnShowSwitchesTheContourMap() {
		onEdt(() -> {
			measure("C IV", 16.55f, 16.6f, 0.1f, 0.1f);
			CDenPanel row = gui.pnlN[ion("C IV")];
			// the click itself toggles the box before the action
			row.chkShow.setSelected(false);
			row.actionPerformed(new ActionEvent(row.chkShow, ActionEvent.ACTION_PERFORMED, "Show", ActionEvent.SHIFT_MASK));
			assertTrue(row.showContourMap);
			assertTrue(row.chkShow.isSelected());
			// Carbon is element 2, and the box takes its hue while the map is shown.
			assertEquals(java.awt.Color.getHSBColor(Vars.elemHue[2], 1, 0.8f), row.chkShow.getForeground());
			row.chkShow.setSelected(false);
			row.actionPerformed(new ActionEvent(row.chkShow, ActionEvent.ACTION_PERFORMED, "Show", ActionEvent.SHIFT_MASK));
			// A second shift click turns the map off but leaves Show ticked.
			assertTrue(!row.showContourMap && row.chkShow.isSelected());
		});
	}

	/**
	 * Resets C IV to minus 0.2, lower 15, upper 16 and plus 0.3 with no drag offset, applies one
	 * zone at one level, and checks that the linear copy and the value field follow.
	 */
	float[] zone(int zone, float level) {
		int ion = ion("C IV");
		Vars.logerrors[ion] = new float[] {0.2f, 15f, 16f, 0.3f};
		plot().contourDragOffset = 0f;
		plot().recalcErrors(ion, zone, level);
		assertEquals((float) Math.pow(10, Vars.logerrors[ion][1]), Vars.ionData[ion][1], 1f);
		assertEquals("" + Vars.logerrors[ion][2], gui.pnlN[ion].txtN.getText());
		return Vars.logerrors[ion].clone();
	}

	@Test
	public void dragZonesKeepWhatTheyPromise() {
		onEdt(() -> {
			float e = 1e-5f;
			// lower value
			assertArrayEquals(new float[] {0.2f, 16.5f, 16.5f, 0.3f}, zone(0, 16.5f), e);
			// lower value, bottom of the lower error kept, width never below 0
			assertArrayEquals(new float[] {0.1f, 14.9f, 16f, 0.3f}, zone(1, 14.9f), e);
			// Below 14.8 the minus error stops at 0.
			assertArrayEquals(new float[] {0f, 14.5f, 16f, 0.3f}, zone(1, 14.5f), e);
			// Lower value 16.5 lifts the upper value to 16.5 and the minus error becomes 16.5 -
			// 14.8 = 1.7.
			assertArrayEquals(new float[] {1.7f, 16.5f, 16.5f, 0.3f}, zone(1, 16.5f), e);
			// both values, their gap kept
			assertArrayEquals(new float[] {0.2f, 15.5f, 16.5f, 0.3f}, zone(2, 15.5f), e);
			// both values, both outer limits kept
			assertArrayEquals(new float[] {0.7f, 15.5f, 16.5f, 0f}, zone(3, 15.5f), e);
			assertArrayEquals(new float[] {0f, 14.7f, 15.7f, 0.6f}, zone(3, 14.7f), e);
			// upper value, never below the lower
			assertArrayEquals(new float[] {0.2f, 14.5f, 14.5f, 0.3f}, zone(4, 14.5f), e);
			// upper value, top of the upper error kept
			assertArrayEquals(new float[] {0.2f, 15f, 16.1f, 0.2f}, zone(5, 16.1f), e);
			assertArrayEquals(new float[] {0.2f, 15f, 16.5f, 0f}, zone(5, 16.5f), e);
			// An upper value of 14.5 pulls the lower value down with it and leaves plus 16.3 -
			// 14.5 = 1.8.
			assertArrayEquals(new float[] {0.2f, 14.5f, 14.5f, 1.8f}, zone(5, 14.5f), e);
		});
	}
}
