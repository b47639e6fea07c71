/*
 * Builds one two-row Swing panel per ion, where the measured column density is entered as an upper
 * and a lower value with plus and minus errors, alongside use, show and chi-squared switches.
 * Edits from the text fields, or values passed to dataLoaded, are written into the shared
 * logerrors and ionData rows at index thisIonNum, one in log form and one in linear form, each
 * derived from the other. Every change then calls pnlPlot.bestN, recomputes chi-squared with
 * calcChiSq2 or calcChiSq1 depending on twoParams, and refreshes the plot.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Components are placed by absolute bounds, so the preferred size set here is what a parent layout
 * sees.
 */
public class CDenPanel extends Vars implements FocusListener,ActionListener
{
	JLabel lblPlus,lblMinus;
	JCheckBox chkUse,chkShow,chkChi;
	JTextField txtN,txtNlow,txtPlus,txtMinus;

	/**
	 * Toggled only by shift-clicking the Show box and shown by recolouring that box's text.
	 */
	boolean showContourMap;
	/**
	 * unitHeight is the height of one row, and xPos ends as the full width of the expanded panel.
	 */
	int unitHeight,xPos;
	/**
	 * Row index into logerrors and ionData, where columns 0 to 3 hold minus error, lower value,
	 * upper value and plus error.
	 */
	int thisIonNum;
	int thisElemNum;
	String nameCldy;
	float ionHue;

	public CDenPanel(String name, int elem, int ionnum, boolean use)
	{
		thisIonNum=ionnum; thisElemNum=elem;
		ionHue=0f;
		showContourMap=false;

		setLayout(null);
		JCheckBox sampleBox=new JCheckBox("Ca XVIII");
		// Every row takes its height from a sample check box, so all the panel's controls share
		// one text height.
		unitHeight=sampleBox.getPreferredSize().height;
		xPos=0;
		chkUse=new JCheckBox(name, use);
		// The use box spans both rows and is as wide as the sample label, so names longer than the
		// sample may be clipped.
		chkUse.setBounds(xPos,0,sampleBox.getPreferredSize().width,2*unitHeight);
		chkUse.addActionListener(this);
		add(chkUse); xPos+=sampleBox.getPreferredSize().width;
		txtN=new JTextField();
		JTextField sampleField=new JTextField("0.0000");
		txtN.setBounds(xPos,0,sampleField.getPreferredSize().width,unitHeight);
		txtN.addActionListener(this);
		txtN.addFocusListener(this);
		add(txtN);
		txtNlow=new JTextField();
		txtNlow.setBounds(xPos,unitHeight,sampleField.getPreferredSize().width,unitHeight);
		txtNlow.addActionListener(this);
		txtNlow.addFocusListener(this);
		add(txtNlow);

		xPos+=sampleField.getPreferredSize().width;
		lblPlus=new JLabel("+");
		lblPlus.setBounds(xPos,0,lblPlus.getPreferredSize().width,unitHeight);
		add(lblPlus);
		lblMinus=new JLabel("-");
		lblMinus.setBounds(xPos,unitHeight,lblPlus.getPreferredSize().width,unitHeight);
		add(lblMinus);

		xPos+=lblPlus.getPreferredSize().width;
		txtPlus=new JTextField();
		sampleField=new JTextField("0.000");
		txtPlus.setBounds(xPos,0,sampleField.getPreferredSize().width,unitHeight);
		txtPlus.addActionListener(this);
		txtPlus.addFocusListener(this);
		add(txtPlus);
		txtMinus=new JTextField();
		txtMinus.setBounds(xPos,unitHeight,sampleField.getPreferredSize().width,unitHeight);
		txtMinus.addActionListener(this);
		txtMinus.addFocusListener(this);
		add(txtMinus);

		xPos+=sampleField.getPreferredSize().width;
		chkShow=new JCheckBox("Show",true);
		chkShow.setBounds(xPos,0, chkShow.getPreferredSize().width, unitHeight);
		chkShow.addActionListener(this);
		add(chkShow);
		chkChi=new JCheckBox("\u03A7\u00B2",true);
		chkChi.setBounds(xPos,unitHeight, chkShow.getPreferredSize().width, unitHeight);
		chkChi.addActionListener(this);
		add(chkChi);

		xPos+=chkShow.getPreferredSize().width;
		// When unchecked, the panel collapses to a single row as wide as the use box, hiding every
		// other control.
		setPreferredSize(new Dimension(xPos,2*unitHeight));

		chkUse.setVisible(true);
		txtN.setVisible(chkUse.isSelected());
		txtNlow.setVisible(chkUse.isSelected());
		lblPlus.setVisible(chkUse.isSelected());
		lblMinus.setVisible(chkUse.isSelected());
		txtPlus.setVisible(chkUse.isSelected());
		txtMinus.setVisible(chkUse.isSelected());
		chkShow.setVisible(chkUse.isSelected());
		chkChi.setVisible(chkUse.isSelected());
		if (chkUse.isSelected())
		{
			chkUse.setSize(chkUse.getSize().width,2*unitHeight);
			this.setPreferredSize(new Dimension(xPos,2*unitHeight));
		}
		else
		{
			chkUse.setSize(chkUse.getSize().width,unitHeight);
			this.setPreferredSize(new Dimension(chkUse.getSize().width,unitHeight));
		}
	}

	/**
	 * Selecting all of the text on focus lets typing replace the value; the cast holds because
	 * this listener is added only to the four text fields.
	 */
	public void focusGained(FocusEvent event)
	{
		((JTextField)event.getSource()).select(0,((JTextField)event.getSource()).getText().length());
	}

	public void focusLost(FocusEvent event)
	{
		;
	}

	/**
	 * Sets the switches and the log-form values from loaded data, rebuilds the linear values, and
	 * then refreshes the dependent state, without recomputing chi-squared.
	 */
	public void dataLoaded(boolean use, boolean show, boolean chi, float minus, float lower, float upper, float plus)
	{
		chkUse.setSelected(use);
		chkShow.setSelected(show);
		chkChi.setSelected(chi);
		txtN.setVisible(chkUse.isSelected());
		txtNlow.setVisible(chkUse.isSelected());
		lblPlus.setVisible(chkUse.isSelected());
		lblMinus.setVisible(chkUse.isSelected());
		txtPlus.setVisible(chkUse.isSelected());
		txtMinus.setVisible(chkUse.isSelected());
		chkShow.setVisible(chkUse.isSelected());
		chkChi.setVisible(chkUse.isSelected());

		if (chkUse.isSelected())
		{
			chkUse.setSize(chkUse.getSize().width,2*unitHeight);
			this.setPreferredSize(new Dimension(xPos,2*unitHeight));
		}
		else
		{
			chkUse.setSize(chkUse.getSize().width,unitHeight);
			this.setPreferredSize(new Dimension(chkUse.getSize().width,unitHeight));
		}

		logerrors[thisIonNum][0]=minus;
		logerrors[thisIonNum][1]=lower;
		logerrors[thisIonNum][2]=upper;
		logerrors[thisIonNum][3]=plus;
		ionData[thisIonNum][1]=(float)Math.pow(10.0, logerrors[thisIonNum][1]);
		ionData[thisIonNum][2]=(float)Math.pow(10.0, logerrors[thisIonNum][2]);
		// Linear errors are the distances from the value to its error bound, for example lower
		// 13.0 and minus 0.2 give 1e13 minus 10^12.8, about 3.69e12; upper 14.0 and plus 0.3 give
		// about 9.95e13.
		ionData[thisIonNum][0]=(float)(Math.pow(10.0, logerrors[thisIonNum][1])-Math.pow(10.0, logerrors[thisIonNum][1]-logerrors[thisIonNum][0]));
		ionData[thisIonNum][3]=(float)(Math.pow(10.0, logerrors[thisIonNum][2]+logerrors[thisIonNum][3])-Math.pow(10.0, logerrors[thisIonNum][2]));
		nvugui.updateMeas(thisIonNum);
		pnlPlot.bestN(thisIonNum);
	}

	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource().equals(chkUse))
		{
			txtN.setVisible(chkUse.isSelected());
			txtNlow.setVisible(chkUse.isSelected());
			lblPlus.setVisible(chkUse.isSelected());
			lblMinus.setVisible(chkUse.isSelected());
			txtPlus.setVisible(chkUse.isSelected());
			txtMinus.setVisible(chkUse.isSelected());
			chkShow.setVisible(chkUse.isSelected());
			chkChi.setVisible(chkUse.isSelected());
			nvugui.updateColors();

			if (chkUse.isSelected())
			{
				chkUse.setSize(chkUse.getSize().width,2*unitHeight);
				this.setPreferredSize(new Dimension(xPos,2*unitHeight));
			}
			else
			{
				chkUse.setSize(chkUse.getSize().width,unitHeight);
				this.setPreferredSize(new Dimension(chkUse.getSize().width,unitHeight));
				// Color(0) is black, so a disabled ion's name is drawn black.
				chkUse.setForeground(new Color(0));
			}
			pnlPlot.bestN(thisIonNum);
			if (twoParams) calcChiSq2();
			else calcChiSq1();
			pnlPlot.refreshPlot();
		}
		else if (event.getSource().equals(txtN) || event.getSource().equals(txtNlow) || event.getSource().equals(txtPlus) || event.getSource().equals(txtMinus))
		{
			// All four fields are read before any array is written, so a field that is empty or
			// not a number leaves the measurement as it was.
			float upper,lower,plus,minus;
			try
			{
				upper=(new Float(txtN.getText())).floatValue();
				lower=(new Float(txtNlow.getText())).floatValue();
				plus=(new Float(txtPlus.getText())).floatValue();
				minus=(new Float(txtMinus.getText())).floatValue();
			}
			catch (NumberFormatException e)
			{
				return;
			}
			// Depending on dataLin, the fields are read as linear values and the logs are derived,
			// or as logs and the linear values are derived.
			if (dataLin)
			{
				// The text fields hold linear values divided by scaleFactor, so it is multiplied
				// back here.
				ionData[thisIonNum][2]=upper*scaleFactor;
				ionData[thisIonNum][1]=lower*scaleFactor;
				ionData[thisIonNum][3]=plus*scaleFactor;
				ionData[thisIonNum][0]=minus*scaleFactor;
				logerrors[thisIonNum][2]=(float)Math.log10(ionData[thisIonNum][2]);
				logerrors[thisIonNum][1]=(float)Math.log10(ionData[thisIonNum][1]);
				// These invert the conversion below: linear minus 3.69e12 on 1e13 gives
				// -log10(0.631), about 0.2; a minus at or above the lower value makes this not
				// finite.
				logerrors[thisIonNum][3]=(float)Math.log10(1.0+ionData[thisIonNum][3]/ionData[thisIonNum][2]);
				logerrors[thisIonNum][0]=-(float)Math.log10(1.0-ionData[thisIonNum][0]/ionData[thisIonNum][1]);
			}
			else
			{
				logerrors[thisIonNum][2]=upper;
				logerrors[thisIonNum][1]=lower;
				logerrors[thisIonNum][3]=plus;
				logerrors[thisIonNum][0]=minus;
				ionData[thisIonNum][1]=(float)Math.pow(10.0, logerrors[thisIonNum][1]);
				ionData[thisIonNum][2]=(float)Math.pow(10.0, logerrors[thisIonNum][2]);
				ionData[thisIonNum][0]=(float)(Math.pow(10.0, logerrors[thisIonNum][1])-Math.pow(10.0, logerrors[thisIonNum][1]-logerrors[thisIonNum][0]));
				ionData[thisIonNum][3]=(float)(Math.pow(10.0, logerrors[thisIonNum][2]+logerrors[thisIonNum][3])-Math.pow(10.0, logerrors[thisIonNum][2]));
			}
			pnlPlot.bestN(thisIonNum);

			if (twoParams) calcChiSq2();
			else calcChiSq1();
			pnlPlot.refreshPlot();
		}
		else if (event.getSource().equals(chkShow))
		{
			// Shift-click toggles the contour map instead of the check box
			if ((event.getModifiers()&ActionEvent.SHIFT_MASK)==ActionEvent.SHIFT_MASK)
			{
				showContourMap=!showContourMap;
				// The text colour uses this panel's ionHue at full saturation to mark the contour
				// map as on.
				if (showContourMap) chkShow.setForeground(Color.getHSBColor(ionHue,1f,0.8f));
				else chkShow.setForeground(new Color(0));
				chkShow.setSelected(!chkShow.isSelected()); // undo the toggle caused by the click
			}
			pnlPlot.refreshPlot();
		}
		else if (event.getSource().equals(chkChi))
		{
			// Toggling the chi-squared box changes no stored values, so only chi-squared and the
			// plot are redone.
			if (twoParams) calcChiSq2();
			else calcChiSq1();
			pnlPlot.refreshPlot();
		}
	}
}
