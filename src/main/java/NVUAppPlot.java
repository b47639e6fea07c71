/*
 * Plots a log U by log N plane for a set of ions, with the log U axis horizontal and log N
 * vertical. For each ion it finds where the model column-density grid Ndata crosses the measured
 * limits and their error limits, shades the band between the outer crossings, and greys in
 * chi-square grids. The mouse pans and zooms the view or drags a band edge to rewrite the
 * measurement. refreshPlot redraws an off-screen image in a fixed order: clearPlot, plotChiSq,
 * plotContours, generatePlot. paint copies that image and adds cursor readouts. The shared view
 * state (centre Tx,Ty, span Vx,Vy, edges xMin..yMax, pixel scales) feeds every drawing method.
 * generateSaveData and writeEPS turn the same state into a text summary and a PostScript page.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;

/**
 * Registers itself as its own mouse, mouse-motion and component listener in the constructor, so
 * every pointer event and resize comes back to the methods below.
 */
public class NVUAppPlot extends Vars implements MouseMotionListener,MouseListener,ComponentListener {
    
    /**
     * The middle index is a level from bestN: 0 is the measured low minus its lower error, 1 the
     * measured low, 2 the measured high, and 3 the high plus its upper error. Each stored value is
     * the log N where that level is crossed in one U column.
     */
    float[][][] Ncontour; //(ion)(band,edge)(columnDensity)
    float[][][] chiData;
    float[][][][] chiData2;
    
    /**
     * One pixel-space polygon per ion, rebuilt by each plotContours call. It encloses the band
     * between levels 3 and 0.
     */
    Polygon[] polyNcontour;
    
    /**
     * Data-unit position of each ion's on-screen name, chosen in plotContours.
     */
    float[] labelUPos;
    float[] labelNPos;
    
    /**
     * Off-screen image that clearPlot replaces at the component's current size on every refresh;
     * paint only copies it.
     */
    BufferedImage bi;
    
    /**
     * Index of the ion whose band edge is being dragged, or -1 while nothing is grabbed;
     * mouseDragged edits only when this is at least 0.
     */
    int contourDragNum;
    /**
     * Selects the recalcErrors branch, 0 to 5, chosen in mousePressed from the band part and the
     * mouse button.
     */
    int contourDragZone;
    /**
     * Distance from the grabbed point's model value to the limit it moves, added back in
     * recalcErrors so the limit does not jump to the pointer.
     */
    float contourDragOffset;
    boolean contourDragUpp;
    
    boolean rightDrag;
    
    /**
     * Margins in pixels on screen; writeEPS reuses the same numbers in points around its bbw by
     * bbh drawing.
     */
    int lMar = 114;
    int rMar = 12;
    int tMar = 56;
    int bMar = 70;
    
    float[] dataBounds;
    
    /**
     * The view is held as centre plus span; the edges xMin..yMax are always derived from these
     * four values.
     */
    float Tx,Ty; //graph center
    /**
     * Snapshot of the centre taken when a drag mode starts; pan and zoom compute from it, not from
     * the running values.
     */
    float Txt,Tyt;
    float Vx,Vy; //graph width,height
    float Vxt,Vyt;
    
    /**
     * Drag anchor in pixels with y measured upward from the bottom (height minus the event's y).
     */
    float preX,preY;
    /**
     * A change of mode during a drag re-takes the anchor and the view snapshot, so switching
     * modifier keys mid-drag starts the new gesture from the current view.
     */
    int mode; //undetermined (0),shift (1),control (2), shift+ctrl (3)
    /**
     * Last pointer position in pixels, with y measured upward, as used by paint and mouseClicked.
     */
    int curX, curY;
    float xScale,yScale;
    /**
     * Combined opacity left by the last colorOverlay or colorOverlay2 call.
     */
    float newTrans;
    
    /**
     * Size of the EPS drawing in points: 792 by 612 is 11 by 8.5 inches at 72 points per inch.
     */
    int bbw = 792;
    int bbh = 612;
    
    /**
     * Starts with the view covering the whole grid of the current SED. sedBounds entries 0 and 1
     * are the log U limits and 3 and 4 the log N limits; entry 2 is used as the U step in
     * generateSaveData.
     */
    public NVUAppPlot() {
        rightDrag = false;
        userSelect = false;
        setPreferredSize(new Dimension(600,600));
        polyNcontour = new Polygon[numIons];
        
        contourDragNum = -1;
        contourDragUpp = false;
        
        mode = 0;
        curX = 0;
        curY = 0;
        
        xMin = sedBounds[sedNum][0]; //in x units
        xMax = sedBounds[sedNum][1]; //in x units
        yMin = sedBounds[sedNum][3]; //in y units
        yMax = sedBounds[sedNum][4]; //in y units
        
        // Centre and span are derived from the edges so that the drag code, which works on
        // Tx,Ty,Vx,Vy, starts from the same view.
        Tx = (xMax+xMin)/2f;
        Ty = (yMax+yMin)/2f;
        Vx = xMax-xMin;
        Vy = yMax-yMin;
        
        // dataBounds must be filled before bestN runs, because bestN maps grid rows onto
        // dataBounds[2]..dataBounds[3].
        dataBounds = new float[4];
        dataBounds[0] = xMin;
        dataBounds[1] = xMax;
        dataBounds[2] = yMin;
        dataBounds[3] = yMax;
        
        // The column count is taken from ion 0, so every ion is assumed to share the same U by N
        // grid shape.
        Ncontour = new float[numIons][4][Ndata[0].length];
        
        labelUPos = new float[numIons];
        labelNPos = new float[numIons];
        for (int j=0; j<numIons; j++) {
            bestN(j);
        }
        // Listeners are added only after all state is built, so no event can reach a half-built
        // panel.
        addMouseMotionListener(this);
        addMouseListener(this);
        addComponentListener(this);
    }
    
    /**
     * Reloads the grid limits for a newly chosen SED while trying to keep the current view. The
     * view is then clipped to the new limits, and every ion's curves are recomputed against them.
     */
    public void sedChanged() {
        polyNcontour = new Polygon[numIons];
        
        Ncontour = new float[numIons][4][Ndata[0].length];
        
        dataBounds[0] = sedBounds[sedNum][0];
        dataBounds[1] = sedBounds[sedNum][1];
        dataBounds[2] = sedBounds[sedNum][3];
        dataBounds[3] = sedBounds[sedNum][4];
        
        // Edges come from the old centre and span, then each one is clipped separately. For
        // example, a view of 0..4 against new U limits of -1..3 becomes 0..3, giving Tx 1.5 and Vx
        // 3.
        xMin = Tx-Vx/2f;
        xMax = Tx+Vx/2f;
        yMin = Ty-Vy/2f;
        yMax = Ty+Vy/2f;
        if (xMin < dataBounds[0]) xMin = dataBounds[0];
        if (xMax > dataBounds[1]) xMax = dataBounds[1];
        if (yMin < dataBounds[2]) yMin = dataBounds[2];
        if (yMax > dataBounds[3]) yMax = dataBounds[3];
        
        // Centre and span are rebuilt from the clipped edges, so the drag code's invariant (edges
        // equal centre plus or minus half the span) holds again.
        Tx = (xMax+xMin)/2f;
        Ty = (yMax+yMin)/2f;
        Vx = xMax-xMin;
        Vy = yMax-yMin;
        
        labelUPos = new float[numIons];
        labelNPos = new float[numIons];
        for (int j=0; j<numIons; j++) {
            bestN(j);
        }
    }
    
    /**
     * Fills Ncontour[ion] column by column. In each U column it walks the N rows upward until the
     * model passes each of the four levels. It interpolates linearly between the last two rows and
     * converts the fractional row into log N within dataBounds. An ion of -1 leaves everything
     * unchanged.
     */
    public void bestN(int ion) {
        if (ion > -1) {
            // logerrors[ion] holds the lower error width, measured low, measured high and upper
            // error width, all in log. For example, {0.2, 13.0, 13.5, 0.3} gives levels 12.8,
            // 13.0, 13.5, 13.8. A zero width makes an outer level equal its inner one, so the two
            // curves coincide.
            float[] colVal = {logerrors[ion][1]-logerrors[ion][0],logerrors[ion][1],logerrors[ion][2],logerrors[ion][2]+logerrors[ion][3]};
            //Ncontour[ion] holds 4 contour lines, one N value per U column
            
            for (int j=0; j<Ndata[0].length; j++) {
                bestNcolumn: for (int k=0; k<4; k++) {
                    // Ions with index above 2 are treated as rising with N and the others as
                    // falling, so the test flips between looking for a value above the level and a
                    // value below it.
                    if (ion > 2) { //ions above index 2: search for the first value above the level
                        // The model already past the level in the bottom row puts the crossing at
                        // the lower grid edge.
                        if (Ndata[ion][j][0]>colVal[k]) {
                            Ncontour[ion][k][j] = dataBounds[2];
                            continue;
                        }
                        for (int m=1; m<Ndata[0][0].length; m++) {
                            if (Ndata[ion][j][m] > colVal[k]) {
                                // Fraction of the way between rows m-1 and m where the level
                                // falls. For example, level 13.0 between 12.6 and 13.4 gives mu
                                // 0.5.
                                float mu = (colVal[k]-Ndata[ion][j][m-1])/(Ndata[ion][j][m]-Ndata[ion][j][m-1]);
                                // Fractional row (m-1)+mu is scaled over rows 0..n-1. For example,
                                // with 11 rows, N limits 12..22, m 4 and mu 0.5, the row is 3.5,
                                // giving 12+10*3.5/10 = 15.5.
                                Ncontour[ion][k][j] = (((dataBounds[3]-dataBounds[2])*((m-1)+mu)/((Ndata[0][0].length-1)*1f))+dataBounds[2]);
                                continue bestNcolumn;
                            }
                        }
                        Ncontour[ion][k][j] = dataBounds[3]; //if no value found, it lies at the top of the grid
                    } else { //other ions: search for the first value below the level
                        if (Ndata[ion][j][0]<colVal[k]) {
                            Ncontour[ion][k][j] = dataBounds[2];
                            continue;
                        }
                        for (int m=1; m<Ndata[0][0].length; m++) {
                            if (Ndata[ion][j][m] < colVal[k]) {
                                float mu = (colVal[k]-Ndata[ion][j][m-1])/(Ndata[ion][j][m]-Ndata[ion][j][m-1]);
                                Ncontour[ion][k][j] = (((dataBounds[3]-dataBounds[2])*((m-1)+mu)/((Ndata[0][0].length-1)*1f))+dataBounds[2]);
                                continue bestNcolumn;
                            }
                        }
                        Ncontour[ion][k][j] = dataBounds[3]; //if no value found, it lies at the top of the grid
                    }
                }
            }
        }
    }
    
    /**
     * Same crossing search as bestN, but for 18 levels and returned indexed [level][U column]
     * rather than stored. The measured low and high sit at indices 8 and 9. Eight levels step down
     * from the low by the lower error width, and eight step up from the high by the upper width.
     * An ion of -1 returns an all-zero array of the same shape.
     */
    public float[][] bestNMap(int ion) {
        int numCont = 8;
        float[][] res = new float[numCont*2+2][Ndata[0].length];
        if (ion > -1) {
            float[] colVal = new float[numCont*2+2];
            colVal[numCont] = logerrors[ion][1];
            colVal[numCont+1] = logerrors[ion][2];
            // For example, with a low of 13.0 and a lower width of 0.2, index 7 is 12.8 and index
            // 0 is 13.0-8*0.2 = 11.4.
            for (int j=1; j<numCont+1; j++) {
                colVal[numCont-j] = logerrors[ion][1]-j*logerrors[ion][0];
                colVal[numCont+1+j] = logerrors[ion][2]+j*logerrors[ion][3];
            }
            
            for (int j=0; j<numCont*2+2; j++) {
                // The loops run level-outer and column-inner here, the transpose of bestN's order,
                // to match the result's indexing.
                bestNcolumn: for (int k=0; k<Ndata[0].length; k++) {
                    if (ion > 2) { //ions above index 2: search for the first value above the level
                        if (Ndata[ion][k][0]>colVal[j]) {
                            res[j][k] = dataBounds[2];
                            continue;
                        }
                        for (int m=1; m<Ndata[0][0].length; m++) {
                            if (Ndata[ion][k][m] > colVal[j]) {
                                float mu = (colVal[j]-Ndata[ion][k][m-1])/(Ndata[ion][k][m]-Ndata[ion][k][m-1]);
                                res[j][k] = (((dataBounds[3]-dataBounds[2])*((m-1)+mu)/((Ndata[0][0].length-1)*1f))+dataBounds[2]);
                                continue bestNcolumn;
                            }
                        }
                        res[j][k] = dataBounds[3]; //if no value found, it lies at the top of the grid
                    } else { //other ions: search for the first value below the level
                        if (Ndata[ion][k][0]<colVal[j]) {
                            res[j][k] = dataBounds[2];
                            continue;
                        }
                        for (int m=1; m<Ndata[0][0].length; m++) {
                            if (Ndata[ion][k][m] < colVal[j]) {
                                float mu = (colVal[j]-Ndata[ion][k][m-1])/(Ndata[ion][k][m]-Ndata[ion][k][m-1]);
                                res[j][k] = (((dataBounds[3]-dataBounds[2])*((m-1)+mu)/((Ndata[0][0].length-1)*1f))+dataBounds[2]);
                                continue bestNcolumn;
                            }
                        }
                        res[j][k] = dataBounds[3]; //if no value found, it lies at the top of the grid
                    }
                }
            }
        }
        return res;
    }
    
    /**
     * Bilinear interpolation of the model grid at (U, N). It reads grid points index+1 on both
     * axes, so callers must keep the point strictly inside dataBounds. mousePressed checks this
     * before calling.
     */
    public float interpN(float U, float N, int ion) {
        // For example, U limits 0..10 with 11 columns and U 3.25 give index1 3; mu1 below is then
        // the leftover 0.25 in column units.
        int index1 = (int)Math.floor((((U-dataBounds[0])/(dataBounds[1]-dataBounds[0]))*(Ndata[0].length-1))); //index of any data point to the left of the pointer
        int index2 = (int)Math.floor((((N-dataBounds[2])/(dataBounds[3]-dataBounds[2]))*(Ndata[0][0].length-1)));
        float mu1 = (U-(((dataBounds[1]-dataBounds[0])*index1/((Ndata[0].length-1)*1f))+dataBounds[0]))*(Ndata[0].length-1)/(dataBounds[1]-dataBounds[0]);
        float mu2 = (N-(((dataBounds[3]-dataBounds[2])*index2/((Ndata[0][0].length-1)*1f))+dataBounds[2]))*(Ndata[0][0].length-1)/(dataBounds[3]-dataBounds[2]);
        // Difference between the U-interpolated values on row index2+1 and on row index2.
        float interpValue = (Ndata[ion][index1+1][index2+1] - Ndata[ion][index1][index2+1])*mu1 + Ndata[ion][index1][index2+1] - ((Ndata[ion][index1+1][index2] - Ndata[ion][index1][index2])*mu1 + Ndata[ion][index1][index2]);
        // Scales that difference by mu2 and adds the lower row's value, completing the blend along
        // N.
        interpValue = interpValue*mu2 + ((Ndata[ion][index1+1][index2] - Ndata[ion][index1][index2])*mu1 + Ndata[ion][index1][index2]);
        return interpValue;
    }
    
    /**
     * Must run first in each refresh: it sizes the image to the current component, so a resize is
     * picked up, and it sets the edges and scales that the later drawing steps read.
     */
    public void clearPlot() {
        bi = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = bi.getGraphics();
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        
        xMin = Tx-Vx/2f; //in x units
        xMax = Tx+Vx/2f; //in x units
        yMin = Ty-Vy/2f; //in y units
        yMax = Ty+Vy/2f; //in y units
        
        // For example, width 600 less the 114 and 12 pixel margins leaves 474 pixels; with Vx 4
        // that is 118.5 pixels per log unit.
        xScale = (getWidth()-lMar-rMar)/Vx; //pixel = xScale*unit
        yScale = (getHeight()-tMar-bMar)/Vy; //pixel = yScale*unit
    }
    
    /**
     * Shades every chi-square layer as a grid of grey cells. The layer minimum is black, and
     * values at or above a cutoff take the background grey. Layers are painted in index order, so
     * a later layer covers an earlier one where they overlap. Red dots then mark the two user
     * points.
     */
    public void plotChiSq(float[][][][] chiGrid, float[][] bounds, float[][] chiMin) {
        Graphics g = bi.getGraphics();
        // The background's red channel is used as its grey level, so shading tops out at the
        // background's brightness.
        float backGrey = getBackground().getRed()/255f;
        for (int n=0; n<chiLayers; n++) {
            // Cutoff is min+1 when the minimum is below 1 and twice the minimum otherwise. For
            // example, a minimum of 0.4 gives 1.4, and 3 gives 6.
            float maxChi2 = (chiMin[n][0])<1 ? chiMin[n][0]+1 : 2f*chiMin[n][0];
            // A cell is one grid step wide in pixels, rounded up. It is drawn one pixel larger
            // still so neighbouring cells leave no gaps.
            int pixWidth = (int)Math.ceil((bounds[n][1]-bounds[n][0])/((chiScale-1)*1f)*xScale);
            int pixHeight = (int)Math.ceil((bounds[n][3]-bounds[n][2])/((chiScale-1)*1f)*yScale);
            for (int j=0; j<chiScale; j++) {
                // chiGrid is indexed [layer][U step][N step][value]; entry 0 is the chi-square.
                float valN = (((bounds[n][3]-bounds[n][2])*j/((chiScale-1)*1f))+bounds[n][2]);
                for (int k=0; k<chiScale; k++) {
                    float valU = (((bounds[n][1]-bounds[n][0])*k/((chiScale-1)*1f))+bounds[n][0]);
                    float grey=0;
                    if (chiGrid[n][k][j][0] > maxChi2) {
                        grey=backGrey;
                    } else {
                        grey=((chiGrid[n][k][j][0]-chiMin[n][0])/(maxChi2-chiMin[n][0]))*backGrey;
                    }
                    g.setColor(new Color(grey,grey,grey));
                    // Screen y is height minus bottom margin minus the scaled N, so N grows
                    // upward; the cell is centred on its grid point.
                    g.fillRect(lMar+(int)((valU-xMin)*xScale)-pixWidth/2,getHeight()-(int)((valN-yMin)*yScale)-bMar-pixHeight/2,pixWidth+1,pixHeight+1);
                }
            }
        }
        
        g.setColor(new Color(0xff0000));
        g.fillOval(lMar+(int)((userU1-xMin)*xScale)-2,getHeight()-(int)((userN1-yMin)*yScale)-bMar-2,5,5);
        g.fillOval(lMar+(int)((userU2-xMin)*xScale)-2,getHeight()-(int)((userN2-yMin)*yScale)-bMar-2,5,5);
    }
    
    /**
     * Builds each ion's band polygon, then, for ions in use, draws the filled band, the measured
     * low and high curves, the name label and, when asked, the full contour map. Last it draws the
     * straight line log N = log U + 23.
     */
    public void plotContours() {
        Graphics g = bi.getGraphics();
        // dataL..dataR are the U columns that fall inside the view; only the low end is clamped at
        // 0.
        int dataL = (int)Math.floor((((xMin-dataBounds[0])/(dataBounds[1]-dataBounds[0]))*(Ndata[0].length-1)));
        if (dataL < 0) {
            dataL = 0;
        }
        int dataR = (int)Math.ceil((((xMax-dataBounds[0])/(dataBounds[1]-dataBounds[0]))*(Ndata[0].length-1)));
        
        //first, polygonize contours
        for (int j=0; j<numIons; j++) {
            int[] xPoints = new int[Ndata[0].length*2];
            int[] yPoints = new int[Ndata[0].length*2];
            
            // The first half of the points walks the outermost upper curve (level 3) left to
            // right. The second half walks level 0 right to left, so the outline closes around the
            // whole band.
            for (int k=0; k<Ndata[0].length; k++) {
                xPoints[k] = lMar+(int)((((dataBounds[1]-dataBounds[0])*k/((Ndata[0].length-1)*1f))+dataBounds[0]-xMin)*xScale);
                yPoints[k] = getHeight()-bMar-(int)((Ncontour[j][3][k]-yMin)*yScale);
                xPoints[k+Ndata[0].length] = lMar+(int)((((dataBounds[1]-dataBounds[0])*(Ndata[0].length-k-1)/((Ndata[0].length-1)*1f))+dataBounds[0]-xMin)*xScale);
                yPoints[k+Ndata[0].length] = getHeight()-bMar-(int)((Ncontour[j][0][Ndata[0].length-k-1]-yMin)*yScale);
            }
            polyNcontour[j] = new Polygon(xPoints, yPoints, Ndata[0].length*2);
        }
        
        //second, draw filled polygons
        Font tF = g.getFont();
        g.setFont(g.getFont().deriveFont(Font.BOLD,16f));
        for (int j=0; j<numIons; j++) {
            // Only ions in use are drawn at all. The band and lines also need the show box, while
            // the contour map needs only the use box.
            if (nvugui.pnlN[j].chkUse.isSelected()) {
                if (nvugui.pnlN[j].chkShow.isSelected()) {
                    int ionLabelIndex=0;
                    // Starts at 50 so any lower point on the measured-low curve replaces it; the
                    // lowest in-view point becomes the label anchor.
                    float ionLabelY=50;
                    Color c = Color.getHSBColor(nvugui.pnlN[j].ionHue, 1, 0.8f);
                    // Same hue at alpha 63 of 255, so overlapping bands of different ions stay
                    // visible through each other.
                    g.setColor(new Color(c.getRed(),c.getGreen(),c.getBlue(),63));
                    g.fillPolygon(polyNcontour[j]); //main contour region
                    
                    g.setColor(c);
                    
                    int prePlotX = lMar+(int)((((dataBounds[1]-dataBounds[0])*dataL/((Ndata[0].length-1)*1f))+dataBounds[0]-xMin)*xScale);
                    // These y values are measured upward from the bottom; each drawLine flips them
                    // with height minus y.
                    int prePlotY = bMar+(int)((Ncontour[j][1][dataL]-yMin)*yScale);
                    for (int k=dataL; k<=dataR; k++) {
                        int plotX = lMar+(int)((((dataBounds[1]-dataBounds[0])*k/((Ndata[0].length-1)*1f))+dataBounds[0]-xMin)*xScale);
                        int plotY = bMar+(int)((Ncontour[j][1][k]-yMin)*yScale);
                        g.drawLine(prePlotX, getHeight()-prePlotY, plotX, getHeight()-plotY);
                        prePlotX = plotX;
                        prePlotY = plotY;//lower line
                        
                        if (Ncontour[j][1][k]<ionLabelY) {
                            ionLabelY = Ncontour[j][1][k];
                            ionLabelIndex = k;
                        }
                    }
                    
                    prePlotX = lMar+(int)((((dataBounds[1]-dataBounds[0])*dataL/((Ndata[0].length-1)*1f))+dataBounds[0]-xMin)*xScale);
                    prePlotY = bMar+(int)((Ncontour[j][2][dataL]-yMin)*yScale);
                    for (int k=dataL; k<=dataR; k++) {
                        int plotX = lMar+(int)((((dataBounds[1]-dataBounds[0])*k/((Ndata[0].length-1)*1f))+dataBounds[0]-xMin)*xScale);
                        int plotY = bMar+(int)((Ncontour[j][2][k]-yMin)*yScale);
                        g.drawLine(prePlotX, getHeight()-prePlotY, plotX, getHeight()-plotY);
                        prePlotX = plotX;
                        prePlotY = plotY;//upper line;
                    }
                    
                    labelUPos[j] = (((dataBounds[1]-dataBounds[0])*ionLabelIndex/((Ndata[0].length-1)*1f))+dataBounds[0]);
                    labelNPos[j] = ionLabelY;
                    
                    // A label left of the view or below it is moved to the first column, scanning
                    // from the left, where the lower curve lies strictly inside the vertical
                    // range. The scan stays one column in from dataL and two in from dataR.
                    if (labelUPos[j]<xMin || labelNPos[j]<yMin) {
                        for (int k=dataL+1; k<=dataR-2; k++) {
                            if (Ncontour[j][1][k] > yMin && Ncontour[j][1][k] < yMax) {
                                labelUPos[j] = (((dataBounds[1]-dataBounds[0])*k/((Ndata[0].length-1)*1f))+dataBounds[0]);
                                labelNPos[j] = Ncontour[j][1][k];
                                break;
                            }
                        }
                    }
                    // Likewise, a label within 30 pixels of the right edge or above the top is
                    // moved to the last such column, scanning from the right.
                    if (labelUPos[j]>xMax-30f/xScale  || labelNPos[j]>yMax) {
                        for (int k=dataR-2; k>=dataL+1; k--) {
                            if (Ncontour[j][1][k] > yMin && Ncontour[j][1][k] < yMax) {
                                labelUPos[j] = (((dataBounds[1]-dataBounds[0])*k/((Ndata[0].length-1)*1f))+dataBounds[0]);
                                labelNPos[j] = Ncontour[j][1][k];
                                break;
                            }
                        }
                    }
                    
                    g.drawString(ionName[j],lMar+(int)((labelUPos[j]-xMin)*xScale),getHeight()-(bMar+(int)((labelNPos[j]-yMin)*yScale)));
                }
                if (nvugui.pnlN[j].showContourMap) {
                    g.setColor(Color.getHSBColor(nvugui.pnlN[j].ionHue, 1, 0.8f));
                    // The 18 levels are drawn as thin lines of the ion's full colour over the same
                    // visible columns.
                    float[][] cVals = bestNMap(j);
                    for (int k=0; k<cVals.length; k++) { //contour levels loop
                        int prePlotX = lMar+(int)((((dataBounds[1]-dataBounds[0])*dataL/((Ndata[0].length-1)*1f))+dataBounds[0]-xMin)*xScale);
                        int prePlotY = bMar+(int)((cVals[k][dataL]-yMin)*yScale);
                        for (int m=dataL; m<=dataR; m++) {
                            int plotX = lMar+(int)((((dataBounds[1]-dataBounds[0])*m/((Ndata[0].length-1)*1f))+dataBounds[0]-xMin)*xScale);
                            int plotY = bMar+(int)((cVals[k][m]-yMin)*yScale);
                            g.drawLine(prePlotX, getHeight()-prePlotY, plotX, getHeight()-plotY);
                            prePlotX = plotX;
                            prePlotY = plotY;//contour level line
                        }
                    }
                }
            }
        }
        g.setFont(tF);
        
        //third, draw lines
        g.setColor(new Color(0));
        // The line is computed at the left and right view edges. Any part outside the plot area is
        // hidden when generatePlot repaints the margins afterwards.
        g.drawLine(lMar,getHeight()-bMar-(int)((23+xMin-yMin)*yScale),getWidth()-rMar,getHeight()-bMar-(int)((23+xMax-yMin)*yScale)); //ionization front line
    }
    
    /**
     * Finishes the image. It repaints the four margin strips over anything earlier steps drew
     * outside the plot area, which is why refreshPlot calls it last. It then draws the axes,
     * ticks, labels and titles and asks for a repaint.
     */
    public void generatePlot() {
        Graphics g = bi.getGraphics();
        g.setColor(getBackground());
        g.fillRect(0,0,lMar,getHeight());
        g.fillRect(0,0,getWidth(),tMar);
        g.fillRect(0,getHeight()-bMar,getWidth(),getHeight());
        g.fillRect(getWidth()-rMar,0,getWidth(),getHeight());
        g.setColor(new Color(0x888888));
        
        //axes and labels
        int tickLen[] = {10,5,5,5,5,7,5,5,5,5};
        // Ticks fall every tenth of a unit. Entry 0 of tickLen (the integer) is longest and entry
        // 5 (the half) is medium.
        g.drawLine(lMar,getHeight()-bMar,getWidth()-rMar,getHeight()-bMar);
        // For example, xMin -3.4 and xMax -1.2 run j over -4, -3, -2, drawing ticks only between
        // the edges and labelling -3 and -2. The first integer, floor(xMin), is never labelled.
        for (int j=(int)Math.floor(xMin);j<(int)Math.ceil(xMax); j++) {
            for (int k=0; k<10; k++) {
                if (j+k/10f >= xMin && j+k/10f <= xMax) {
                    g.drawLine(lMar+(int)((j+k/10f-xMin)*xScale),getHeight()-bMar,lMar+(int)((j+k/10f-xMin)*xScale),getHeight()-bMar+tickLen[k]);
                }
            }
            if (j>(int)Math.floor(xMin)) {
                g.drawString(""+j, lMar+(int)((j-xMin)*xScale)-4, getHeight()-bMar+tickLen[0]+16);
            }
        }
        g.drawString("log U", lMar+(int)((xMax-xMin)/2f*xScale)-8, getHeight()-bMar+tickLen[0]+36);
        
        g.drawLine(lMar,getHeight()-bMar,lMar,tMar);
        for (int j=(int)Math.floor(yMin);j<(int)Math.ceil(yMax); j++) {
            for (int k=0; k<10; k++) {
                if (j+k/10f >= yMin && j+k/10f <= yMax) {
                    g.drawLine(lMar,getHeight()-bMar-(int)((j+k/10f-yMin)*yScale),lMar-tickLen[k],getHeight()-bMar-(int)((j+k/10f-yMin)*yScale));
                }
            }
            if (j>(int)Math.floor(yMin)) {
                g.drawString(""+j, lMar-10-20, getHeight()-bMar-(int)((j-yMin)*yScale)+5);
            }
        }
        
        // A separate copy carries the rotation, so the shared Graphics keeps its transform.
        Graphics2D g2 = (Graphics2D)g.create();
        g2.rotate(-Math.PI/2);
        g2.setColor(new Color(0x888888));
        // After the -90 degree rotation, the point (-h/2-8, 14) lands at x 14, y h/2+8, so the
        // text reads upward along the left margin.
        g2.drawString("log N", -getHeight()/2-8, 14);
        
        repaint();
    }
    
    /**
     * Copies the finished image and overlays the cursor crosshair, its coordinates, the chi-square
     * under the cursor and each shown ion's interpolated model value. The scales are recomputed
     * locally from the current size with the same formulas as clearPlot.
     */
    public void paint(Graphics g) {
        float xScale = (getWidth()-lMar-rMar)/Vx; //pixel = xScale*unit
        float yScale = (getHeight()-tMar-bMar)/Vy; //pixel = yScale*unit
        
        g.drawImage(bi, 0, 0, null);
        g.setColor(new Color(0x888888));
        // curY is measured upward, so it is tested against the bottom margin and height minus the
        // top margin.
        if (curX > lMar && curX < getWidth()-rMar) {
            g.drawLine(curX,tMar,curX,getHeight()-bMar);
            g.drawString(String.format("%1$.2f",(curX-lMar)/xScale+Tx-Vx/2f),curX-8,getHeight()-bMar+10+24);
        }
        if (curY > bMar && curY < getHeight()-tMar) {
            g.drawLine(lMar,getHeight()-curY,getWidth()-rMar,getHeight()-curY);
            g.drawString(String.format("%1$.2f",(curY-bMar)/yScale+Ty-Vy/2f),lMar-35,getHeight()-curY+5);
        }
        
        // Cursor pixel converted to data units: fraction across the plot area times the span, plus
        // the left edge.
        float curU = ((curX-lMar)/((getWidth()-lMar-rMar)*1f))*Vx+Tx-Vx/2f;
        float curN = ((curY-bMar)/((getHeight()-tMar-bMar)*1f))*Vy+Ty-Vy/2f;
        
        // Layers are searched from the last down, so where layers overlap the one painted on top
        // in plotChiSq answers first.
        chiLoop: for (int j=chiLayers-1; j>=0; j--) {
            if (curU > chiBoundsP[j][0] && curU < chiBoundsP[j][1] && curN > chiBoundsP[j][2] && curN < chiBoundsP[j][3]) {
                // Nearest grid point by rounding. For example, limits 0..2 with chiScale 21 and
                // curU 0.87 give 8.7+0.5, which becomes 9.
                int curChi1 = (int)(((curU-chiBoundsP[j][0])/(chiBoundsP[j][1]-chiBoundsP[j][0]))*(chiScale-1)+0.5);
                int curChi2 = (int)(((curN-chiBoundsP[j][2])/(chiBoundsP[j][3]-chiBoundsP[j][2]))*(chiScale-1)+0.5);
                
                // With two parameters, entries 1 and 2 of the grid point are shown as U′ and N′
                // and marked with grey guide lines across the plot.
                if (twoParams) {
                    g.setColor(new Color(0xbbbbbb));
                    g.drawLine(lMar,getHeight()-(int)((chiDataP[j][curChi1][curChi2][2]-yMin)*yScale)-bMar,getWidth()-rMar,getHeight()-(int)((chiDataP[j][curChi1][curChi2][2]-yMin)*yScale)-bMar);
                    g.drawLine(lMar+(int)((chiDataP[j][curChi1][curChi2][1]-xMin)*xScale),tMar,lMar+(int)((chiDataP[j][curChi1][curChi2][1]-xMin)*xScale),getHeight()-bMar);
                    g.setColor(new Color(0x000000));
                    g.drawString(String.format("Χ²=%1$.5G",chiDataP[j][curChi1][curChi2][0]),curX+1,getHeight()-curY-1);
                    g.drawString(String.format("U′=%1$.3f",chiDataP[j][curChi1][curChi2][1]),curX+1,getHeight()-curY-23);
                    g.drawString(String.format("N′=%1$.3f",chiDataP[j][curChi1][curChi2][2]),curX+1,getHeight()-curY-12);
                } else {
                    g.setColor(new Color(0x000000));
                    g.drawString(String.format("Χ²=%1$.5G",chiDataP[j][curChi1][curChi2][0]),curX+1,getHeight()-curY-1);
                }
                break chiLoop;
            }
        }
        int drawLine=0;
        // interpN needs a point inside the grid. This test covers only the plot area, so it relies
        // on the view lying within dataBounds.
        if (curX > lMar && curX < getWidth()-rMar && curY > bMar && curY < getHeight()-tMar) {
            for (int j=0; j<numIons; j++) {
                if (nvugui.pnlN[j].chkUse.isSelected() && nvugui.pnlN[j].chkShow.isSelected()) {
                    // One row per shown ion, 15 pixels apart below the cursor.
                    g.drawString(String.format(ionName[j]+"=%1$.3f",interpN(curU,curN,j)),curX+1,getHeight()-curY+1+15*(drawLine+1));
                    drawLine++;
                }
            }
        }
    }
    
    /**
     * The order matters: the image is recreated, chi shading goes under the contours, and the
     * margins and axes are painted last over any overflow.
     */
    public void refreshPlot() {
        clearPlot();
        plotChiSq(chiDataP, chiBoundsP, chiMinP);
        plotContours();
        generatePlot();
    }
    
    /**
     * Snapshots the view and anchor on every move, so a drag that follows starts from where the
     * pointer last rested.
     */
    @Override public void mouseMoved(MouseEvent e) {
        Vxt = Vx;
        Vyt = Vy;
        Txt = Tx;
        Tyt = Ty;
        preX=e.getX();
        preY=(getHeight()-e.getY());
        curX=e.getX();
        curY=(getHeight()-e.getY());
        repaint();
    }
    
    /**
     * Events outside the plot area are ignored. Shift and control together stretch one edge; shift
     * alone pans; control alone zooms about the centre; a plain drag moves a grabbed band edge.
     * The view edges and the plot are refreshed after each accepted event.
     */
    @Override public void mouseDragged(MouseEvent e) {
        if (e.getX()<getWidth()-rMar && e.getX()>lMar && e.getY()<getHeight()-bMar && e.getY()>tMar) {
            if (e.isControlDown()&&e.isShiftDown()) {
                if (mode!=3) {
                    preX=e.getX();
                    preY=(getHeight()-e.getY());
                    Txt = Tx;
                    Tyt = Ty;
                    Vxt = Vx;
                    Vyt = Vy;
                    mode=3;
                }
                // An anchor in the left half keeps the left edge fixed and rescales by the ratio
                // of anchor distance to pointer distance from the left margin. For example, 200
                // and 300 pixels with Vxt 4 give Vx 2.67.
                if (preX < (getWidth()-lMar-rMar)/2+(lMar)) {
                    Vx = Vxt*(preX-lMar)/((e.getX()-lMar)*1f);
                    if (xMin+Vx>dataBounds[1]) {
                        Vx = dataBounds[1]-xMin;
                    }
                    Tx = xMin+Vx/2f;
                } else {
                    // An anchor in the right half keeps the right edge fixed, measuring distances
                    // from the right margin instead.
                    Vx = Vxt*((getWidth()-preX-rMar))/((getWidth()-e.getX()-rMar)*1f);
                    if (xMax-Vx<dataBounds[0]) {
                        Vx = xMax-dataBounds[0];
                    }
                    Tx = xMax-Vx/2f;
                }
                // Vertical counterpart with y measured upward: an anchor in the lower half keeps
                // yMin fixed, the upper half keeps yMax.
                if (preY < (getHeight()-tMar-bMar)/2+(bMar)) {
                    Vy = Vyt*(preY-bMar)/((getHeight()-e.getY()-bMar)*1f);
                    if (yMin+Vy>dataBounds[3]) {
                        Vy = dataBounds[3]-yMin;
                    }
                    Ty = yMin+Vy/2f;
                } else {
                    Vy = Vyt*((getHeight()-preY-tMar))/((e.getY()-tMar)*1f);
                    if (yMax-Vy<dataBounds[2]) {
                        Vy = yMax-dataBounds[2];
                    }
                    Ty = yMax-Vy/2f;
                }
            } else if (e.isShiftDown()) {
                if (mode!=1) {
                    preX=e.getX();
                    preY=(getHeight()-e.getY());
                    Txt = Tx;
                    Tyt = Ty;
                    Vxt = Vx;
                    Vyt = Vy;
                    mode=1;
                }
                // Pan moves the centre opposite the drag by pixels times span over the full
                // component size, then clamps the centre so both edges stay inside dataBounds.
                Tx = Txt-(e.getX()-preX)*Vx/getWidth();
                Ty = Tyt-((getHeight()-e.getY())-preY)*(Vy)/getHeight();
                if (Tx-Vx/2f<dataBounds[0]) {
                    Tx = dataBounds[0]+Vx/2f;
                }
                if (Tx+Vx/2f>dataBounds[1]) {
                    Tx = dataBounds[1]-Vx/2f;
                }
                if (Ty-Vy/2f<dataBounds[2]) {
                    Ty = dataBounds[2]+Vy/2f;
                }
                if (Ty+Vy/2f>dataBounds[3]) {
                    Ty = dataBounds[3]-Vy/2f;
                }
            } else if (e.isControlDown()) {
                if (mode!=2) {
                    preX=e.getX();
                    preY=(getHeight()-e.getY());
                    Txt = Tx;
                    Tyt = Ty;
                    Vxt = Vx;
                    Vyt = Vy;
                    mode=2;
                }
                // Zoom acts only while the pointer stays in the same quadrant around the component
                // centre as the anchor, since both sign products must be positive.
                if (e.getX()>0 && e.getX()<getWidth() && e.getY()>0 && e.getY()<getHeight() && (e.getX()-getWidth()/2f)*(preX-getWidth()/2f)>0 && (getHeight()/2f-e.getY())*(preY-getHeight()/2f)>0) {
                    // Ratio of the anchor's distance from the centre to the pointer's. Squaring
                    // makes the mixed y directions irrelevant. Moving outward gives a ratio below
                    // 1 and shrinks the span, zooming in.
                    float zoomRatio = (float)(Math.sqrt(Math.pow(preX-getWidth()/2f,2)+Math.pow(preY-getHeight()/2f,2))/Math.sqrt(Math.pow(e.getX()-getWidth()/2f,2)+Math.pow(e.getY()-getHeight()/2f,2)));
                    Vx = Vxt*(zoomRatio);
                    Vy = Vyt*(zoomRatio);
                    // An over-wide span is cut back around the fixed centre so that edge lands
                    // exactly on the grid limit.
                    if (Tx-Vx/2f<dataBounds[0]) {
                        Vx = 2f*(Tx-dataBounds[0]);
                    }
                    if (Tx+Vx/2f>dataBounds[1]) {
                        Vx = 2f*(dataBounds[1]-Tx);
                    }
                    if (Ty-Vy/2f<dataBounds[2]) {
                        Vy = 2f*(Ty-dataBounds[2]);
                    }
                    if (Ty+Vy/2f>dataBounds[3]) {
                        Vy = 2f*(dataBounds[3]-Ty);
                    }
                }
            } else {
                if (mode!=0) {
                    preX=e.getX();
                    preY=(getHeight()-e.getY());
                    Txt = Tx;
                    Tyt = Ty;
                    Vxt = Vx;
                    Vyt = Vy;
                    mode=0;
                }
                // The pointer is converted to data units, and the model value there is found with
                // the same bilinear formula as interpN. The grabbed limit is moved to that value,
                // and the ion's curves are rebuilt. The one-parameter fit is redone on every step;
                // the two-parameter fit waits for mouseReleased.
                if (contourDragNum>-1) {
                    float curU = ((e.getX()-lMar)/((getWidth()-lMar-rMar)*1f))*Vx+Tx-Vx/2f;
                    float curN = ((getHeight()-e.getY()-bMar)/((getHeight()-tMar-bMar)*1f))*Vy+Ty-Vy/2f;
                    int index1 = (int)Math.floor((((curU-dataBounds[0])/(dataBounds[1]-dataBounds[0]))*(Ndata[0].length-1))); //index of any data point to the left of the pointer
                    int index2 = (int)Math.floor((((curN-dataBounds[2])/(dataBounds[3]-dataBounds[2]))*(Ndata[0][0].length-1)));
                    float mu1 = (curU-(((dataBounds[1]-dataBounds[0])*index1/((Ndata[0].length-1)*1f))+dataBounds[0]))*(Ndata[0].length-1)/(dataBounds[1]-dataBounds[0]);
                    float mu2 = (curN-(((dataBounds[3]-dataBounds[2])*index2/((Ndata[0][0].length-1)*1f))+dataBounds[2]))*(Ndata[0][0].length-1)/(dataBounds[3]-dataBounds[2]);
                    recalcErrors(contourDragNum,contourDragZone,((Ndata[contourDragNum][index1+1][index2+1] - Ndata[contourDragNum][index1][index2+1])*mu1 + Ndata[contourDragNum][index1][index2+1] - ((Ndata[contourDragNum][index1+1][index2] - Ndata[contourDragNum][index1][index2])*mu1 + Ndata[contourDragNum][index1][index2]))*mu2 + ((Ndata[contourDragNum][index1+1][index2] - Ndata[contourDragNum][index1][index2])*mu1 + Ndata[contourDragNum][index1][index2]));
                    bestN(contourDragNum);
                    if (!twoParams) {
                        calcChiSq1();
                    }
                }
            }
            // All four modes end here, so the edges follow whatever Tx,Ty,Vx,Vy became before the
            // refresh.
            xMin = Tx-Vx/2f;
            xMax = Tx+Vx/2f;
            yMin = Ty-Vy/2f;
            yMax = Ty+Vy/2f;
            curX = e.getX();
            curY = (getHeight()-e.getY());
            refreshPlot();
            
        }
    }
    
    /**
     * A right click in one-parameter mode takes the last cursor position, recorded with y upward,
     * as the selected point and recomputes errors there.
     */
    @Override public void mouseClicked(MouseEvent e) {
        if (e.getButton()==MouseEvent.BUTTON3) {
            if (!twoParams) {
                float selU = ((curX-lMar)/((getWidth()-lMar-rMar)*1f))*Vx+Tx-Vx/2f;
                float selN = ((curY-bMar)/((getHeight()-tMar-bMar)*1f))*Vy+Ty-Vy/2f;
                calcErrs(selU,selN);
                refreshPlot();
            }
        }
    }
    @Override public void mouseEntered(MouseEvent e) {;}
    @Override public void mouseExited(MouseEvent e) {;}
    
    /**
     * Picks the first shown ion in index order whose band contains the pressed point. It records
     * which part was hit: the lower error strip gives zones 0/1, the measured range 2/3, and the
     * upper error strip 4/5. A left button gives the even zone, which moves only that limit; other
     * buttons give the odd zone, which keeps the outer error limits in place.
     */
    @Override public void mousePressed(MouseEvent e) {
        float curU = ((e.getX()-lMar)/((getWidth()-lMar-rMar)*1f))*Vx+Tx-Vx/2f;
        float curN = ((getHeight()-e.getY()-bMar)/((getHeight()-tMar-bMar)*1f))*Vy+Ty-Vy/2f;
        
        // Reset first, so a press that grabs nothing leaves no drag active.
        contourDragNum = -1;
        contourDragZone = -1;
        contourDragOffset=0f;
        // interpN needs the point inside the SED's grid, so a press in a margin beyond it grabs
        // nothing.
        if (!(curU>dataBounds[0] && curU<dataBounds[1] && curN>dataBounds[2] && curN<dataBounds[3])) return;
        
        for (int j=0; j<numIons && contourDragNum==-1; j++) {
            if (nvugui.pnlN[j].chkUse.isSelected() && nvugui.pnlN[j].chkShow.isSelected()) {
                float contValue = interpN(curU,curN,j);
                // The comparisons are strict, so a point exactly on a limit grabs nothing for that
                // ion.
                if (contValue > logerrors[j][1]-logerrors[j][0] && contValue < logerrors[j][1]) {
                    contourDragNum = j;
                    contourDragZone = (e.getButton()==MouseEvent.BUTTON1) ? 0 : 1;
                    // Offset from the measured low. For example, a low of 13.0 pressed where the
                    // model is 12.9 gives 0.1, keeping the grabbed point 0.1 below the limit while
                    // dragging.
                    contourDragOffset = (logerrors[j][1]-contValue);
                } else if (contValue > logerrors[j][1] && contValue < logerrors[j][2]) {
                    contourDragNum = j;
                    contourDragZone = (e.getButton()==MouseEvent.BUTTON1) ? 2 : 3;
                    contourDragOffset = (logerrors[j][1]-contValue);
                } else if (contValue > logerrors[j][2] && contValue < logerrors[j][2]+logerrors[j][3]) {
                    contourDragNum = j;
                    contourDragZone = (e.getButton()==MouseEvent.BUTTON1) ? 4 : 5;
                    // Zones 4 and 5 move the measured high, so their offset is taken from it
                    // instead.
                    contourDragOffset = (logerrors[j][2]-contValue);
                }
            }
        }
    }
    
    /**
     * Ends any band drag. In two-parameter mode the fit is recomputed when mode is still 0, which
     * holds until a modifier drag changes it.
     */
    @Override public void mouseReleased(MouseEvent e) {
        contourDragNum = -1;
        if (twoParams && mode==0) {
            calcChiSq2();
            refreshPlot();
        }
    }
    
    @Override public void componentHidden(ComponentEvent e) {;}
    @Override public void componentMoved(ComponentEvent e) {;}
    /**
     * Rebuilds the image at the new size; otherwise paint would keep copying the old one.
     */
    @Override public void componentResized(ComponentEvent e) {
        refreshPlot();
    }
    
    @Override public void componentShown(ComponentEvent e) {;}
    
    /**
     * Moves one limit of an ion's measurement to newErr plus the grab offset, adjusting the others
     * to keep their order. It then refreshes the linear copies in ionData and tells the GUI.
     */
    public void recalcErrors(int ionLine, int errorZone, float newErr) {
        // Only the low moves; the lower width is unchanged, so the outer curve moves with it. If
        // the low passes the high, the high follows.
        if (errorZone == 0) { //lower measured value
            logerrors[ionLine][1] = newErr+contourDragOffset;
            if (logerrors[ionLine][1] > logerrors[ionLine][2]) {
                logerrors[ionLine][2] = logerrors[ionLine][1];
            }
        } else if (errorZone == 1) { //lower measured value, lower error limit kept
            // The absolute outer limit is kept by rewriting the width. For example, an outer limit
            // of 12.8 and a new low of 12.9 give width 0.1. A low below the outer limit sets the
            // width to 0.
            float tmpTop = logerrors[ionLine][1]-logerrors[ionLine][0];
            logerrors[ionLine][1] = newErr+contourDragOffset;
            logerrors[ionLine][0] = logerrors[ionLine][1]-tmpTop;
            if (logerrors[ionLine][1] > logerrors[ionLine][2]) {
                logerrors[ionLine][2] = logerrors[ionLine][1];
            }
            if (logerrors[ionLine][1] < tmpTop) {
                logerrors[ionLine][0] = 0f;
            }
        } else if (errorZone == 2) { //shift measured range
            // Low and high move together, keeping their gap.
            float tmpBot = logerrors[ionLine][2]-logerrors[ionLine][1];
            logerrors[ionLine][1] = newErr+contourDragOffset;
            logerrors[ionLine][2] = newErr+contourDragOffset+tmpBot;
        } else if (errorZone == 3) { //shift measured range, error limits kept
            // Both move while both outer limits stay put; a width that would go negative becomes
            // 0.
            float tmpTop = logerrors[ionLine][1]-logerrors[ionLine][0];
            float tmpBot = logerrors[ionLine][2]-logerrors[ionLine][1];
            float tmpBot2= logerrors[ionLine][2]+logerrors[ionLine][3];
            logerrors[ionLine][1] = newErr+contourDragOffset;
            logerrors[ionLine][2] = newErr+contourDragOffset+tmpBot;
            logerrors[ionLine][0] = logerrors[ionLine][1]-tmpTop;
            logerrors[ionLine][3] = tmpBot2-logerrors[ionLine][2];
            if (logerrors[ionLine][0]<0) {
                logerrors[ionLine][0] = 0f;
            }
            if (logerrors[ionLine][3]<0) {
                logerrors[ionLine][3] = 0f;
            }
        } else if (errorZone == 4) { //upper measured value
            // Only the high moves; if it drops below the low, the low follows.
            logerrors[ionLine][2] = newErr+contourDragOffset;
            if (logerrors[ionLine][2] < logerrors[ionLine][1]) {
                logerrors[ionLine][1] = logerrors[ionLine][2];
            }
        } else if (errorZone == 5) { //upper measured value, upper error limit kept
            // Keeps the absolute upper outer limit by rewriting the upper width, set to 0 if the
            // high passes it.
            float tmpBot2 = logerrors[ionLine][2]+logerrors[ionLine][3];
            logerrors[ionLine][2] = newErr+contourDragOffset;
            logerrors[ionLine][3] = tmpBot2-logerrors[ionLine][2];
            if (logerrors[ionLine][2] < logerrors[ionLine][1]) {
                logerrors[ionLine][1] = logerrors[ionLine][2];
            }
            if (logerrors[ionLine][2] > tmpBot2) {
                logerrors[ionLine][3] = 0f;
            }
        }
        // Linear values: entries 1 and 2 are 10 to the low and high. Entry 0 is the linear lower
        // error. For example, low 13 and width 0.2 give 1e13 minus about 6.31e12, about 3.69e12.
        ionData[ionLine][1]=(float)Math.pow(10,logerrors[ionLine][1]);
        ionData[ionLine][2]=(float)Math.pow(10,logerrors[ionLine][2]);
        ionData[ionLine][0]=(float)(Math.pow(10,logerrors[ionLine][1])-Math.pow(10,logerrors[ionLine][1]-logerrors[ionLine][0]));
        // The linear upper error is the gap between 10 to the outer upper limit and 10 to the
        // high.
        ionData[ionLine][3]=(float)(Math.pow(10,logerrors[ionLine][2]+logerrors[ionLine][3])-Math.pow(10,logerrors[ionLine][2]));
        
        nvugui.updateMeas(ionLine);
    }
    
    /**
     * Scales num into (0.1, 1] by the power of ten above it, rounds there to sigFigs decimals and
     * scales back. For example, 1234 with 2 gives 0.1234, then 0.12, then 1200. num must be
     * positive, since log10 of zero or a negative is -Infinity or NaN.
     */
    public String rndSigFigs(float num, int sigFigs) { //rounds by significant figures
        return (Math.pow(10,Math.ceil(Math.log10(num)))*(Math.rint(num/Math.pow(10,Math.ceil(Math.log10(num)))*Math.pow(10,sigFigs))/Math.pow(10,sigFigs))+"");
    }
    
    /**
     * Maps a log U value into EPS points across the bbw-wide drawing with the same margins. For
     * example, view 0..4 and value 1 give 114+0.25*666 = 280.50. The trailing space lets results
     * be concatenated straight into PostScript.
     */
    public String flatepsX(float value) {
        return String.format("%1$.2f ",lMar+(value-xMin)/(xMax-xMin)*(bbw-lMar-rMar));
    }
    
    public String flatepsX(float value, int offset) {
        return String.format("%1$.2f ",lMar+(value-xMin)/(xMax-xMin)*(bbw-lMar-rMar)+offset);
    }
    
    /**
     * Vertical counterpart over bbh; no flip is needed, since PostScript y already grows upward.
     */
    public String flatepsY(float value) {
        return String.format("%1$.2f ",bMar+(value-yMin)/(yMax-yMin)*(bbh-bMar-tMar));
    }
    
    /**
     * The offset is added in points after mapping.
     */
    public String flatepsY(float value, int offset) {
        return String.format("%1$.2f ",bMar+(value-yMin)/(yMax-yMin)*(bbh-bMar-tMar)+offset);
    }
    
    /**
     * Standard over compositing of two numeric values with opacities a1 on top and a2 below. For
     * example, 255 over 0 with both at 0.5 gives opacity 0.75 and value 127.5/0.75 = 170. The ints
     * are blended as plain numbers.
     */
    public int colorOverlay(int rgb1, int rgb2, float a1, float a2) {
        newTrans = a1+a2*(1f-a1);
        return (int)((rgb1*a1+rgb2*a2*(1f-a1))/newTrans);
    }
    
    /**
     * Weights each value by its opacity times the other's transparency, keeping only the parts
     * where one layer shows alone. For example, 255 and 0 at 0.5 each give opacity 0.5 and value
     * 127.
     */
    public int colorOverlay2(int rgb1, int rgb2, float a1, float a2) {
        newTrans = a1*(1f-a2)+a2*(1f-a1);
        return (int)((rgb1*a1*(1f-a2)+rgb2*a2*(1f-a1))/newTrans);
    }
    
    /**
     * Lists every non-empty subset of ions 1..layers as a row of ion numbers, zero-padded on the
     * right. Row r holds the set bits of r+1 in binary, so 3 layers give 1, 2, 1+2, 3, 1+3, 2+3,
     * 1+2+3. Each subset thus comes after all of its own subsets. A count below 1 gives no rows.
     */
    public int[][] contourTemplate(int layers) {
        int rows[][];
        if (layers<1) { // no ion shown: no rows
            rows = new int[0][0];
        } else {
            // Rows are built recursively: the smaller list, then the new ion alone, then the
            // smaller list again with the new ion written into each row's first free slot.
            int subLayer[][] = contourTemplate(layers-1);
            rows = new int[subLayer.length*2+1][layers];
            int cap;
            for (int k=0;k<subLayer.length;k++) {
                cap = 0;
                for (int m=0; m<layers-1; m++) {
                    rows[k][m]=subLayer[k][m];
                    rows[k+subLayer.length+1][m]=subLayer[k][m];
                    if (subLayer[k][m]==0 && cap==0) {
                        rows[k+subLayer.length+1][m] = layers;
                        cap=1;
                    }
                }
            }
            rows[subLayer.length][0]=layers;
            // The last row holds every smaller ion, so it has no zero slot and gets the new ion in
            // its final column here.
            rows[rows.length-1][layers-1]=layers;
        }
        return rows;
    }
    
    /**
     * Builds a text report. It first refreshes the chi contours and recomputes errors at the chi
     * minimum, so the figures match the current fit. Each line it writes starts with %, which lets
     * writeEPS embed the block as PostScript comments. The last line is a compact record of flags,
     * limits and view.
     */
    public String generateSaveData() {
        calcChiContours();
        calcErrs(chiMinU,chiMinN);
        String output = "%Description:\n%\n%Parameters:";
        if (chiLin) {
            output += "LinChiSq,";
        } else {
            output += "LogChiSq,";
        }
        if (twoParams) {
            output += "TwoParam,";
        } else {
            output += "OneParam,";
        }
        output+=sedFilename[sedNum]+"\n%\n";
        
        output+="%\tValues: (cm^-2)\n";
        output+="%\tIon\tlog CDen\t log Err\tlin CDen\t lin Err\n";
        
        for (int k=0; k<numIons; k++) {
            if (nvugui.pnlN[k].chkUse.isSelected()) {
                // Two lines per ion in use: the measured high with its upper error, then the
                // measured low with its negated lower error, each in log and linear form.
                output+="%\t"+nvugui.pnlN[k].chkUse.getText()+String.format("\t%1$8.4f\t%2$+8.4f\t%3$8.4G\t%4$+8.4G\n",logerrors[k][2],logerrors[k][3],ionData[k][2],(ionData[k][3]))+"%"+String.format("\t\t%1$8.4f\t%2$+8.4f\t%3$8.4G\t%4$+8.4G\n",logerrors[k][1],-logerrors[k][0],ionData[k][1],-(ionData[k][0]));
            }
        }
        output+="%\n%\tChiSq fit:";
        // chiErrs is read as [layer][0 plus, 1 minus][0 U, 1 N].
        output+="\n%\tU1"+String.format("\t%1$.3f\t+%2$.3f",chiMinU,chiErrs[0][0][0]);
        output+="\n%\t\t"+String.format("\t-%1$.3f",chiErrs[0][1][0]);
        output+="\n%\tN1"+String.format("\t%1$.3f\t+%2$.3f",chiMinN,chiErrs[0][0][1]);
        output+="\n%\t\t"+String.format("\t-%1$.3f",chiErrs[0][1][1]);
        if (twoParams) {
            output+="\n%\tU2"+(twoParams ? String.format("\t%1$.3f\t+%2$.3f",chiMinU2,chiErrs[1][0][0]) : "\t\t");
            output+="\n%\t\t"+(twoParams ? String.format("\t-%1$.3f",chiErrs[1][1][0]) : "");
            output+="\n%\tN2"+(twoParams ? String.format("\t%1$.3f\t+%2$.3f",chiMinN2,chiErrs[1][0][1]) : "\t\t");
            output+="\n%\t\t"+(twoParams ? String.format("\t-%1$.3f",chiErrs[1][1][1]) : "");
        }
        output+="\n%\tX2"+String.format("\t%1$.3f",chiMinChi);
        output+="\n%\n";
        if (twoParams) {
            output+="%\tIon\tNmod1(log)\tNmod2(log)\tNmodT(log)\tNobs(log)\tDsigma\tNmod1(lin)\tNmod2(lin)\tNmodT(lin)\tNobs(lin)\t%Error\n";
            for (int k=0; k<numIons; k++) {
                if (nvugui.pnlN[k].chkUse.isSelected() && nvugui.pnlN[k].chkShow.isSelected()) {
                    float inLog,inLin,inPer;
                    // The model is above the measured high: the deviation is counted in upper
                    // error widths in log. For example, log model 13.8, high 13.5 and width 0.3
                    // give 1.0. A zero width gives 0 instead. The percentage is relative to the
                    // model.
                    if (deltaN[k]+pdeltaN[k] > ionData[k][2]) {
                        inLog = ((float)Math.log10(deltaN[k]+pdeltaN[k])-logerrors[k][2])/(logerrors[k][3]);
                        if (logerrors[k][3]==0) {
                            inLog = 0f;
                        }
                        inLin = ionData[k][2];
                        inPer = ((deltaN[k]+pdeltaN[k]-ionData[k][2])*100f)/(deltaN[k]+pdeltaN[k]);
                    } else if (deltaN[k]+pdeltaN[k] < ionData[k][1]) {
                        // The model is below the measured low: a negative deviation in lower error
                        // widths, with the percentage relative to the low limit; a model inside
                        // the range scores 0.
                        inLog = -(logerrors[k][1]-(float)Math.log10(deltaN[k]+pdeltaN[k]))/(logerrors[k][0]);
                        if (logerrors[k][0]==0) {
                            inLog = -0f;
                        }
                        inLin = ionData[k][1];
                        inPer = ((deltaN[k]+pdeltaN[k]-ionData[k][1])*100f)/(ionData[k][1]);
                    } else {
                        inLog = 0f;
                        inLin = (deltaN[k]+pdeltaN[k]);
                        inPer = 0f;
                    }
                    // With two parameters, the model for each ion is the sum of the two components
                    // deltaN and pdeltaN, listed separately and then summed.
                    output+="%\t"+ionName[k]+'\t'+String.format("%1$10.4G\t%2$10.4G\t%3$10.4G\t%4$9.4G\t%5$6.2f\t%6$10.4G\t%7$10.4G\t%8$10.4G\t%9$9.4G\t%10$6.1f\n",Math.log10(deltaN[k]),Math.log10(pdeltaN[k]),Math.log10(deltaN[k]+pdeltaN[k]),Math.log10(inLin),inLog,(deltaN[k]),(pdeltaN[k]),(deltaN[k]+pdeltaN[k]),(inLin),inPer);
                }
            }
        } else {
            output+="%\tIon\tNmod(log)\tNobs(log)\tDsigma\tNmod(lin)\tNobs(lin)\t%Error\n";
            for (int k=0; k<numIons; k++) {
                if (nvugui.pnlN[k].chkUse.isSelected() && nvugui.pnlN[k].chkShow.isSelected()) {
                    float inLog,inLin,inPer;
                    // One-parameter version of the same scoring, using deltaN alone as the model.
                    if (deltaN[k] > ionData[k][2]) {
                        inLog = ((float)Math.log10(deltaN[k])-logerrors[k][2])/(logerrors[k][3]);
                        if (logerrors[k][3]==0) {
                            inLog = 0f;
                        }
                        inLin = ionData[k][2];
                        inPer = (100f*(deltaN[k]-ionData[k][2]))/(deltaN[k]);
                    } else if (deltaN[k] < ionData[k][1]) {
                        inLog = -(logerrors[k][1]-(float)Math.log10(deltaN[k]))/(logerrors[k][0]);
                        if (logerrors[k][0]==0) {
                            inLog = -0f;
                        }
                        inLin = ionData[k][1];
                        inPer = (100f*(deltaN[k]-ionData[k][1]))/(ionData[k][1]);
                    } else {
                        inLog = 0f;
                        inLin = deltaN[k];
                        inPer = 0f;
                    }
                    output+="%\t"+ionName[k]+'\t'+String.format("%1$9.4G\t%2$9.4G\t%3$6.2f\t%4$9.4G\t%5$9.4G\t%6$6.1f\n",Math.log10(deltaN[k]),Math.log10(inLin),inLog,(deltaN[k]),(inLin),inPer);
                }
            }
        }
        output+="%\n"+"%IDL Arrays:\n";
        String tTxt = "%U=[";
        // One log U value per grid column, from the SED start plus the step times the column; the
        // last comma is cut off below.
        for (int m=0; m<Ndata[0].length; m++) {
            tTxt += String.format("%1$.3f,",sedBounds[sedNum][0]+sedBounds[sedNum][2]*m);
        }
        tTxt = (tTxt.substring(0,tTxt.length()-1)+"]");
        output += tTxt+'\n';
        for (int k=0; k<numIons; k++) {
            if (nvugui.pnlN[k].chkUse.isSelected() && nvugui.pnlN[k].chkShow.isSelected()) {
                String upT = "%"+nvugui.pnlN[k].nameCldy+"measUpp=[";
                String loT = "%"+nvugui.pnlN[k].nameCldy+"measLow=[";
                String pT = "%"+nvugui.pnlN[k].nameCldy+"plus=[";
                String mT = "%"+nvugui.pnlN[k].nameCldy+"minus=[";
                for (int m=0; m<Ndata[0].length; m++) {
                    // Curve arrays are read through pnlPlot: measUpp is level 2, measLow level 1,
                    // plus level 3 and minus level 0.
                    upT += String.format("%1$.3f,",pnlPlot.Ncontour[k][2][m]);
                    loT += String.format("%1$.3f,",pnlPlot.Ncontour[k][1][m]);
                    pT += String.format("%1$.3f,",pnlPlot.Ncontour[k][3][m]);
                    mT += String.format("%1$.3f,",pnlPlot.Ncontour[k][0][m]);
                }
                upT = upT.substring(0,upT.length()-1)+"]";
                loT = loT.substring(0,loT.length()-1)+"]";
                pT = pT.substring(0,pT.length()-1)+"]";
                mT = mT.substring(0,mT.length()-1)+"]";
                output += upT+'\n'+loT+'\n'+pT+'\n'+mT+'\n';
            }
        }
        // chiContour is read as [layer][point][0 U, 1 N] for chiContourPoints points.
        tTxt = "%chi1U=["+String.format("%1$.4f",chiContour[0][0][0]);
        for (int m=1; m<chiContourPoints; m++) {
            tTxt += String.format(",%1$.4f",chiContour[0][m][0]);
        }
        tTxt = tTxt+"]\n";
        tTxt += "%chi1N=["+String.format("%1$.4f",chiContour[0][0][1]);
        for (int m=1; m<chiContourPoints; m++) {
            tTxt += String.format(",%1$.4f",chiContour[0][m][1]);
        }
        tTxt += "]\n";
        output+=tTxt;
        if (twoParams) {
            tTxt = "%chi2U=["+String.format("%1$.4f",chiContour[1][0][0]);
            for (int m=1; m<chiContourPoints; m++) {
                tTxt += String.format(",%1$.4f",chiContour[1][m][0]);
            }
            tTxt += "]\n";
            tTxt += "%chi2N=["+String.format("%1$.4f",chiContour[1][0][1]);
            for (int m=1; m<chiContourPoints; m++) {
                tTxt += String.format(",%1$.4f",chiContour[1][m][1]);
            }
            tTxt += "]\n";
            output+=tTxt;
        }
        // Field order must match whatever reads this record. The chi flag comes first. Then the
        // fit mode (t for two parameters, u for a user selection, f otherwise), the fixed-mode
        // digit, and the data flag. Then the ion count with the filename padded to at least 20
        // characters.
        output+="\n%SaveData:";
        output+=(chiLin?'t':'f');
        output+=(twoParams?'t':userSelect?'u':'f');
        //0 is lin fixed, 1 is log fixed, 2 is free
        output+=(nvugui.chkLinearFixed.isSelected()?0:(nvugui.chkLogFixed.isSelected()?1:2));
        output+=(dataLin?'t':'f');
        output+=(numIons+String.format("%1$20s",sedFilename[sedNum])+' ');
        // Per ion: use, show and chi box flags, then the four logerrors values in exponent form;
        // the view edges close the record.
        for (int k=0; k<numIons; k++) {
            output+=(nvugui.pnlN[k].chkUse.isSelected() ? 't' : 'f');
            output+=(nvugui.pnlN[k].chkShow.isSelected() ? 't' : 'f');
            output+=(nvugui.pnlN[k].chkChi.isSelected() ? 't' : 'f');
            output+=String.format(" %1$.4E %2$.4E %3$.4E %4$.4E ",logerrors[k][0],logerrors[k][1],logerrors[k][2],logerrors[k][3]);
        }
        output+=String.format("%1$.3f %2$.3f %3$.3f %4$.3f",xMin,xMax,yMin,yMax);
        return output;
    }
    
    /**
     * Writes a one-page EPS of the plot. It emits a landscape header, the save data as comments,
     * and colour-mixing procedures. It defines one fill procedure per shown band, fills every
     * overlap of bands with its blended colour, and strokes the measured lines. It then adds
     * labels, the front line, chi contours and all four axes.
     */
    public String writeEPS() {
        String epsF;
        epsF="%!PS-Adobe-3.0\n";
        // Lower-left corner first; the rotation below turns the bbw by bbh drawing into a bbh by bbw
        // portrait page, so that is the box.
        epsF+="%%BoundingBox: 0 0 "+bbh+" "+bbw+"\n";
        epsF+="%%Pages: 1\n";
        epsF+="%%EndComments\n";
        epsF+="%%Page: 1 1\n";
        epsF+="%%PageOrientation: Landscape\n";
        epsF+="%%PageBoundingBox: 0 0 "+bbh+" "+bbw+"\n";
        // With this rotation and shift, drawing point (x, y) lands on page point (612-y, x), so
        // the 792 by 612 drawing fits the portrait box.
        epsF+="90 rotate 0 -"+bbh+" translate\n";
        // Only valid inside the EPS because every line of the save data starts with %.
        epsF+=generateSaveData()+"\n\n";
        // getcolor leaves the first three entries of a colour array on the stack and drops the
        // opacity.
        epsF+="/getcolor{/clrd exch def clrd 0 get clrd 1 get clrd 2 get}def\n";
        // mixcolors composites clra over clrb: opacity a+(1-a)b, and each channel weighted as in
        // colorOverlay, divided by that opacity.
        epsF+="/mixcolors{ %stack: clrb[4] clra[4]\n /clra exch def /clrb exch def /clrc [0 0 0 0] def\n clrc 3 clra 3 get 1 clra 3 get sub clrb 3 get mul add put\n";
        epsF+=" clrc 0 clra 0 get clra 3 get mul clrb 0 get 1 clra 3 get sub clrb 3 get mul mul add clrc 3 get div put\n";
        epsF+=" clrc 1 clra 1 get clra 3 get mul clrb 1 get 1 clra 3 get sub clrb 3 get mul mul add clrc 3 get div put\n";
        epsF+=" clrc 2 clra 2 get clra 3 get mul clrb 2 get 1 clra 3 get sub clrb 3 get mul mul add clrc 3 get div put\n clrc\n}def\n";
        
        float[] hExpand = {0.000f,0.333f,0.555f,0.666f,0.764f};
        float[] sExpand = {0.600f,0.600f,0.600f,0.600f,0.600f};
        float[] bExpand = {1.000f,0.700f,1.000f,1.000f,1.000f};
        float[] tExpand = {0.500f,0.500f,0.500f,0.500f,0.500f};
        // With hueMode 0, the evenly spaced branch below is taken; the fixed palette arrays hold
        // five entries.
        int hueMode = 0; //0=evenly spaced hues, otherwise fixed palette
        
        // Only ions both used and shown are exported; ionLineIndex packs them densely and
        // ionNumber maps back to the ion index.
        int numUsed=0;
        for (int j=0; j<numIons; j++) {
            if (nvugui.pnlN[j].chkUse.isSelected() && nvugui.pnlN[j].chkShow.isSelected()) {
                numUsed++;
            }
        }
        
        Area[] ionShapes = new Area[numUsed];
        Color[] ionFills = new Color[numUsed];
        Float[] ionTrans = new Float[numUsed];
        String[] namePS = new String[numUsed];
        String[] ionLabel = new String[numUsed];
        int[] ionNumber = new int[numUsed];
        
        int ionLineIndex =-1;
        for (int j=0; j<numIons; j++) {
            if (nvugui.pnlN[j].chkUse.isSelected() && nvugui.pnlN[j].chkShow.isSelected()) {
                ionLineIndex++;
                int[] xPoints = new int[Ndata[0].length*2];
                int[] yPoints = new int[Ndata[0].length*2];
                
                for (int k=0; k<Ndata[0].length; k++) {
                    // Same outline as the screen polygon, but scaled to points with y left
                    // unflipped for PostScript.
                    xPoints[k] = lMar+(int)((((dataBounds[1]-dataBounds[0])*k/((Ndata[0].length-1)*1f))+dataBounds[0]-xMin)/(xMax-xMin)*(bbw-lMar-rMar));
                    // When an error width is 0, bestN puts that outer curve on the measured line
                    // itself (same level), so the band ends there, as on screen.
                    yPoints[k] = bMar+(int)((Ncontour[j][3][k]-yMin)/(yMax-yMin)*(bbh-bMar-tMar));
                    xPoints[k+Ndata[0].length] = lMar+(int)((((dataBounds[1]-dataBounds[0])*(Ndata[0].length-k-1)/((Ndata[0].length-1)*1f))+dataBounds[0]-xMin)/(xMax-xMin)*(bbw-lMar-rMar));
                    yPoints[k+Ndata[0].length] = bMar+(int)((Ncontour[j][0][Ndata[0].length-k-1]-yMin)/(yMax-yMin)*(bbh-bMar-tMar));
                }
                Polygon ionPolygon = new Polygon(xPoints, yPoints, Ndata[0].length*2);
                // Wrapping the polygon in an Area resolves any self-crossing outline into plain
                // subpaths before it is written.
                ionShapes[ionLineIndex] = new Area(ionPolygon);
                
                if (hueMode!=0) {
                    ionFills[ionLineIndex] = Color.getHSBColor(hExpand[ionLineIndex],sExpand[ionLineIndex],bExpand[ionLineIndex]);
                    ionTrans[ionLineIndex] = tExpand[ionLineIndex];
                } else {
                    // For example, 3 exported ions get hues 0, 1/3 and 2/3 at full saturation and
                    // half opacity.
                    ionFills[ionLineIndex] = Color.getHSBColor(ionLineIndex/(numUsed*1f),1f,0.8f);
                    ionTrans[ionLineIndex] = 0.5f;
                }
                
                // ionNamePS supplies the PostScript-safe names used in the procedure names;
                // ionName supplies the visible labels.
                namePS[ionLineIndex] = ionNamePS[j];
                // ionLabel supplies the text shown in the legend.
                ionLabel[ionLineIndex] = ionName[j];
                ionNumber[ionLineIndex] = j;
            }
        }
        
        int[][] pointsL1 = new int[numUsed][Ndata[0].length];
        int[][] pointsL2 = new int[numUsed][Ndata[0].length];
        
        ionLineIndex =-1;
        for (int j=0; j<numIons; j++) {
            if (nvugui.pnlN[j].chkUse.isSelected() && nvugui.pnlN[j].chkShow.isSelected()) {
                ionLineIndex++;
                for (int k=0; k<Ndata[0].length; k++) {
                    // Measured low curve (level 1) in points, drawn as an open line rather than a
                    // band.
                    pointsL1[ionLineIndex][k] = lMar+(int)((((dataBounds[1]-dataBounds[0])*k/((Ndata[0].length-1)*1f))+dataBounds[0]-xMin)/(xMax-xMin)*(bbw-lMar-rMar));
                    pointsL2[ionLineIndex][k] = bMar+(int)((Ncontour[j][1][k]-yMin)/(yMax-yMin)*(bbh-bMar-tMar));
                }
            }
        }
        
        int[][] pointsU1 = new int[numUsed][Ndata[0].length];
        int[][] pointsU2 = new int[numUsed][Ndata[0].length];
        
        ionLineIndex =-1;
        for (int j=0; j<numIons; j++) {
            if (nvugui.pnlN[j].chkUse.isSelected() && nvugui.pnlN[j].chkShow.isSelected()) {
                ionLineIndex++;
                for (int k=0; k<Ndata[0].length; k++) {
                    pointsU1[ionLineIndex][k] = lMar+(int)((((dataBounds[1]-dataBounds[0])*k/((Ndata[0].length-1)*1f))+dataBounds[0]-xMin)/(xMax-xMin)*(bbw-lMar-rMar));
                    // Measured high curve (level 2), kept separate so it can be given its own dash
                    // style.
                    pointsU2[ionLineIndex][k] = bMar+(int)((Ncontour[j][2][k]-yMin)/(yMax-yMin)*(bbh-bMar-tMar));
                }
            }
        }
        
        //write color selection
        epsF+="\n/clrBack [1 1 1 1.0] def %background";
        for (int m=0; m<numUsed; m++) {
            // Each colour is written as red, green, blue and opacity in 0..1, as mixcolors
            // expects.
            epsF+="\n/clr"+namePS[m]+" ["+String.format("%1$.2f %2$.2f %3$.2f %4$.2f",(ionFills[m].getRed()/255f),(ionFills[m].getGreen()/255f),(ionFills[m].getBlue()/255f),ionTrans[m])+"] def %"+namePS[m];
        }
        
        //draw the background shape
        epsF+="\n/contBack{newpath "+lMar+" "+bMar+" moveto "+(bbw-rMar)+" "+bMar+" lineto "+(bbw-rMar)+" "+(bbh-tMar)+" lineto "+lMar+" "+(bbh-tMar)+" lineto closepath}def %background";
        
        //draw the contour shapes
        for (int m=0; m<numUsed; m++) {
            float[] coords = new float[6];
            // An Area from a polygon yields only moveto and lineto segments plus closes. Closes
            // are skipped here, since fill and clip close open subpaths themselves.
            PathIterator path = ionShapes[m].getPathIterator(null);
            if (!path.isDone()) {
                epsF+="\n/cont"+namePS[m]+"{newpath";
                while (!path.isDone()) {
                    int type = path.currentSegment(coords);
                    if (type == PathIterator.SEG_MOVETO) {
                        epsF+=String.format(" %1$.2f %2$.2f moveto",coords[0],coords[1]);
                    } else if (type == PathIterator.SEG_LINETO) {
                        epsF+=String.format(" %1$.2f %2$.2f lineto",coords[0],coords[1]);
                    }
                    path.next();
                }
                // The procedure starts with newpath, so calling it after a clip discards the path
                // the clip left behind.
                epsF+=" closepath}def %"+namePS[m];
            }
            
        }
        
        //define the measured lines
        for (int m=0; m<numUsed; m++) {
            // Measured lines are open paths with no closepath, so stroking does not join the ends.
            epsF+="\n/measUpp"+namePS[m]+"{newpath";
            epsF+=String.format(" %1$.2f %2$.2f moveto",(pointsU1[m][0]*1f),(pointsU2[m][0]*1f));
            for (int k=1; k<Ndata[0].length; k++) {
                epsF+=String.format(" %1$.2f %2$.2f lineto",(pointsU1[m][k]*1f),(pointsU2[m][k]*1f));
            }
            epsF+="}def %"+namePS[m];
            epsF+="\n/measLow"+namePS[m]+"{newpath";
            epsF+=String.format(" %1$.2f %2$.2f moveto",(pointsL1[m][0]*1f),(pointsL2[m][0]*1f));
            for (int k=1; k<Ndata[0].length; k++) {
                epsF+=String.format(" %1$.2f %2$.2f lineto",(pointsL1[m][k]*1f),(pointsL2[m][k]*1f));
            }
            epsF+="}def %"+namePS[m];
        }
        
        
        // For each overlap set, in the template's order, clips to the plot area and to every band
        // in the set but the last. It then fills the last band in the set's blended colour. For
        // example, set 1+3 fills where bands 1 and 3 meet with ion 1 then ion 3 mixed over the
        // background. Larger overlaps come later and paint over smaller ones.
        int[][] templ = contourTemplate(numUsed);
        for (int m=0; m<templ.length; m++) {
            // Non-zero entries are packed at the start of each row, so counting them gives how
            // many leading entries to use.
            int used = 0;
            for (int k=0; k<templ[0].length; k++) {
                if (templ[m][k]!=0) {
                    used++;
                }
            }
            //render overlaps
            String endLine="contBack clip";
            String colorLine=" clrBack";
            for (int k=0; k<used; k++) {
                colorLine+=" clr"+namePS[templ[m][k]-1]+" mixcolors";
            }
            for (int k=0; k<used-1; k++) {
                endLine+=" cont"+namePS[templ[m][k]-1]+" clip";
            }
            // initclip resets the clip so the next set starts unclipped.
            endLine+=colorLine+" getcolor setrgbcolor cont"+namePS[templ[m][used-1]-1]+" fill initclip";
            epsF+="\n"+endLine;
        }
        
        // Round caps make the 0 6 dash pattern below draw as dots.
        epsF+="\n1 setlinecap";
        for (int m=0; m<numUsed; m++) {
            // Normally the high line is dotted and the low line dashed. A zero upper width draws
            // only the dashed low line. Otherwise a zero lower width draws only the dotted high
            // line. Otherwise, a low equal to the high draws one solid line.
            if (logerrors[ionNumber[m]][1]==logerrors[ionNumber[m]][2] || logerrors[ionNumber[m]][3]<=0 || logerrors[ionNumber[m]][0]<=0) {
                if (logerrors[ionNumber[m]][3]<=0) {
                    epsF+="\n1.3 setlinewidth [6 6] 0 setdash contBack clip clr"+namePS[m]+" getcolor setrgbcolor measLow"+namePS[m]+" stroke initclip [] 0 setdash 1.5 setlinewidth";
                } else if (logerrors[ionNumber[m]][0]<=0) {
                    epsF+="\n2.5 setlinewidth [0 6] 0 setdash contBack clip clr"+namePS[m]+" getcolor setrgbcolor measUpp"+namePS[m]+" stroke initclip [] 0 setdash 1.5 setlinewidth";
                } else {
                    epsF+="\n1.5 setlinewidth [] 0 setdash contBack clip clr"+namePS[m]+" getcolor setrgbcolor measUpp"+namePS[m]+" stroke initclip [] 0 setdash 1.5 setlinewidth";
                }
            } else {
                epsF+="\n2.5 setlinewidth [0 6] 0 setdash contBack clip clr"+namePS[m]+" getcolor setrgbcolor measUpp"+namePS[m]+" stroke initclip [] 0 setdash 1.5 setlinewidth";
                epsF+="\n1.3 setlinewidth [6 6] 0 setdash contBack clip clr"+namePS[m]+" getcolor setrgbcolor measLow"+namePS[m]+" stroke initclip [] 0 setdash 1.5 setlinewidth";
            }
        }
        epsF+="\n/Helvetica 18 selectfont\n";
        for (int m=0; m<numUsed; m++) {
            // Legend entries stack 20 points apart down from the top-left of the plot area.
            epsF+="\nclr"+namePS[m]+" getcolor setrgbcolor "+(lMar+10)+" "+(bbh-tMar-20-20*m)+" moveto 0 rotate ("+ionLabel[m]+") show -0 rotate stroke";
        }
        
        // Draws log N = log U + 23 from the left edge to where it meets the top edge, only when it
        // rises above the left edge. For example, xMin -4 and yMax 20 go from (-4, 19) to (-3,
        // 20).
        if (yMax > xMin+23) {
            epsF+="\n%plotting ionization front line\n0 0 0 setrgbcolor\n";
            epsF+=flatepsX(xMin)+flatepsY(xMin+23)+"moveto ";
            epsF+=flatepsX(yMax-23)+flatepsY(yMax)+"lineto stroke\n";
        }
        
        // Chi contours are recomputed here because generateSaveData changed the errors after its
        // own call.
        calcChiContours();
        epsF+="\n%plotting chiSquared contours\n0 0 0 setrgbcolor\n";
        // The first point is always the start; later points outside the view are skipped, so the
        // line jumps straight between the in-view points on either side.
        epsF+=flatepsX(chiContour[0][0][0])+flatepsY(chiContour[0][0][1])+"moveto ";
        for (int j=1; j<chiContourPoints; j++) {
            if (chiContour[0][j][0]>xMin && chiContour[0][j][0] < xMax && chiContour[0][j][1] > yMin && chiContour[0][j][1] < yMax) {
                epsF+=flatepsX(chiContour[0][j][0])+flatepsY(chiContour[0][j][1])+"lineto ";
            }
        }
        epsF+="stroke\n";
        if (twoParams || userSelect) {
            epsF+=flatepsX(chiContour[1][0][0])+flatepsY(chiContour[1][0][1])+"moveto ";
            for (int j=1; j<chiContourPoints; j++) {
                if (chiContour[1][j][0]>xMin && chiContour[1][j][0] < xMax && chiContour[1][j][1] > yMin && chiContour[1][j][1] < yMax) {
                    epsF+=flatepsX(chiContour[1][j][0])+flatepsY(chiContour[1][j][1])+"lineto ";
                }
            }
            epsF+="stroke\n";
        }
        
        // The last layer's minimum is marked with a 2-point dot; entries 1 and 2 are its U and N,
        // and 3 and 4 the second point.
        epsF+=flatepsX(chiMinP[chiLayers-1][1])+flatepsY(chiMinP[chiLayers-1][2])+"2 0 360 arc fill\n";
        if (twoParams || userSelect) {
            epsF+=flatepsX(chiMinP[chiLayers-1][3])+flatepsY(chiMinP[chiLayers-1][4])+"2 0 360 arc fill\n";
        }
        
        //draw data source name
        epsF+="\n0 0 0 setrgbcolor\n";
        // The data file name is written starting at the horizontal middle, just above the bottom
        // margin.
        epsF+="/Helvetica 14 selectfont\n"+(bbw/2)+" "+(bMar+10)+" moveto\n("+nvugui.filename+") show";
        
        //upper axis
        epsF+="\n/Helvetica 18 selectfont 1.13386 setlinewidth 0 0 0 setrgbcolor %top axis\n";
        epsF+=flatepsX(xMin)+flatepsY(yMax)+"moveto "+flatepsX(xMax)+flatepsY(yMax)+"lineto\n";
        // Same tenth-unit tick scheme as the screen, with longer integer and half ticks.
        int tickLen[] = {15,5,5,5,5,9,5,5,5,5};
        for (int j=(int)Math.floor(xMin);j<(int)Math.ceil(xMax); j++) {
            for (int k=0; k<10; k++) {
                if (j+k/10f >= xMin && j+k/10f <= xMax) {
                    // Top-axis ticks hang down from the top edge; right, bottom and left ticks
                    // likewise point into the plot.
                    epsF+=flatepsX(j+k/10f)+(bbh-tMar)+" ";
                    epsF+="moveto "+flatepsX(j+k/10f)+(bbh-tMar-tickLen[k])+" ";
                    epsF+="lineto ";
                }
            }
        }
        epsF+="stroke\n";
        
        //right axis
        epsF+="\n/Helvetica 18 selectfont 1.13386 setlinewidth 0 0 0 setrgbcolor %right axis\n";
        epsF+=flatepsX(xMax)+flatepsY(yMin)+"moveto "+flatepsX(xMax)+flatepsY(yMax)+"lineto\n";
        for (int j=(int)Math.floor(yMin);j<(int)Math.ceil(yMax); j++) {
            for (int k=0; k<10; k++) {
                if (j+k/10f >= yMin && j+k/10f <= yMax) {
                    epsF+=(bbw-rMar)+" "+flatepsY(j+k/10f)+"moveto "+(bbw-rMar-tickLen[k])+" "+flatepsY(j+k/10f)+"lineto ";
                }
            }
        }
        epsF+="stroke\n";
        
        //lower axis
        epsF+="\n/Helvetica 27 selectfont 1.13386 setlinewidth 0 0 0 setrgbcolor %bottom axis\n";
        epsF+=flatepsX(xMin)+flatepsY(yMin)+"moveto "+flatepsX(xMax)+flatepsY(yMin)+"lineto\n";
        for (int j=(int)Math.floor(xMin);j<(int)Math.ceil(xMax); j++) {
            for (int k=0; k<10; k++) {
                if (j+k/10f >= xMin && j+k/10f <= xMax) {
                    epsF+=flatepsX(j+k/10f)+(bMar)+" ";
                    epsF+="moveto "+flatepsX(j+k/10f)+(bMar+tickLen[k])+" ";
                    epsF+="lineto ";
                }
            }
            if (j>(int)Math.floor(xMin)) {
                // Integer labels sit halfway into the bottom margin, nudged 4 points left,
                // skipping floor(xMin) as on screen.
                epsF+=flatepsX(j*1f,-4)+(bMar/2)+" moveto ("+j+") show\n";
            }
        }
        // The doubled backslashes become escaped parentheses in PostScript, so the text reads Log
        // (U  ). The gap before the closing parenthesis leaves room for the smaller H drawn next.
        epsF+="/Helvetica 27 selectfont "+(bbw/2)+" 12 moveto (Log \\(U  \\)) show stroke\n";
        // A smaller H placed 81 points to the right and 4 points lower reads as a subscript in
        // that gap.
        epsF+="/Helvetica 18 selectfont "+((bbw/2)+81)+" 8 moveto (H) show stroke\n";
        
        //left axis
        epsF+="\n/Helvetica 27 selectfont 1.13386 setlinewidth 0 0 0 setrgbcolor %left axis\n";
        epsF+=flatepsX(xMin)+flatepsY(yMin)+"moveto "+flatepsX(xMin)+flatepsY(yMax)+"lineto ";
        for (int j=(int)Math.floor(yMin);j<(int)Math.ceil(yMax); j++) {
            for (int k=0; k<10; k++) {
                if (j+k/10f >= yMin && j+k/10f <= yMax) {
                    epsF+=(lMar)+" "+flatepsY(j+k/10f)+"moveto "+(lMar+tickLen[k])+" "+flatepsY(j+k/10f)+"lineto ";
                }
            }
            if (j>(int)Math.floor(yMin)) {
                epsF+=(lMar/2)+" "+flatepsY(j*1f,-8)+"moveto ("+j+") show\n";
            }
        }
        // The rotation is undone right after the title, so the next text is drawn upright.
        epsF+="/Helvetica 27 selectfont "+25+" "+(bbh/2)+" moveto 90 rotate (Log \\(N  \\)) show -90 rotate stroke\n";
        epsF+="/Helvetica 18 selectfont "+30+" "+((bbh/2)+81)+" moveto 90 rotate (H) show -90 rotate stroke\n";
        
        // Ends the single page; %%EOF closes the document.
        epsF+="showpage\n%%EOF";
        return epsF;
    }
}
