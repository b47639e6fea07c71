/*
 * Builds the main Swing window and connects its controls to the fit and plot state it inherits
 * from Vars. The constructor names the 172 rows (temperature, electron density, pressure, then
 * every listed stage of 14 elements), reads the SED list and loads the first SED through
 * SEDWorker, adds one CDenPanel per row, lays out the ion list, the plot and the control column,
 * and runs a first fit. actionPerformed sends each control to its handler, and most handlers end
 * in refit, which recomputes the chi-square fit and redraws. openFile parses a saved %SaveData:
 * record back into the boxes, rows, SED and view.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Main window: the list of ion rows, the plot, the SED and fit controls and the fit table.
 */
public class NVUAppGui extends Vars implements ActionListener
{
	/**
	 * Name of the session file last restored by openFile; empty until then.
	 */
	String filename;
	/**
	 * One row per entry of ionName, at the same index as ionData and logerrors.
	 */
	CDenPanel[] pnlN;
	JPanel pnlIons;
	JTextArea txtData;
	/**
	 * Fit results; the two labels ending in 2 belong to the second solution.
	 */
	JLabel lblChiU,lblChiN,lblChiU2,lblChiN2,lblChiChi;
	JTextField txtGridN;
	JCheckBox chkLinearFixed,chkLogFixed,chkTwoParams,chkChiLin,chkDataLin;
	JComboBox<String> cmbSED;
	JButton btnImport,btnDelete,btnSave,btnOpen;
	/**
	 * Reads, loads, imports and deletes SEDs for this window.
	 */
	SEDWorker sedWorker;

	public NVUAppGui()
	{
		nvugui=this;
		filename="";
		// Three plasma quantities plus the 169 element stages counted from numStages below; the
		// index layout depends on this total.
		numIons=172;
		// From updateMeas, each ion's four values are minus error, lower value, upper value and
		// plus error, kept linear in ionData and in log units in logerrors.
		ionData=new float[numIons][4];
		logerrors=new float[numIons][4];
		ionName=new String[numIons];
		ionNamePS=new String[numIons];
		// Index layout of SEDWorker.importSEDslice: temperature, electron density and pressure,
		// then each element's stages in the order of el
		String[] el={"H","He","C","N","O","Ne","Mg","Al","Si","P","S","Ar","Ca","Fe"};
		// Number of stages listed for each element of el, counted from the neutral stage; the
		// counts add up to 169.
		int[] numStages={1,3,6,7,8,10,12,13,14,15,16,18,20,26};
		String[] nameCldy=new String[numIons];
		int[] elem=new int[numIons];
		ionName[0]="Te"; ionName[1]="eDen"; ionName[2]="Pres";
		nameCldy[0]="Te"; nameCldy[1]="eDen"; nameCldy[2]="Pres";
		// Element stages start after the three plasma slots.
		int ion=3;
		for (int e=0; e<el.length; e++)
		{
			for (int s=1; s<=numStages[e]; s++)
			{
				// For example e=2 and s=4 give "C IV" here and "C4" in nameCldy.
				ionName[ion]=el[e]+" "+roman(s);
				nameCldy[ion]=el[e]+s;
				elem[ion]=e;
				ion++;
			}
		}
		txtGridN=new JTextField(4);
		sedWorker=new SEDWorker();
		// The SED list is read before any SED is loaded, and SED 0 is loaded so its grid is in
		// place before the plot is created and the first fit runs.
		sedWorker.uploadSEDs();
		sedWorker.loadSED(0);

		pnlIons=new JPanel();
		pnlIons.setLayout(new BoxLayout(pnlIons,BoxLayout.Y_AXIS));
		pnlN=new CDenPanel[numIons];
		for (int i=0; i<numIons; i++)
		{
			// Space-free name such as "CIV", the form used in the EPS path names.
			ionNamePS[i]=ionName[i].replace(" ","");
			pnlN[i]=new CDenPanel(ionName[i],elem[i],i,false);
			pnlN[i].setName(ionName[i]);
			pnlN[i].nameCldy=nameCldy[i];
			pnlIons.add(pnlN[i]);
		}
		pnlPlot=new NVUAppPlot();

		cmbSED=new JComboBox<String>();
		// The chooser's listener is only added further down, so filling its model here starts no
		// reload.
		listSEDs();
		btnImport=new JButton("Import SED");
		btnDelete=new JButton("Delete SED");
		btnSave=new JButton("Save EPS");
		btnOpen=new JButton("Open");
		chkTwoParams=new JCheckBox("Two solutions",twoParams);
		chkChiLin=new JCheckBox("Linear \u03A7\u00B2",chiLin);
		chkDataLin=new JCheckBox("Linear data",dataLin);
		chkLinearFixed=new JCheckBox("Linear fixed");
		chkLogFixed=new JCheckBox("Log fixed");
		lblChiU=new JLabel();
		lblChiN=new JLabel();
		lblChiU2=new JLabel();
		lblChiN2=new JLabel();
		lblChiChi=new JLabel();
		txtData=new JTextArea(16,30);
		txtData.setEditable(false);

		JPanel pnlControls=new JPanel(new GridLayout(0,1));
		JPanel pnlGridN=new JPanel();
		pnlGridN.add(new JLabel("dN"));
		pnlGridN.add(txtGridN);
		// Top-to-bottom order of the one-column control grid; the loop below adds this window as
		// listener to every button and check box in it.
		JComponent[] controls={cmbSED,btnImport,pnlGridN,btnDelete,btnOpen,btnSave,chkTwoParams,chkChiLin,chkDataLin,chkLinearFixed,chkLogFixed,lblChiU,lblChiN,lblChiU2,lblChiN2,lblChiChi};
		for (int i=0; i<controls.length; i++)
		{
			pnlControls.add(controls[i]);
			if (controls[i] instanceof AbstractButton) ((AbstractButton)controls[i]).addActionListener(this);
		}
		cmbSED.addActionListener(this);
		JPanel pnlRight=new JPanel(new BorderLayout());
		pnlRight.add(pnlControls,BorderLayout.NORTH);
		pnlRight.add(new JScrollPane(txtData),BorderLayout.CENTER);

		JScrollPane scrIons=new JScrollPane(pnlIons,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Ion list width is a row's xPos plus the scroll bar width plus 4 pixels, and its height
		// matches the plot's preferred height.
		scrIons.setPreferredSize(new Dimension(pnlN[0].xPos+scrIons.getVerticalScrollBar().getPreferredSize().width+4,pnlPlot.getPreferredSize().height));
		setLayout(new BorderLayout());
		add(scrIons,BorderLayout.WEST);
		add(pnlPlot,BorderLayout.CENTER);
		add(pnlRight,BorderLayout.EAST);

		// The start-up fit is always the one-solution fit; with no ion in use it reports χ²=0.000.
		calcChiSq1();
	}

	/**
	 * Dispatches on the event source; each branch that changes the SED, the data or the fit mode
	 * ends in refit.
	 */
	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource().equals(cmbSED))
		{
			// Rebuilding the list selects the SED already loaded, which needs no reload
			if (cmbSED.getSelectedIndex()>-1 && cmbSED.getSelectedIndex()!=sedNum)
			{
				// Load the grid first, then let the plot pick up the new SED, then refit against
				// it.
				sedWorker.loadSED(cmbSED.getSelectedIndex());
				pnlPlot.sedChanged();
				refit();
			}
		}
		else if (event.getSource().equals(btnImport))
		{
			JFileChooser chooser=new JFileChooser();
			if (chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION) importSED(chooser.getSelectedFile());
		}
		else if (event.getSource().equals(btnDelete) && numSeds>1) // the last SED stays: nothing loads without one
		{
			// Deletes the SED chosen in the list, rereads the list and loads the new first SED;
			// with two SEDs, deleting the first leaves the second alone at index 0.
			sedWorker.deleteSED(cmbSED.getSelectedIndex());
			sedWorker.uploadSEDs();
			sedWorker.loadSED(0);
			// sedNum is 0 again here, so the rebuilt list selects the first item.
			listSEDs();
			pnlPlot.sedChanged();
			refit();
		}
		else if (event.getSource().equals(btnSave))
		{
			JFileChooser chooser=new JFileChooser();
			if (chooser.showSaveDialog(this)==JFileChooser.APPROVE_OPTION) saveEPS(chooser.getSelectedFile());
		}
		else if (event.getSource().equals(btnOpen))
		{
			JFileChooser chooser=new JFileChooser();
			if (chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION) openFile(chooser.getSelectedFile());
		}
		else if (event.getSource().equals(chkTwoParams))
		{
			twoParams=chkTwoParams.isSelected();
			refit();
		}
		else if (event.getSource().equals(chkChiLin))
		{
			chiLin=chkChiLin.isSelected();
			refit();
		}
		else if (event.getSource().equals(chkDataLin))
		{
			dataLin=chkDataLin.isSelected();
			// Only the display changes: every row is rewritten in the new units from ionData or
			// logerrors.
			for (int i=0; i<numIons; i++) updateMeas(i);
			refit();
		}
	}

	/**
	 * Picks the two-solution or one-solution fit by twoParams, then redraws so the plot shows the
	 * new fit.
	 */
	void refit()
	{
		if (twoParams) calcChiSq2();
		else calcChiSq1();
		pnlPlot.refreshPlot();
	}

	/**
	 * Fills the SED chooser with sedFilename, showing the SED that is loaded.
	 */
	void listSEDs()
	{
		// sedNum must index sedFilename for the selection below.
		DefaultComboBoxModel<String> model=new DefaultComboBoxModel<String>(sedFilename);
		model.setSelectedItem(sedFilename[sedNum]);
		cmbSED.setModel(model);
	}

	/**
	 * Appends the SED of a Cloudy text output to the SED file, under the file's name.
	 */
	void importSED(File file)
	{
		// The stream is closed even when reading fails; on failure a message is printed and the
		// list is still reread.
		try (FileInputStream in=new FileInputStream(file))
		{
			sedWorker.importSEDslice(file.getName(),in);
		}
		catch (IOException e)
		{
			System.out.println("Cannot read "+file);
		}
		sedWorker.uploadSEDs();
		listSEDs();
	}

	void saveEPS(File file)
	{
		try
		{
			FileWriter out=new FileWriter(file);
			// The page from writeEPS carries the %SaveData: record that openFile reads back.
			out.write(pnlPlot.writeEPS());
			out.close();
		}
		catch (IOException e)
		{
			System.out.println("Cannot write "+file);
		}
	}

	/**
	 * Restores a session from the %SaveData: record that generateSaveData wrote into a saved EPS.
	 */
	void openFile(File file)
	{
		String record=null;
		try
		{
			BufferedReader in=new BufferedReader(new FileReader(file));
			String line;
			// Every line is scanned, so the last %SaveData: line in the file wins.
			while ((line=in.readLine())!=null)
			{
				// Ten characters drop the "%SaveData:" prefix.
				if (line.startsWith("%SaveData:")) record=line.substring(10);
			}
			in.close();
		}
		catch (IOException e)
		{
			System.out.println("Cannot read "+file);
		}
		// Without a record nothing is changed.
		if (record==null) return;
		// Character 0 is 't' for linear χ², 1 is 't' for two solutions or 'u' for user selection,
		// 2 is '0' for linear fixed or '1' for log fixed, 3 is 't' for linear data.
		chiLin=record.charAt(0)=='t';
		twoParams=record.charAt(1)=='t';
		userSelect=record.charAt(1)=='u';
		chkLinearFixed.setSelected(record.charAt(2)=='0');
		chkLogFixed.setSelected(record.charAt(2)=='1');
		dataLin=record.charAt(3)=='t';
		chkChiLin.setSelected(chiLin);
		chkTwoParams.setSelected(twoParams);
		chkDataLin.setSelected(dataLin);
		// The ion count runs up to the SED name, which is right-aligned in 20 characters
		int pos=4;
		while (Character.isDigit(record.charAt(pos))) pos++;
		// For example, if the record continues "12" after the four flags, pos stops at 6, count is
		// 12 and the SED name occupies characters 6 to 25.
		int count=Integer.parseInt(record.substring(4,pos));
		String sed=record.substring(pos,pos+20).trim();
		// If no SED of that name exists, the loaded SED stays.
		for (int i=0; i<numSeds; i++)
		{
			if (sedFilename[i].equals(sed))
			{
				sedWorker.loadSED(i);
				pnlPlot.sedChanged();
				// This fires actionPerformed, but sedNum already equals i after loadSED, so no
				// second load or refit happens.
				cmbSED.setSelectedIndex(i);
				break;
			}
		}
		// Five fields per row (a three-character flag string and four numbers passed to
		// dataLoaded), then the four view bounds.
		String[] fields=record.substring(pos+20).trim().split(" +");
		for (int k=0; k<count; k++)
		{
			String flags=fields[5*k];
			pnlN[k].dataLoaded(flags.charAt(0)=='t',flags.charAt(1)=='t',flags.charAt(2)=='t',Float.parseFloat(fields[5*k+1]),Float.parseFloat(fields[5*k+2]),Float.parseFloat(fields[5*k+3]),Float.parseFloat(fields[5*k+4]));
		}
		updateColors();
		// The bounds become the plot's centre and span; xMin -2.5 and xMax -0.5 give Tx -1.5 and
		// Vx 2.
		xMin=Float.parseFloat(fields[5*count]);
		xMax=Float.parseFloat(fields[5*count+1]);
		yMin=Float.parseFloat(fields[5*count+2]);
		yMax=Float.parseFloat(fields[5*count+3]);
		pnlPlot.Tx=(xMax+xMin)/2f;
		pnlPlot.Ty=(yMax+yMin)/2f;
		pnlPlot.Vx=xMax-xMin;
		pnlPlot.Vy=yMax-yMin;
		filename=file.getName();
		// Refits with the restored boxes and rows.
		refit();
	}

	/**
	 * Shows an ion's measured values in its four fields, in log units or in linear units divided by
	 * scaleFactor; the reverse of CDenPanel.actionPerformed.
	 */
	public void updateMeas(int ion)
	{
		// Index 2 goes to txtN, 1 to txtNlow, 3 to txtPlus and 0 to txtMinus in both unit modes.
		if (dataLin)
		{
			pnlN[ion].txtN.setText(""+ionData[ion][2]/scaleFactor);
			pnlN[ion].txtNlow.setText(""+ionData[ion][1]/scaleFactor);
			pnlN[ion].txtPlus.setText(""+ionData[ion][3]/scaleFactor);
			pnlN[ion].txtMinus.setText(""+ionData[ion][0]/scaleFactor);
		}
		else
		{
			pnlN[ion].txtN.setText(""+logerrors[ion][2]);
			pnlN[ion].txtNlow.setText(""+logerrors[ion][1]);
			pnlN[ion].txtPlus.setText(""+logerrors[ion][3]);
			pnlN[ion].txtMinus.setText(""+logerrors[ion][0]);
		}
	}

	/**
	 * Gives each ion its element's hue and draws a used ion's name in the colour of its band.
	 */
	public void updateColors()
	{
		// A ticked row is drawn in its element's hue at full saturation and brightness 0.8; an
		// unticked row is drawn in black.
		for (int i=0; i<numIons; i++)
		{
			pnlN[i].ionHue=elemHue[pnlN[i].thisElemNum];
			pnlN[i].chkUse.setForeground(pnlN[i].chkUse.isSelected() ? Color.getHSBColor(pnlN[i].ionHue,1,0.8f) : new Color(0));
		}
		// the rows change their height when Use changes
		pnlIons.revalidate();
	}

	/**
	 * Greedy subtraction from the largest numeral, which covers 1 to 39; 26 gives X, X, then V, I,
	 * so "XXVI", and 14 gives "XIV".
	 */
	static String roman(int n)
	{
		String[] r={"X","IX","V","IV","I"};
		int[] v={10,9,5,4,1};
		String s="";
		for (int k=0; k<v.length; k++)
		{
			while (n>=v[k])
			{
				s+=r[k];
				n-=v[k];
			}
		}
		return s;
	}

	public static void main(String[] args)
	{
		// The window is built on the event thread; pack then sizes the frame from the panels'
		// preferred sizes.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JFrame frame=new JFrame("NVUApp");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(new NVUAppGui());
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
