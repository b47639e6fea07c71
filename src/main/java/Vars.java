/*
 * Fits model column-density grids to observed ion column densities by chi-square and keeps all
 * inputs, results and settings in static fields shared with the GUI and plot. calcChiSq1 (one
 * solution) or calcChiSq2 (two summed solutions) runs a layered grid search over the plot window
 * and stores each layer's minimum in chiMinP. It then shows the result through setChiMin or
 * setChiMin2 and builds the model-versus-observed table in calcErrs. calcChiContours reads the
 * last layer of chiMinP, so it must follow a search; it walks out from each best point to trace
 * the error contour and fills chiErrs. Every method bilinearly interpolates Ndata, scores ions
 * with calcChi, and picks ions from the checkboxes in nvugui.pnlN, so nvugui, pnlPlot and the data
 * arrays must be set first.
 */
import java.util.Vector;

import javax.swing.JPanel;

/**
 * All data are static, so every instance reads and writes the same values; the methods only touch
 * this shared state.
 */
public class Vars extends JPanel{ // Contains data shared and used by NVUApp
// static variables (accessible by other classes without needing to reference a specific instance

    
static float[][] sedBounds;
/**
 * Indexed [ion][U grid index][N grid index] and holding log10 column densities, since every reader
 * raises 10 to the interpolated value; U spans sedBounds[sedNum][0] to [1] and N spans [3] to [4],
 * each in Ndata[0] length minus one equal cells.
 */
static float[][][] Ndata;
static int sedNum; // current sed
static int numIons; // number of ion data arrays
static int numSeds; // number of sed files
static String[] sedFilename;
static String[] sedDesc;
/**
 * calcChi scores 0 for any model lying between columns 1 and 2; columns 0 and 3 are the widths
 * used below and above that range.
 */
static float[][] ionData; // linear: lower error, lower value, upper value, upper error
static float[][] errors; // linear errors for chi^2 calculation (low, low limit, high limit, high)
/**
 * Same column order as ionData but in log10, compared directly with the interpolated grid value
 * when chiLin is false.
 */
static float[][] logerrors; // log errors for chi^2 calculation
static boolean[] chiIon; // ions used in chi^2 calculation
static boolean[] showIon; // ions used in 2-sed plot
/**
 * twoParams selects the two-solution search, table and contours; chiLin makes calcChi compare in
 * linear rather than log space.
 */
static boolean twoParams, chiLin, dataLin;
static float scaleFactor = 1e12f; // from CGS units to desired units in GUI
static int fixErrMode = 0;
/**
 * Indexed [layer][U index k][N index j][0 chi^2, 1 U2, 2 N2]; calcChiSq1 fills only slot 0, and
 * off-grid cells hold NaN.
 */
static float[][][][] chiDataP;
/**
 * Per layer the first-solution window: index 0 and 1 are the U low and high, 2 and 3 the N low and
 * high.
 */
static float[][] chiBoundsP;
static float[][] chiBounds2P;  // [layer, low/high, U/N], for two-param chi^2
/**
 * Indexed [layer][0 reduced chi^2, 1 U1, 2 N1, 3 U2, 4 N2]; the last layer is the result read by
 * calcErrs and calcChiContours.
 */
static float[][] chiMinP;
static float[][][] chiContour;  // [solution, point#, U/N]
/**
 * Index 0 holds the largest extent above the best point and index 1 the largest below it, both
 * starting at 0.
 */
static float[][][] chiErrs;  // [solution, upper/lower bound, U/N]
static float[] deltaN;  // current contribution to N of each ion at best solution
static float[] pdeltaN;  // contribution to N of each ion at second solution

/**
 * Grid points per axis per layer: 20 gives 400 cells per layer in the single fit and 20^4 = 160000
 * pairs per layer in the two-solution fit.
 */
static int chiScale = 20, chiContourPoints = 200; 
/**
 * calcChiSq2 reads zoomFact[layer] for every layer but the last, so zoomFact needs at least
 * chiLayers minus one entries.
 */
static int chiLayers = 5;
// zoom factor per layer for two-param bounds
static float[] zoomFact = {4f, 1f, 4f, 1f};
static float chiMinU, chiMinN, chiMinChi, chiMinU2, chiMinN2;
/**
 * The plot bounds set the first layer's search window for both searches.
 */
static float xMin, xMax, yMin, yMax; // plot bounds

static int numUserSolns = 2;
static int numFreeParams;
/**
 * Both searches clear this; when set, calcErrs lists two solutions and calcChiContours traces two
 * contours with four fitted parameters.
 */
static boolean userSelect;
/**
 * Two remembered points; calcErrs overwrites whichever one lies nearer the newly chosen point.
 */
static float userU1, userN1, userU2, userN2, userChi;

static int numSelElem;
static float[] elemHue = {0f,0f,1/8f,2/8f,3/8f,0f,0f,3/8f,4/8f,5/8f,6/8f,0f,0f,7/8f}; // hue for different elements (same color for all ionization stages)
static String dataTextString;


// shared settings
static int sigFigs = 3;

static String[] ionName;
static String[] ionNamePS;
	
/**
 * Must be assigned before any method runs, since all of them read checkbox state or write labels
 * through it.
 */
static NVUAppGui nvugui; // links to NVUAppGui
static NVUAppPlot pnlPlot; // links to NVUAppPlot

/** ********** ********** ********** ********** **********
  * calcErrs(float u, float n)
  * Record selected U & N, list model column densities of the best solution, update GUI
  */
public void calcErrs (float u, float n) {
	
	// Keep track of two best solutions for display
	if (Math.sqrt (Math.pow (u - userU1, 2) + Math.pow (n - userN1, 2)) <= Math.sqrt (Math.pow (u - userU2, 2) + Math.pow (n - userN2, 2))) {
		// Ties go to slot 1. Example: slot 1 at (-2, 20), slot 2 at (-1, 21) and a point at (-1.2,
		// 20.9) lie 1.20 and 0.22 apart, so slot 2 is replaced.
		userU1 = u;
		userN1 = n;
	} else {
		userU2 = u;
		userN2 = n;
	}

	// The listed solution and the model table come from the last layer of chiMinP; the arguments
	// only decide which user slot is updated.
	float u1=0,n1=0,u2=0,n2=0;
	dataTextString = "File:\t" + nvugui.filename + "\nSED:\t" + sedFilename[sedNum] + "\n";
	// The decimal count in every format string follows sigFigs.
	if (!twoParams && !userSelect) {
		dataTextString += String.format ("\nU=\t%1$." + sigFigs +"f\nN=\t%2$." + sigFigs + "f\n" + "\u03a7" + "\u00b2" + "=\t%3$." + sigFigs + "f\n", chiMinP[chiLayers-1][1], chiMinP[chiLayers-1][2], chiMinP[chiLayers-1][0]);
		u1 = chiMinP[chiLayers-1][1];
		n1 = chiMinP[chiLayers-1][2];
	} else {
		dataTextString += String.format ("\nU\u2081=\t%1$." + sigFigs +"f\nN" + "\u2081=\t%2$." + sigFigs + "f\nU" + "\u2082=\t%3$." + sigFigs + "f\nN" + "\u2082=\t%4$." + sigFigs  + "f\n" + "\u03a7" + "\u00b2" + "=\t%5$." + sigFigs + "f\n", chiMinP[chiLayers-1][1], chiMinP[chiLayers-1][2], chiMinP[chiLayers-1][3], chiMinP[chiLayers-1][4], chiMinP[chiLayers-1][0]);
		u1 = chiMinP[chiLayers-1][1];
		n1 = chiMinP[chiLayers-1][2];
		u2 = chiMinP[chiLayers-1][3];
		n2 = chiMinP[chiLayers-1][4];
	}
	
	// The table depends only on twoParams, so with userSelect set but twoParams clear the text
	// shows two solutions while the table uses just the first.
	if (!twoParams) {
		dataTextString += "\nIon\tNmod\tNobs\tError (log sigmas)\n";
		int mIdx, nIdx;
		float muFact, nuFact;
		// Example: U from -4 to 0 over 9 grid points gives cells 0.5 wide, and u1 = -2.3 maps to
		// (1.7 / 4) * 8 = 3.4, so cell 3.
		mIdx = (int) Math.floor ((u1 - sedBounds[sedNum][0])/ (sedBounds[sedNum][1] - sedBounds[sedNum][0]) * (Ndata[0].length-1)); // grid cell index in U
		nIdx = (int) Math.floor ((n1 - sedBounds[sedNum][3])/ (sedBounds[sedNum][4] - sedBounds[sedNum][3]) * (Ndata[0][0].length-1)); // grid cell index in N
		// An index off the grid becomes -1, and the row check below then skips every ion.
		if (mIdx < 0) mIdx = -1;
		if (nIdx < 0) nIdx = -1;
		if (mIdx >= Ndata[0].length) mIdx = -1;
		if (nIdx >= Ndata[0][0].length) nIdx = -1;
		// Fraction of the way across the cell: for the example above (-2.3 - (-2.5)) * 8 / 4 =
		// 0.4.
		muFact = (u1 - (mIdx * (sedBounds[sedNum][1] - sedBounds[sedNum][0]) / ((Ndata[0].length-1) * 1f) + sedBounds[sedNum][0])) * (Ndata[0].length-1) / ((sedBounds[sedNum][1] - sedBounds[sedNum][0])); // position within grid cell
		nuFact = (n1 - (nIdx * (sedBounds[sedNum][4] - sedBounds[sedNum][3]) / ((Ndata[0][0].length-1) * 1f) + sedBounds[sedNum][3])) * (Ndata[0][0].length-1) / ((sedBounds[sedNum][4] - sedBounds[sedNum][3]));
		// New arrays on each call, so ions without a row keep 0; pdeltaN stays 0 in the
		// single-solution table.
		deltaN = new float [numIons];
		pdeltaN = new float [numIons];
		for (int i = 0; i < numIons; i++) {
			// Only ions with both Use and Show checked get a row.
			if (nvugui.pnlN[i].chkUse.isSelected() && nvugui.pnlN[i].chkShow.isSelected() && mIdx >= 0 && nIdx >= 0) {
				// Bilinear interpolation: interpolates along U on grid rows n and n+1, then along
				// N between those two values. Example: corners 14 and 15 on row n with muFact 0.4
				// give 14.4.
				float N = ((Ndata [i][mIdx + 1][nIdx + 1] - Ndata [i][mIdx][nIdx + 1]) * muFact + Ndata [i][mIdx][nIdx + 1] - ((Ndata [i][mIdx + 1][nIdx] - Ndata [i][mIdx][nIdx]) * muFact + Ndata [i][mIdx][nIdx])) * nuFact + ((Ndata [i][mIdx + 1][nIdx] - Ndata [i][mIdx][nIdx]) * muFact + Ndata [i][mIdx][nIdx]);
				// The grid holds log10 values, so the model is converted back to a linear column
				// density.
				deltaN[i] = (float) Math.pow (10, N);
				pdeltaN[i] = 0f;
				float error;
				// The observed value is the measured value on the side where the model falls (the
				// model itself inside the measured range), and the sigma is that side's error as a
				// log width, so the last column is the model offset in log sigmas.
				float obs = Math.max (ionData[i][1], Math.min (deltaN[i], ionData[i][2]));
				// Example: upper value 1e14 with upper error 1e14 gives a width of log10(2) =
				// 0.301, so a model of 4e14 sits 0.602 / 0.301 = 2.0 sigmas high.
				error = deltaN[i] > ionData[i][2] ? (float) Math.log10 (1f + ionData[i][3] / ionData[i][2]) : -(float) Math.log10 (1f - ionData[i][0] / ionData[i][1]);
				// Dividing by scaleFactor shows 3e14 as 300.00.
				dataTextString += ionName[i] + '\t' + String.format("%1$.2f\t%2$.2f\t%3$.2f\n", deltaN[i] / scaleFactor, obs / scaleFactor, (Math.log10 (deltaN[i]) - Math.log10 (obs)) / error);
			}
		}
	} 
	else { // Two Params
		// Each row lists the model of each solution, their sum, the observed value and the
		// deviation of the sum.
		dataTextString += "\nIon\tNmod1\tNmod2\tNmodT\tNobs\tError (log sigmas)\n";
		int mIdx1, nIdx1, mIdx2, nIdx2;
		float muFact1, nuFact1, muFact2, nuFact2;
		
		mIdx1 = (int) Math.floor ((u1 - sedBounds[sedNum][0])/ (sedBounds[sedNum][1] - sedBounds[sedNum][0]) * (Ndata[0].length-1));
		nIdx1 = (int) Math.floor ((n1 - sedBounds[sedNum][3])/ (sedBounds[sedNum][4] - sedBounds[sedNum][3]) * (Ndata[0][0].length-1));
		muFact1 = (u1 - (mIdx1 * (sedBounds[sedNum][1] - sedBounds[sedNum][0]) / ((Ndata[0].length-1) * 1f) + sedBounds[sedNum][0])) * (Ndata[0].length-1) / ((sedBounds[sedNum][1] - sedBounds[sedNum][0]));
		nuFact1 = (n1 - (nIdx1 * (sedBounds[sedNum][4] - sedBounds[sedNum][3]) / ((Ndata[0][0].length-1) * 1f) + sedBounds[sedNum][3])) * (Ndata[0][0].length-1) / ((sedBounds[sedNum][4] - sedBounds[sedNum][3]));		
		
		mIdx2 = (int) Math.floor ((u2 - sedBounds[sedNum][0])/ (sedBounds[sedNum][1] - sedBounds[sedNum][0]) * (Ndata[0].length-1));
		nIdx2 = (int) Math.floor ((n2 - sedBounds[sedNum][3])/ (sedBounds[sedNum][4] - sedBounds[sedNum][3]) * (Ndata[0][0].length-1));
		muFact2 = (u2 - (mIdx2 * (sedBounds[sedNum][1] - sedBounds[sedNum][0]) / ((Ndata[0].length-1) * 1f) + sedBounds[sedNum][0])) * (Ndata[0].length-1) / ((sedBounds[sedNum][1] - sedBounds[sedNum][0]));
		nuFact2 = (n2 - (nIdx2 * (sedBounds[sedNum][4] - sedBounds[sedNum][3]) / ((Ndata[0][0].length-1) * 1f) + sedBounds[sedNum][3])) * (Ndata[0][0].length-1) / ((sedBounds[sedNum][4] - sedBounds[sedNum][3]));
		
		// Only the first solution's indices are clamped to -1 here; for the second, negative
		// indices are caught by the row check.
		if (mIdx1 < 0) mIdx1 = -1; if (nIdx1 < 0) nIdx1 = -1; if (mIdx1 >= Ndata[0].length) mIdx1 = -1; if (nIdx1 >= Ndata[0][0].length) nIdx1 = -1;
		
		deltaN = new float [numIons];
		pdeltaN = new float [numIons];
		for (int i = 0; i < numIons; i++) {
			if (nvugui.pnlN[i].chkUse.isSelected() && nvugui.pnlN[i].chkShow.isSelected() && mIdx1 >= 0 && nIdx1 >= 0 && mIdx2 >= 0 && nIdx2 >= 0) {
				float N1 = ((Ndata [i][mIdx1 + 1][nIdx1 + 1] - Ndata [i][mIdx1][nIdx1 + 1]) * muFact1 + Ndata [i][mIdx1][nIdx1 + 1] - ((Ndata [i][mIdx1 + 1][nIdx1] - Ndata [i][mIdx1][nIdx1]) * muFact1 + Ndata [i][mIdx1][nIdx1])) * nuFact1 + ((Ndata [i][mIdx1 + 1][nIdx1] - Ndata [i][mIdx1][nIdx1]) * muFact1 + Ndata [i][mIdx1][nIdx1]);
				float N2 = ((Ndata [i][mIdx2 + 1][nIdx2 + 1] - Ndata [i][mIdx2][nIdx2 + 1]) * muFact2 + Ndata [i][mIdx2][nIdx2 + 1] - ((Ndata [i][mIdx2 + 1][nIdx2] - Ndata [i][mIdx2][nIdx2]) * muFact2 + Ndata [i][mIdx2][nIdx2])) * nuFact2 + ((Ndata [i][mIdx2 + 1][nIdx2] - Ndata [i][mIdx2][nIdx2]) * muFact2 + Ndata [i][mIdx2][nIdx2]);
				// The two components are added in linear space, and that sum is what is compared
				// with the data.
				deltaN[i] = (float) Math.pow (10, N1);
				pdeltaN[i] = (float) Math.pow (10, N2);
				float error;
				
				// The observed value clamps the summed model into the measured range, as in the
				// single-solution table.
				float obs = Math.max (ionData[i][1], Math.min (deltaN[i] + pdeltaN[i], ionData[i][2]));
				error = deltaN[i] + pdeltaN[i] > ionData[i][2] ? (float) Math.log10 (1f + ionData[i][3] / ionData[i][2]) : -(float) Math.log10 (1f - ionData[i][0] / ionData[i][1]);
				dataTextString += ionName[i] + '\t' + String.format("%1$.2f\t%2$.2f\t%3$.2f\t%4$.2f\t%5$.2f\n", deltaN[i] / scaleFactor, pdeltaN[i] / scaleFactor, (deltaN[i] + pdeltaN[i]) / scaleFactor, obs / scaleFactor, (Math.log10 (deltaN[i] + pdeltaN[i]) - Math.log10 (obs)) / error);
			}
		}
	
	}
	// Replaces the whole text area with the freshly built report.
	nvugui.txtData.setText (dataTextString);
}

/** ********** ********** ********** ********** **********
  * calcChi (float, int)
  * needs error matrix for log mode
  */
public float calcChi (float NGrid, int i) {
	
	float Nchi2;
	Nchi2 = 0f; // default: chi^2 = 0 if in error window
	
	if (chiLin) {
		// Linear mode converts the log grid value before comparing it with ionData.
		if (Math.pow (10, NGrid) > ionData[i][2]) { // upper error
			Nchi2 = (float) (ionData[i][3] > 0 ? (Math.pow (10, NGrid) - ionData[i][2]) / ionData[i][3] : ionData[i][1] == ionData[i][2] ? 0f : 0f);
		} else if (Math.pow (10, NGrid) < ionData[i][1]) { // lower error
			Nchi2 = (float) (ionData[i][0] > 0 ? (ionData[i][1] - Math.pow (10, NGrid)) / ionData[i][0] : ionData[i][1] == ionData[i][2] ? 0f : 0f);
		}
	
	} else { // log
		// Log mode compares the log grid value directly with the log bounds in logerrors.
		if (NGrid > logerrors[i][2]) { // upper error
			Nchi2 = logerrors[i][3] > 0 ? (NGrid - logerrors[i][2]) / logerrors[i][3] : logerrors[i][1] == logerrors[i][2] ? 0f : 0f;
		} else if (NGrid < logerrors[i][1]) { // lower error
			Nchi2 = logerrors[i][0] > 0 ? (logerrors[i][1] - NGrid) / logerrors[i][0] : logerrors[i][1] == logerrors[i][2] ? 0f : 0f;
		}
	}
	
	return Nchi2;
}

/**
 * Single-solution layered grid search: it scores a chiScale by chiScale grid, zooms around the
 * best cell for the next layer, and passes the last layer's minimum to the labels and to calcErrs.
 */
public void calcChiSq1 () {
	
	// Cleared so calcErrs and calcChiContours treat the fit as a single computed solution.
	userSelect = false;
	float chiSq, minChiSq;
	int m, n; // ints for big element of grid
	float muFact, nuFact; // variables for small element of grid
	chiDataP = new float [chiLayers][chiScale][chiScale][3];
	chiBoundsP = new float [chiLayers][4];  // [layer, low/high, U/N]
	chiMinP = new float [chiLayers][5];   // [layer, chi^2/U/N/U2/N2]
	float uGrid, nGrid;
	
	// Counts ions with Use and Chi checked. The divisor is that count minus 2 (minus 4 for two
	// solutions) and at least 1: 5 ions give 3, and 2 ions give 0, raised to 1.
	numFreeParams = 0;
	for (int i = 0; i < numIons; i++)
		if (nvugui.pnlN[i].chkUse.isSelected() && nvugui.pnlN[i].chkChi.isSelected()) numFreeParams++;
	int chiFreeParams = numFreeParams - (twoParams ? 4 : 2);
	if (chiFreeParams < 1) chiFreeParams = 1;
	
	// The window is inset by half a cell: a U plot range of -4 to 0 with chiScale 20 gives -3.9 to
	// -0.1.
	chiBoundsP[0][0] = xMin + (xMax - xMin)/(2f * chiScale);
	chiBoundsP[0][1] = xMax - (xMax - xMin)/(2f * chiScale);
	chiBoundsP[0][2] = yMin + (yMax - yMin)/(2f * chiScale);
	chiBoundsP[0][3] = yMax - (yMax - yMin)/(2f * chiScale);

	for (int layer = 0; layer < chiLayers; layer++) {
		
		// The first cell seeds the minimum anyway, so this start value never survives a layer.
		minChiSq = (float) Math.pow (10, 10);
		for (int j = 0; j < chiScale; j++) {
			// Grid values include both window ends, spaced (high - low) / (chiScale - 1): 3.8 / 19
			// = 0.2.
			nGrid = (chiBoundsP[layer][3] - chiBoundsP[layer][2]) * j / ((chiScale-1) * 1f) + chiBoundsP[layer][2]; // n grid value
			n = (int) Math.floor ((nGrid - sedBounds[sedNum][3])/ (sedBounds[sedNum][4] - sedBounds[sedNum][3]) * (Ndata[0][0].length-1));
			for (int k = 0; k < chiScale; k++) {
				uGrid = (chiBoundsP[layer][1] - chiBoundsP[layer][0]) * k / ((chiScale-1) * 1f) + chiBoundsP[layer][0]; // u grid value
				m = (int) Math.floor ((uGrid - sedBounds[sedNum][0])/ (sedBounds[sedNum][1] - sedBounds[sedNum][0]) * (Ndata[0].length-1));
				muFact = (uGrid - (m * (sedBounds[sedNum][1] - sedBounds[sedNum][0]) / ((Ndata[0].length-1) * 1f) + sedBounds[sedNum][0])) * (Ndata[0].length-1) / ((sedBounds[sedNum][1] - sedBounds[sedNum][0]));
				nuFact = (nGrid - (n * (sedBounds[sedNum][4] - sedBounds[sedNum][3]) / ((Ndata[0][0].length-1) * 1f) + sedBounds[sedNum][3])) * (Ndata[0][0].length-1) / ((sedBounds[sedNum][4] - sedBounds[sedNum][3]));
				chiSq = 0f;

				// m and n must stay at most length minus 2 so the m+1 and n+1 corners exist; any
				// other cell is marked NaN.
				if (n >= 0 && n < Ndata[0][0].length - 1 && m >= 0 && m < Ndata[0].length-1) {
				    for (int i = 0; i < numIons; i++) {
			            if (nvugui.pnlN[i].chkUse.isSelected() && nvugui.pnlN[i].chkChi.isSelected()) {
			            	float Nchi2 = 0f;
			            	float N = ((Ndata [i][m + 1][n + 1] - Ndata [i][m][n + 1]) * muFact + Ndata [i][m][n + 1] - ((Ndata [i][m + 1][n] - Ndata [i][m][n]) * muFact + Ndata [i][m][n])) * nuFact + ((Ndata [i][m + 1][n] - Ndata [i][m][n]) * muFact + Ndata [i][m][n]);
			            	Nchi2 = calcChi (N, i);
			            	chiSq += Nchi2 * Nchi2;
			            }		
				    }
				} else chiSq = Float.NaN;
			    // A NaN cell stays NaN after the division and never wins a plain comparison.
			    chiSq /= (chiFreeParams * 1f);
			    chiDataP[layer][k][j][0] = chiSq;
				// The first cell seeds the minimum, so chiMinP is written on every layer; an
				// off-grid (NaN) seed gives way to the first on-grid cell.
				if ((k == 0 && j == 0) || chiSq < minChiSq || (Float.isNaN (minChiSq) && !Float.isNaN (chiSq))) {  // check to see if new minimum 
					minChiSq = chiSq;
					chiMinP[layer][1] = ((chiBoundsP[layer][1] - chiBoundsP[layer][0]) * k / ((chiScale - 1) * 1f)) + chiBoundsP[layer][0]; 
					chiMinP[layer][2] = ((chiBoundsP[layer][3] - chiBoundsP[layer][2]) * j / ((chiScale - 1) * 1f)) + chiBoundsP[layer][2]; 
				}
			}
		}
		chiMinP[layer][0] = minChiSq;
		
		// zoom in around the minimum for the next layer
		if (layer < chiLayers - 1) {
			// The next window spans a tenth of the current width each side of the minimum, so each
			// layer is one fifth as wide: 3.8 shrinks to 0.00608 after five layers, about 0.00032
			// per step. It may extend past the grid, where cells turn NaN.
			chiBoundsP[layer + 1][0] = chiMinP[layer][1] - (chiBoundsP[layer][1] - chiBoundsP[layer][0]) / 10f;
			chiBoundsP[layer + 1][1] = chiMinP[layer][1] + (chiBoundsP[layer][1] - chiBoundsP[layer][0]) / 10f;
			chiBoundsP[layer + 1][2] = chiMinP[layer][2] - (chiBoundsP[layer][3] - chiBoundsP[layer][2]) / 10f;
			chiBoundsP[layer + 1][3] = chiMinP[layer][2] + (chiBoundsP[layer][3] - chiBoundsP[layer][2]) / 10f;
		}
		
	}
	// Only the last, finest layer is reported.
	setChiMin (chiMinP[chiLayers - 1][1], chiMinP[chiLayers - 1][2], chiMinP[chiLayers - 1][0]);
	
	uGrid = chiMinP[chiLayers - 1][1];
	nGrid = chiMinP[chiLayers - 1][2];
	// Both user slots are set to the best point, so calcErrs, finding distance 0 to slot 1,
	// overwrites slot 1 with the same values.
	userU1 = uGrid;
	userU2 = uGrid;
	userN1 = nGrid;
	userN2 = nGrid;
	calcErrs (uGrid, nGrid);
}

/**
 * Two-solution layered grid search: for each first-solution grid point it tries every
 * second-solution grid point, adding both models linearly before scoring, and keeps the best per
 * cell and overall.
 */
public void calcChiSq2 () {
	
	userSelect = false;
	float chiSq, chiSq2, minChiSq;
	int m, n, m2, n2; // ints for big element of grid
	float muFact, nuFact, muFact2, nuFact2; // variables for small element of grid
	float uGrid, nGrid, uGrid2, nGrid2;
	chiDataP = new float [chiLayers][chiScale][chiScale][3];
	chiBoundsP = new float [chiLayers][4];  // [layer, low/high, U/N]
	chiBounds2P = new float [chiLayers][4];  // [layer, low/high, U2/N2]
	chiMinP = new float [chiLayers][5];   // [layer, chi^2/U/N/U2/N2]	
	
	numFreeParams = 0;
	for (int i = 0; i < numIons; i++)
		if (nvugui.pnlN[i].chkUse.isSelected() && nvugui.pnlN[i].chkChi.isSelected()) numFreeParams++;
	int chiFreeParams = numFreeParams - (twoParams ? 4 : 2);
	if (chiFreeParams < 1) chiFreeParams = 1;
	
	chiBoundsP[0][0] = xMin + (xMax - xMin)/(2f * chiScale);
	chiBoundsP[0][1] = xMax - (xMax - xMin)/(2f * chiScale);
	chiBoundsP[0][2] = yMin + (yMax - yMin)/(2f * chiScale);
	chiBoundsP[0][3] = yMax - (yMax - yMin)/(2f * chiScale);
	chiBounds2P[0][0] = xMin + (xMax - xMin)/(2f * chiScale);
	chiBounds2P[0][1] = xMax - (xMax - xMin)/(2f * chiScale);
	chiBounds2P[0][2] = yMin + (yMax - yMin)/(2f * chiScale);
	chiBounds2P[0][3] = yMax - (yMax - yMin)/(2f * chiScale);

	for (int layer = 0; layer < chiLayers; layer++) {  // loop for each layer
		
		// If no on-grid pair appears in a layer, chiMinP keeps this value and zero coordinates for
		// that layer.
		minChiSq = Float.MAX_VALUE;
		for (int j = 0; j < chiScale; j++) {  // first param N
			nGrid = (chiBoundsP[layer][3] - chiBoundsP[layer][2]) * j / ((chiScale-1) * 1f) + chiBoundsP[layer][2]; // n grid value
			n = (int) Math.floor ((nGrid - sedBounds[sedNum][3])/ (sedBounds[sedNum][4] - sedBounds[sedNum][3]) * (Ndata[0][0].length-1));
			for (int k = 0; k < chiScale; k++) {  // first param U
				uGrid = (chiBoundsP[layer][1] - chiBoundsP[layer][0]) * k / ((chiScale-1) * 1f) + chiBoundsP[layer][0]; // u grid value
				m = (int) Math.floor ((uGrid - sedBounds[sedNum][0])/ (sedBounds[sedNum][1] - sedBounds[sedNum][0]) * (Ndata[0].length-1));
				muFact = (uGrid - (m * (sedBounds[sedNum][1] - sedBounds[sedNum][0]) / ((Ndata[0].length-1) * 1f) + sedBounds[sedNum][0])) * (Ndata[0].length-1) / ((sedBounds[sedNum][1] - sedBounds[sedNum][0]));
				nuFact = (nGrid - (n * (sedBounds[sedNum][4] - sedBounds[sedNum][3]) / ((Ndata[0][0].length-1) * 1f) + sedBounds[sedNum][3])) * (Ndata[0][0].length-1) / ((sedBounds[sedNum][4] - sedBounds[sedNum][3]));
				// Each first-solution cell records its best chi^2 over all second-solution points;
				// if none is on the grid, it keeps Float.MAX_VALUE with U2 and N2 at 0.
				chiSq = Float.MAX_VALUE; 
				chiDataP[layer][k][j][0] = chiSq;
				chiDataP[layer][k][j][1] = 0; // default value for U2
				chiDataP[layer][k][j][2] = 0; // default value for N2
				if (n >= 0 && n < Ndata[0][0].length - 1 && m >= 0 && m < Ndata[0].length-1) {
					// These two loops make chiScale^4 pairs per layer, each interpolating every
					// chosen ion twice.
					for (int h = 0; h < chiScale; h++) {  // second param N
						nGrid2 = (chiBounds2P[layer][3] - chiBounds2P[layer][2]) * h / ((chiScale-1) * 1f) + chiBounds2P[layer][2]; // n grid value
						n2 = (int) Math.floor ((nGrid2 - sedBounds[sedNum][3])/ (sedBounds[sedNum][4] - sedBounds[sedNum][3]) * (Ndata[0][0].length-1));
						for (int g = 0; g < chiScale; g++) {  // second param U
							uGrid2 = (chiBounds2P[layer][1] - chiBounds2P[layer][0]) * g / ((chiScale-1) * 1f) + chiBounds2P[layer][0]; // u grid value
							m2 = (int) Math.floor ((uGrid2 - sedBounds[sedNum][0])/ (sedBounds[sedNum][1] - sedBounds[sedNum][0]) * (Ndata[0].length-1));
							muFact2 = (uGrid2 - (m2 * (sedBounds[sedNum][1] - sedBounds[sedNum][0]) / ((Ndata[0].length-1) * 1f) + sedBounds[sedNum][0])) * (Ndata[0].length-1) / ((sedBounds[sedNum][1] - sedBounds[sedNum][0]));
							nuFact2 = (nGrid2 - (n2 * (sedBounds[sedNum][4] - sedBounds[sedNum][3]) / ((Ndata[0][0].length-1) * 1f) + sedBounds[sedNum][3])) * (Ndata[0][0].length-1) / ((sedBounds[sedNum][4] - sedBounds[sedNum][3]));
							if (m2 >= 0 && m2 < Ndata[0].length - 1 && n2 >= 0 && n2 < Ndata[0][0].length-1) {
								chiSq2 = 0f;
								for (int i = 0; i < numIons; i++) {  // chi square calc
				                    if (nvugui.pnlN[i].chkUse.isSelected() && nvugui.pnlN[i].chkChi.isSelected()) {
				                    	float Nchi2 = 0f;
				                    	float N = ((Ndata [i][m + 1][n + 1] - Ndata [i][m][n + 1]) * muFact + Ndata [i][m][n + 1] - ((Ndata [i][m + 1][n] - Ndata [i][m][n]) * muFact + Ndata [i][m][n])) * nuFact + ((Ndata [i][m + 1][n] - Ndata [i][m][n]) * muFact + Ndata [i][m][n]);
				                    	float N2 = ((Ndata [i][m2 + 1][n2 + 1] - Ndata [i][m2][n2 + 1]) * muFact2 + Ndata [i][m2][n2 + 1] - ((Ndata [i][m2 + 1][n2] - Ndata [i][m2][n2]) * muFact2 + Ndata [i][m2][n2])) * nuFact2 + ((Ndata [i][m2 + 1][n2] - Ndata [i][m2][n2]) * muFact2 + Ndata [i][m2][n2]);
				                    	// The components add as linear column densities, then go
				                    	// back to log10 because calcChi takes log values in both
				                    	// modes.
				                    	N = (float) Math.log10 ((float) (Math.pow (10, N) + (Math.pow (10, N2))));
				                    	Nchi2 = calcChi (N, i);
				                    	chiSq2 += Nchi2 * Nchi2;
				                    }	
					            }
								chiSq2 /= (chiFreeParams * 1f);
								// Per-cell minimum, used for the stored grid.
								if (chiSq2 < chiSq) {  // check to see if new min chi^2
									chiSq = chiSq2;
									chiDataP[layer][k][j][0] = chiSq;
									chiDataP[layer][k][j][1] = uGrid2;
									chiDataP[layer][k][j][2] = nGrid2;									
								}
								// Strict less-than keeps the first pair found on ties.
								if (chiSq2 < minChiSq) {  // check for new overall minimum
									minChiSq = chiSq2;
									chiMinP[layer][1] = ((chiBoundsP[layer][1] - chiBoundsP[layer][0]) * k / ((chiScale - 1) * 1f)) + chiBoundsP[layer][0]; 
									chiMinP[layer][2] = ((chiBoundsP[layer][3] - chiBoundsP[layer][2]) * j / ((chiScale - 1) * 1f)) + chiBoundsP[layer][2];
									chiMinP[layer][3] = ((chiBounds2P[layer][1] - chiBounds2P[layer][0]) * g / ((chiScale - 1) * 1f)) + chiBounds2P[layer][0]; 
									chiMinP[layer][4] = ((chiBounds2P[layer][3] - chiBounds2P[layer][2]) * h / ((chiScale - 1) * 1f)) + chiBounds2P[layer][2];
								}
							}
						}
					}						
				} else {
					chiDataP[layer][k][j][0] = Float.NaN;
					chiDataP[layer][k][j][1] = Float.NaN;
					chiDataP[layer][k][j][2] = Float.NaN;
				}
			}
		}
		chiMinP[layer][0] = minChiSq;
		
		// zoom in around the minimum for the next layer
		if (layer < chiLayers - 1) {
			// The windows swap roles: the next second-solution window centres on this layer's
			// first solution, the next first-solution window centres on the second solution, and
			// each becomes the width of the window it came from divided by zoomFact. With {4, 1,
			// 4, 1} a width W becomes W/4, W/4, W/16 and W/16 over layers 1 to 4.
			chiBounds2P[layer + 1][0] = chiMinP[layer][1] - (chiBoundsP[layer][1] - chiBoundsP[layer][0]) / (2f * zoomFact[layer]);
			chiBounds2P[layer + 1][1] = chiMinP[layer][1] + (chiBoundsP[layer][1] - chiBoundsP[layer][0]) / (2f * zoomFact[layer]);
			chiBounds2P[layer + 1][2] = chiMinP[layer][2] - (chiBoundsP[layer][3] - chiBoundsP[layer][2]) / (2f * zoomFact[layer]);
			chiBounds2P[layer + 1][3] = chiMinP[layer][2] + (chiBoundsP[layer][3] - chiBoundsP[layer][2]) / (2f * zoomFact[layer]);
			chiBoundsP[layer + 1][0] = chiMinP[layer][3] - (chiBounds2P[layer][1] - chiBounds2P[layer][0]) / (2f * zoomFact[layer]);
			chiBoundsP[layer + 1][1] = chiMinP[layer][3] + (chiBounds2P[layer][1] - chiBounds2P[layer][0]) / (2f * zoomFact[layer]);
			chiBoundsP[layer + 1][2] = chiMinP[layer][4] - (chiBounds2P[layer][3] - chiBounds2P[layer][2]) / (2f * zoomFact[layer]);
			chiBoundsP[layer + 1][3] = chiMinP[layer][4] + (chiBounds2P[layer][3] - chiBounds2P[layer][2]) / (2f * zoomFact[layer]);
		}		
	}	
	// Only the last layer is reported; its slots 1 and 2 hold whichever component the final swap
	// placed there.
	setChiMin2 (chiMinP[chiLayers - 1][1], chiMinP[chiLayers - 1][2], chiMinP[chiLayers - 1][3], chiMinP[chiLayers - 1][4], chiMinP[chiLayers - 1][0]);
	
	uGrid = chiMinP[chiLayers - 1][1];
	nGrid = chiMinP[chiLayers - 1][2];
	// The user slots take the two fitted solutions, so calcErrs's nearest-slot test again rewrites
	// slot 1 with its own value.
	userU1 = uGrid;
	userU2 = chiMinP[chiLayers - 1][3];
	userN1 = nGrid;
	userN2 = chiMinP[chiLayers - 1][4];
	calcErrs (uGrid, nGrid);
}

/** ********** ********** ********** ********** **********
  * calcChiContours()
  */
public void calcChiContours () {
	
	chiContour = new float [2][chiContourPoints][2]; // [solution, point#, U/N]
	chiErrs = new float [2][2][2];  // [solution, upper/lower bound, U/N]
	double stepN, stepU, angle, U, N, u, n;
	// Example: chiScale 20 gives a step of Vx / 160 along U and Vy / 160 along N.
	stepU = (pnlPlot.Vx) / (8 * chiScale * 1d);
	stepN = (pnlPlot.Vy) / (8 * chiScale * 1d);
	double chiSq, prevChiSq = 0;
	int mm = 0, nn = 0, m2 = 0, n2 = 0;
	double muFact = 0, nuFact = 0, muFact2 = 0, nuFact2 = 0;
	numFreeParams = 0;
	double Nchi2, NGrid;
	double gamma;
	
	for (int i = 0; i < numIons; i++)
		if (nvugui.pnlN[i].chkUse.isSelected() && nvugui.pnlN[i].chkChi.isSelected()) numFreeParams++;
	// Four fitted parameters whenever two solutions are shown, matching the contour count below.
	int chiFreeParams = numFreeParams - (!twoParams && !userSelect ? 2 : 4);
	if (chiFreeParams < 1) chiFreeParams = 1;
	
	for (int contour = 0; contour < ((twoParams || userSelect) ? 2 : 1); contour++) {

		if (twoParams || userSelect) {   // grid position of the other solution, added to every model value
			// Contour 0 holds solution 2 (slots 3 and 4) fixed and moves solution 1; contour 1
			// does the reverse.
			U = chiMinP[chiLayers - 1][contour == 0 ? 3 : 1];
			N = chiMinP[chiLayers - 1][contour == 0 ? 4 : 2];
			m2 = (int) Math.floor ((U - sedBounds[sedNum][0])/ (sedBounds[sedNum][1] - sedBounds[sedNum][0]) * (Ndata[0].length-1));
			n2 = (int) Math.floor ((N - sedBounds[sedNum][3])/ (sedBounds[sedNum][4] - sedBounds[sedNum][3]) * (Ndata[0][0].length-1));
			muFact2 = (U - (m2 * (sedBounds[sedNum][1] - sedBounds[sedNum][0]) / ((Ndata[0].length-1) * 1f) + sedBounds[sedNum][0])) * (Ndata[0].length-1) / ((sedBounds[sedNum][1] - sedBounds[sedNum][0]));
			nuFact2 = (N - (n2 * (sedBounds[sedNum][4] - sedBounds[sedNum][3]) / ((Ndata[0][0].length-1) * 1f) + sedBounds[sedNum][3])) * (Ndata[0][0].length-1) / ((sedBounds[sedNum][4] - sedBounds[sedNum][3]));
		}
		Vector<Float> cp_x = new Vector<Float>();
		Vector<Float> cp_y = new Vector<Float>();
		double minChiSq = chiMinP[chiLayers - 1][0];
		prevChiSq = minChiSq;
		
		// The directions are 0, 120, 240 and 360 degrees. The last walk repeats the first, so the
		// list starts and ends with the same point, and the gap filling between neighbours also
		// closes the loop.
		for (int i = 0; i < 4; i++) {  // loop for finding chi^2 contour bounds
			angle = 2 * Math.PI * i / 3d;
			// Each walk restarts from the best point, with the previous chi^2 equal to the
			// minimum.
			minChiSq = chiMinP[chiLayers - 1][0];
			prevChiSq = minChiSq;
			U = chiMinP[chiLayers - 1][contour == 0 ? 1 : 3];
			N = chiMinP[chiLayers - 1][contour == 0 ? 2 : 4];
			for (int j = 0; j < chiScale; j++) {  // loop to find bound in direction i
				// If the next step would leave the model grid, the last point is kept as the bound.
				if (U + stepU * Math.cos(angle) <= sedBounds[sedNum][0] || U + stepU * Math.cos(angle) >= sedBounds[sedNum][1] || N + stepN * Math.sin(angle) <= sedBounds[sedNum][3] || N + stepN * Math.sin(angle) >= sedBounds[sedNum][4]) {
					cp_x.add (new Float ((float) U));
					cp_y.add (new Float ((float) N));
					break;
				}
				U += stepU * Math.cos(angle);
				N += stepN * Math.sin(angle);
				mm = (int) Math.floor ((U - sedBounds[sedNum][0])/ (sedBounds[sedNum][1] - sedBounds[sedNum][0]) * (Ndata[0].length-1));
				nn = (int) Math.floor ((N - sedBounds[sedNum][3])/ (sedBounds[sedNum][4] - sedBounds[sedNum][3]) * (Ndata[0][0].length-1));
				muFact = (U - (mm * (sedBounds[sedNum][1] - sedBounds[sedNum][0]) / ((Ndata[0].length-1) * 1f) + sedBounds[sedNum][0])) * (Ndata[0].length-1) / ((sedBounds[sedNum][1] - sedBounds[sedNum][0]));
				nuFact = (N - (nn * (sedBounds[sedNum][4] - sedBounds[sedNum][3]) / ((Ndata[0][0].length-1) * 1f) + sedBounds[sedNum][3])) * (Ndata[0][0].length-1) / ((sedBounds[sedNum][4] - sedBounds[sedNum][3]));
				chiSq = 0;
				for (int h2 = 0; h2 < numIons; h2++) {
					if (nvugui.pnlN[h2].chkUse.isSelected() && nvugui.pnlN[h2].chkChi.isSelected()) {
						Nchi2 = 0;
						NGrid = ((Ndata [h2][mm + 1][nn + 1] - Ndata [h2][mm][nn + 1]) * muFact + Ndata [h2][mm][nn + 1] - ((Ndata [h2][mm + 1][nn] - Ndata [h2][mm][nn]) * muFact + Ndata [h2][mm][nn])) * nuFact + ((Ndata [h2][mm + 1][nn] - Ndata [h2][mm][nn]) * muFact + Ndata [h2][mm][nn]);
						NGrid = Math.pow (10, NGrid);
						if (twoParams || userSelect) {
							NGrid += Math.pow (10, ((Ndata [h2][m2 + 1][n2 + 1] - Ndata [h2][m2][n2 + 1]) * muFact2 + Ndata [h2][m2][n2 + 1] - ((Ndata [h2][m2 + 1][n2] - Ndata [h2][m2][n2]) * muFact2 + Ndata [h2][m2][n2])) * nuFact2 + ((Ndata [h2][m2 + 1][n2] - Ndata [h2][m2][n2]) * muFact2 + Ndata [h2][m2][n2]));
						}
						NGrid = Math.log10 (NGrid);
						Nchi2 = calcChi ((float) NGrid, h2);
						chiSq += ((float) Nchi2) * Nchi2;
					}
				}
				chiSq /= (chiFreeParams * 1f);
				// The threshold is min + 1 when the minimum is below 1 and 2 * min when it is
				// above 1: a minimum of 0.5 gives 1.5, and 3 gives 6.
				if ((minChiSq < 1 && chiSq - minChiSq > 1) || (minChiSq > 1 && chiSq > 2 * minChiSq)) {  // contour crossed: interpolate the crossing point
					// Linear interpolation backs off part of the last step. Example: minimum 0.8
					// (threshold 1.8), previous 1.6 and current 2.4 give gamma = 0.6 / 0.8 = 0.75,
					// so the point lies a quarter step past the previous position.
					gamma = (minChiSq < 1) ? (chiSq - minChiSq - 1) / (chiSq - prevChiSq) : (chiSq - 2 * minChiSq) / (chiSq - prevChiSq);
					cp_x.add (new Float ((float) (U - gamma * stepU * Math.cos (angle)))); // x value
					cp_y.add (new Float ((float) (N - gamma * stepN * Math.sin (angle)))); // y value
					// Setting j to chiScale ends this walk after the crossing is recorded.
					j = chiScale;
				} else {
					// Resetting j makes the loop continue until the contour is crossed or the grid
					// edge is reached.
					if (j == chiScale - 1) j = 0; // keep stepping until the contour is crossed
				}
				prevChiSq = chiSq;
			}
		}
		
		// spread out points with largest space between points
		while (cp_y.size() < chiContourPoints) {
			// Each pass inserts one point between the farthest-apart neighbours, so four starting
			// points need 196 passes to reach 200.
			float max = 0; int sep = 0;
			// Only consecutive pairs are compared, with no last-to-first pair; the repeated
			// 0-degree point covers that gap.
			for (int i = 0; i < cp_x.size() - 1; i++) {  // find pair of points with largest distance between them
				double dist2 = ((cp_x.get (i + 1) - cp_x.get (i)) * (cp_x.get (i + 1) - cp_x.get (i))) + ((cp_y.get (i + 1) - cp_y.get (i)) * (cp_y.get (i + 1) - cp_y.get (i)));
				if (dist2 > max) { max = (float) dist2; sep = i; }
			}
			// The search direction is the segment direction turned by -90 degrees.
			angle = Math.atan2 (((cp_y.get (sep + 1) - cp_y.get (sep)) * 1d), ((cp_x.get (sep + 1) - cp_x.get (sep)) * 1d)) - (Math.PI / 2d);
			boolean inward = true;
			// The search starts from the midpoint of the widest gap.
			u = (cp_x.get (sep + 1) + cp_x.get (sep)) / 2d;
			n = (cp_y.get (sep + 1) + cp_y.get (sep)) / 2d;
			mm = (int) Math.floor ((u - sedBounds[sedNum][0])/ (sedBounds[sedNum][1] - sedBounds[sedNum][0]) * (Ndata[0].length-1));
			nn = (int) Math.floor ((n - sedBounds[sedNum][3])/ (sedBounds[sedNum][4] - sedBounds[sedNum][3]) * (Ndata[0][0].length-1));
			muFact = (u - (mm * (sedBounds[sedNum][1] - sedBounds[sedNum][0]) / ((Ndata[0].length-1) * 1f) + sedBounds[sedNum][0])) * (Ndata[0].length-1) / ((sedBounds[sedNum][1] - sedBounds[sedNum][0]));
			nuFact = (n - (nn * (sedBounds[sedNum][4] - sedBounds[sedNum][3]) / ((Ndata[0][0].length-1) * 1f) + sedBounds[sedNum][3])) * (Ndata[0][0].length-1) / ((sedBounds[sedNum][4] - sedBounds[sedNum][3]));
			chiSq = 0;
			for (int h2 = 0; h2 < numIons; h2++) {
				if (nvugui.pnlN[h2].chkUse.isSelected() && nvugui.pnlN[h2].chkChi.isSelected()) {
					Nchi2 = 0;
					NGrid = ((Ndata [h2][mm + 1][nn + 1] - Ndata [h2][mm][nn + 1]) * muFact + Ndata [h2][mm][nn + 1] - ((Ndata [h2][mm + 1][nn] - Ndata [h2][mm][nn]) * muFact + Ndata [h2][mm][nn])) * nuFact + ((Ndata [h2][mm + 1][nn] - Ndata [h2][mm][nn]) * muFact + Ndata [h2][mm][nn]);
					NGrid = Math.pow (10, NGrid);
					if (twoParams || userSelect) {
						NGrid += Math.pow (10, ((Ndata [h2][m2 + 1][n2 + 1] - Ndata [h2][m2][n2 + 1]) * muFact2 + Ndata [h2][m2][n2 + 1] - ((Ndata [h2][m2 + 1][n2] - Ndata [h2][m2][n2]) * muFact2 + Ndata [h2][m2][n2])) * nuFact2 + ((Ndata [h2][m2 + 1][n2] - Ndata [h2][m2][n2]) * muFact2 + Ndata [h2][m2][n2]));
					}
					NGrid = Math.log10 (NGrid);
					Nchi2 = calcChi ((float) NGrid, h2);
					chiSq += ((float) Nchi2) * Nchi2;
				}
			}
			chiSq /= (chiFreeParams * 1f);
			if ((minChiSq < 1 && chiSq - minChiSq > 1) || (minChiSq > 1 && chiSq > 2 * minChiSq)) {  // midpoint lies outside the contour: search in the opposite direction
				angle += Math.PI;
				// From here the walk looks for chi^2 falling below the threshold rather than
				// rising above it.
				inward = false;
			}
			prevChiSq = chiSq;
			for (int j = 0; j < chiScale; j++) {   // step along the normal until the contour is crossed
				// If the next step would leave the grid, the current position, possibly the
				// midpoint itself, is inserted instead.
				if (u + stepU * Math.cos(angle) <= sedBounds[sedNum][0] || u + stepU * Math.cos(angle) >= sedBounds[sedNum][1] || n + stepN * Math.sin(angle) <= sedBounds[sedNum][3] || n + stepN * Math.sin(angle) >= sedBounds[sedNum][4]) {
					// Inserting at sep + 1 keeps the points in order around the contour.
					cp_x.add (sep + 1, new Float ((float) u));
					cp_y.add (sep + 1, new Float ((float) n));
					j = chiScale;
				} else { 
					u += stepU * Math.cos(angle);
					n += stepN * Math.sin(angle);
					mm = (int) Math.floor ((u - sedBounds[sedNum][0])/ (sedBounds[sedNum][1] - sedBounds[sedNum][0]) * (Ndata[0].length-1));
					nn = (int) Math.floor ((n - sedBounds[sedNum][3])/ (sedBounds[sedNum][4] - sedBounds[sedNum][3]) * (Ndata[0][0].length-1));
					muFact = (u - (mm * (sedBounds[sedNum][1] - sedBounds[sedNum][0]) / ((Ndata[0].length-1) * 1f) + sedBounds[sedNum][0])) * (Ndata[0].length-1) / ((sedBounds[sedNum][1] - sedBounds[sedNum][0]));
					nuFact = (n - (nn * (sedBounds[sedNum][4] - sedBounds[sedNum][3]) / ((Ndata[0][0].length-1) * 1f) + sedBounds[sedNum][3])) * (Ndata[0][0].length-1) / ((sedBounds[sedNum][4] - sedBounds[sedNum][3]));
					chiSq = 0;
					for (int h2 = 0; h2 < numIons; h2++) {
						if (nvugui.pnlN[h2].chkUse.isSelected() && nvugui.pnlN[h2].chkChi.isSelected()) {
							Nchi2 = 0;
							NGrid = ((Ndata [h2][mm + 1][nn + 1] - Ndata [h2][mm][nn + 1]) * muFact + Ndata [h2][mm][nn + 1] - ((Ndata [h2][mm + 1][nn] - Ndata [h2][mm][nn]) * muFact + Ndata [h2][mm][nn])) * nuFact + ((Ndata [h2][mm + 1][nn] - Ndata [h2][mm][nn]) * muFact + Ndata [h2][mm][nn]);
							NGrid = Math.pow (10, NGrid);
							if (twoParams || userSelect) {
								NGrid += Math.pow (10, ((Ndata [h2][m2 + 1][n2 + 1] - Ndata [h2][m2][n2 + 1]) * muFact2 + Ndata [h2][m2][n2 + 1] - ((Ndata [h2][m2 + 1][n2] - Ndata [h2][m2][n2]) * muFact2 + Ndata [h2][m2][n2])) * nuFact2 + ((Ndata [h2][m2 + 1][n2] - Ndata [h2][m2][n2]) * muFact2 + Ndata [h2][m2][n2]));
							}
							NGrid = Math.log10 (NGrid);
							Nchi2 = calcChi ((float) NGrid, h2);
							chiSq += ((float) Nchi2) * Nchi2;
						}
					}
					chiSq /= (chiFreeParams * 1f);
					// A midpoint inside the contour looks for a rise above the threshold; one
					// outside looks for a fall below it.
					if (inward && ((minChiSq < 1 && chiSq - minChiSq > 1) || (minChiSq > 1 && chiSq > 2 * minChiSq)) || (!inward && ((minChiSq < 1 && chiSq - minChiSq < 1) || (minChiSq > 1 && chiSq < 2 * minChiSq)))) {  // contour crossed: interpolate the crossing point
						// The same gamma formula serves both directions, since numerator and
						// denominator share a sign in either case.
						gamma = (minChiSq < 1) ? (chiSq - minChiSq - 1) / (chiSq - prevChiSq) : (chiSq - 2 * minChiSq) / (chiSq - prevChiSq);
						cp_x.add (sep + 1, new Float ((float) (u - gamma * stepU * Math.cos (angle)))); // x value
						cp_y.add (sep + 1, new Float ((float) (n - gamma * stepN * Math.sin (angle)))); // y value
						j = chiScale;
					} else {
						if (j == chiScale - 1) {
							j = 0;
						}
					}
				}
				prevChiSq = chiSq;
			}
		}
			
		// Only the first chiContourPoints entries are copied, and the extents are taken from them.
		for (int p = 0; p < chiContourPoints; p++) {
			chiContour[contour][p][0] = cp_x.get (p);
			chiContour[contour][p][1] = cp_y.get (p);
			// Example: best U of -2.0 with contour U from -2.3 to -1.8 gives an upper extent of
			// 0.2 and a lower extent of 0.3.
			if (chiContour[contour][p][0] - chiMinP[chiLayers-1][contour == 0 ? 1:3] > chiErrs[contour][0][0]) chiErrs[contour][0][0] = chiContour[contour][p][0] - chiMinP[chiLayers-1][contour == 0 ? 1:3];
			if (chiMinP[chiLayers-1][contour == 0 ? 1:3] - chiContour[contour][p][0] > chiErrs[contour][1][0]) chiErrs[contour][1][0] = chiMinP[chiLayers-1][contour == 0 ? 1:3] - chiContour[contour][p][0];
			if (chiContour[contour][p][1] - chiMinP[chiLayers-1][contour == 0 ? 2:4] > chiErrs[contour][0][1]) chiErrs[contour][0][1] = chiContour[contour][p][1] - chiMinP[chiLayers-1][contour == 0 ? 2:4];
			if (chiMinP[chiLayers-1][contour == 0 ? 2:4] - chiContour[contour][p][1] > chiErrs[contour][1][1]) chiErrs[contour][1][1] = chiMinP[chiLayers-1][contour == 0 ? 2:4] - chiContour[contour][p][1];
		}
	}

}

/**
 * Stores the single best solution and shows it, blanking the second-solution labels.
 */
public void setChiMin (float U, float N, float chiSq) {
	chiMinU = U;
	chiMinN = N;
	chiMinChi = chiSq;
	nvugui.lblChiU.setText("U\u2081=" + String.format("%1$." + sigFigs + "f", U));
	nvugui.lblChiN.setText("N\u2081=" + String.format("%1$." + sigFigs + "f", N));
	nvugui.lblChiU2.setText("U\u2082=");
	nvugui.lblChiN2.setText("N\u2082=");
	nvugui.lblChiChi.setText("\u03a7" + "\u00b2" + "=" + String.format("%1$." + sigFigs + "f", chiSq));
}

/**
 * Stores both best solutions and the combined chi^2, and shows all five values.
 */
public void setChiMin2 (float U, float N, float U2, float N2, float chiSq) {
	chiMinU = U;
	chiMinN = N;
	chiMinU2 = U2;
	chiMinN2 = N2;
	chiMinChi = chiSq;
	nvugui.lblChiU.setText("U\u2081=" + String.format("%1$." + sigFigs + "f", U));
	nvugui.lblChiN.setText("N\u2081=" + String.format("%1$." + sigFigs + "f", N));
	nvugui.lblChiU2.setText("U\u2082=" + String.format("%1$." + sigFigs + "f", U2));
	nvugui.lblChiN2.setText("N\u2082=" + String.format("%1$." + sigFigs + "f", N2));
	nvugui.lblChiChi.setText("\u03a7" + "\u00b2" + "=" + String.format("%1$." + sigFigs + "f", chiSq));
}

} // close class
