import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.junit.Before;

/**
 * Starts the window as main does, on a fresh copy of the default SED file, with a sized plot.
 * Everything runs on the event thread, as in the program.
 */
public abstract class GuiTestBase {
	NVUAppGui gui;

	@Before
	public void start() {
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		tmp.mkdirs();
		// Discards SED changes an earlier test wrote, such as a delete or an import.
		new File(tmp, "Outflow.tmp").delete();
		// Statics outlive a test, and the constructor reads these three for its check boxes.
		Vars.twoParams = false;
		Vars.chiLin = false;
		Vars.dataLin = false;
		onEdt(() -> {
			gui = new NVUAppGui();
			// An unshown plot has no size; 600 × 600 keeps the tests' pixel positions stable.
			Vars.pnlPlot.setSize(600, 600);
			Vars.pnlPlot.refreshPlot();
		});
	}

	static void onEdt(Runnable job) {
		try {
			SwingUtilities.invokeAndWait(job);
		} catch (InvocationTargetException e) {
			// Unwraps the job's failure, so an AssertionError is reported as itself.
			if (e.getCause() instanceof Error) throw (Error) e.getCause();
			throw (RuntimeException) e.getCause();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static int ion(String name) {
		for (int i = 0; i < Vars.numIons; i++) {
			if (Vars.ionName[i].equals(name)) return i;
		}
		throw new IllegalArgumentException(name);
	}

	/** Ticks Use and types the four fields of a row, then presses Enter in the value field. */
	void measure(String name, float low, float high, float minus, float plus) {
		CDenPanel row = gui.pnlN[ion(name)];
		if (!row.chkUse.isSelected()) row.chkUse.doClick();
		row.txtNlow.setText("" + low);
		row.txtN.setText("" + high);
		row.txtMinus.setText("" + minus);
		row.txtPlus.setText("" + plus);
		// All four fields are set first, because this event stands for Enter and the row reads
		// them then.
		row.txtN.postActionEvent();
	}

	/** The default grid's own log column of an ion at grid point (u, n), to two decimals. */
	static float column(String name, int u, int n) {
		// Ndata[ion][u][n] is a log value, rounded so that 16.5734 becomes 16.57.
		return Math.round(Vars.Ndata[ion(name)][u][n] * 100) / 100f;
	}

	/** Measures each ion at grid point (u, n) of the loaded SED, with errors of 0.05. */
	void measureAt(int u, int n, String... names) {
		for (String name : names) {
			float v = column(name, u, n);
			measure(name, v, v, 0.05f, 0.05f);
		}
	}

	static float label(javax.swing.JLabel label) {
		String text = label.getText();
		// Reads the number after '=', so "U₁=-1.523" gives -1.523.
		return Float.parseFloat(text.substring(text.indexOf('=') + 1));
	}

	static void assertNear(String what, float expected, float actual, float within) {
		assertTrue(what + ": expected " + expected + " within " + within + " but was " + actual, Math.abs(expected - actual) <= within);
	}
}
