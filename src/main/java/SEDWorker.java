import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/***************************************************************************************************************************/
/********************************************** Class with functions for dealing with SED data files ***********************/
/***************************************************************************************************************************/

public class SEDWorker extends Vars {			
	/**
	 * Working copy of the SED data in the system temporary directory, shared by every method in
	 * this class.
	 */
	File sedSaveFile = new File(System.getProperty("java.io.tmpdir")+System.getProperty("file.separator")+"Outflow.tmp");
	
	public SEDWorker(){
		// Check for existence of Outflow.tmp datafile and create new if doesn't exist
		if(!sedSaveFile.exists()){
			try{
				int sedLength;
				byte[] buffer = new byte[1000];
				ClassLoader cl = this.getClass().getClassLoader();
				System.out.println("SED file Outflow.tmp not found. Creating new file with default SEDs...");
				// The default data is copied from a classpath resource of the same name on first
				// use.
				sedSaveFile.createNewFile();
				InputStream sedfile = cl.getResourceAsStream("Outflow.tmp");
				FileOutputStream sedout = new FileOutputStream(sedSaveFile);
				while ((sedLength=sedfile.read(buffer))>-1){
					sedout.write(buffer,0,sedLength);
				}
				sedfile.close();
				sedout.close();
			} catch (IOException e) {
				//do nothing
			}
		}
	}
		
	/**
	 * sedBounds and numIons must already describe the file (see uploadSEDs); a num outside
	 * 0..numSeds-1 reads the wrong bytes or indexes past sedBounds.
	 */
	public void loadSED(int num){		
		//loads one SED slice from the binary SED save file into memory
		
		try{
			sedNum = num;
			int skipOffset = 0;
		
			// Open the SED save file
			FileInputStream fstream = new FileInputStream(sedSaveFile);
			DataInputStream in = new DataInputStream(fstream);
			
			// Skip to correct SED slice	
			for(int i = 0; i<sedNum; i++){
				// Grid sizes are rounded with rint so float error in (max-min)/step does not drop
				// a point; e.g. (-1.0 - -3.0)/0.5 + 1 = 5 points.
				int uLength = (int)Math.rint( (sedBounds[i][1] - sedBounds[i][0]) / sedBounds[i][2] + 1);
				int nLength = (int)Math.rint( (sedBounds[i][4] - sedBounds[i][3]) / sedBounds[i][5] + 1);
				// Each slice is a 64-byte header (20 UTF-16 chars = 40 bytes, plus six 4-byte
				// floats) followed by numIons*uLength*nLength floats of 4 bytes; e.g. 172 ions on
				// a 5x10 grid gives 64 + 4*172*50 = 34464 bytes.
				skipOffset = 64 + 4 * numIons * uLength * nLength;
				in.skip(skipOffset);
			}
						
			// Read the selected SED slice
			int uLength = (int)Math.rint( (sedBounds[sedNum][1] - sedBounds[sedNum][0]) / sedBounds[sedNum][2] + 1);
			int nLength = (int)Math.rint( (sedBounds[sedNum][4] - sedBounds[sedNum][3]) / sedBounds[sedNum][5] + 1);
			Ndata = new float[numIons][uLength][nLength];
			
			// Skip the 64 byte header of the slice
			in.skip(64);
			// Read in data[][] array
			for (int i=0; i<numIons; i++){
				// The file stores floats with the N index outer and the U index inner, so j (U)
				// must be the innermost loop to match the writer in importSEDslice.
				for (int k=0; k<nLength; k++){
					for(int j=0; j<uLength; j++){
						Ndata[i][j][k] = in.readFloat();				
					}			
				}		
			}
			
			//Close the input stream
			in.close();
			fstream.close();	
									
		}catch (IOException e){
		}
	}
	
	/**
	 * sedBounds and numSeds are not refreshed here; uploadSEDs must be called afterwards before
	 * loading by index again.
	 */
	public void deleteSED(int num){
		//deletes an SED slice from the save file
		
		try{		
			int startOffset, skipOffset, endOffset;
			startOffset=0;
			skipOffset=0;
			endOffset=0;
			
			// The file is split into three byte ranges: slices before num, the slice num itself,
			// and all slices after it; a num outside 0..numSeds-1 leaves skipOffset or endOffset
			// at zero.
			for(int i = 0; i<numSeds; i++){
				int uLength = (int)Math.rint( (sedBounds[i][1] - sedBounds[i][0]) / sedBounds[i][2] + 1);
				int nLength = (int)Math.rint( (sedBounds[i][4] - sedBounds[i][3]) / sedBounds[i][5] + 1);
				// till deleted slice
				if(i<num){
					startOffset = startOffset + 64 + 4 * numIons * uLength * nLength;
				}
				// deleted slice
				if (i==num){
					skipOffset = 64 + 4 * numIons * uLength * nLength;
				}
				// after deleted slice
				if(i>num){
					endOffset = endOffset + 64 + 4 * numIons * uLength * nLength;
				}							
			}
			
			byte[] beforeBuff = new byte[startOffset];
			byte[] afterBuff = new byte[endOffset];
			
            FileInputStream fstream = new FileInputStream(sedSaveFile);			
            fstream.read(beforeBuff);				
            fstream.skip(skipOffset);
            fstream.read(afterBuff);
            fstream.close();   
																	
			// Opening with append=false truncates the file, so both buffers must be fully read
			// before this point.
			FileOutputStream fResult = new FileOutputStream(sedSaveFile, false);
			fResult.write(beforeBuff);
			fResult.write(afterBuff);
			fResult.close();
																									
		}catch (IOException e){
		}
	}
	
	public void uploadSEDs(){
		//reads the names of the SED slices in the SED save file and their uMin, uMax, dU, NMin, NMax and dN
		
		try{
			numSeds = 0;
			
			// Find number of SED slices in Outflow.tmp by scanning through it first
			FileInputStream fstream = new FileInputStream(sedSaveFile);
			DataInputStream in = new DataInputStream(fstream);
			try{
				// The first pass only counts slices so the arrays can be sized; reading ends when
				// readChar or readFloat hits end of file and throws EOFException.
				while(true){
					String sedName = "";
					for (int j=0; j<20; j++){			
						char nameChar = in.readChar();
						sedName = sedName + nameChar;
					}
					numSeds = numSeds + 1;
					
					float uMin = in.readFloat();
					float uMax = in.readFloat();
					float uStep = in.readFloat();
					float nMin = in.readFloat();
					float nMax = in.readFloat();	
					float nStep = in.readFloat();			
					// Unlike the other grid computations, the +1 here is applied after rounding;
					// for whole-number ratios the result is the same.
					int uLength = (int)Math.rint((uMax - uMin) / uStep) + 1;
					int nLength = (int)Math.rint((nMax - nMin)/ nStep) + 1;
					
					int skipSize = 4 * numIons * uLength * nLength;
					in.skip(skipSize);
				}
			}catch(EOFException e1){
				//done reading binary file. Terminating infinite loop.
			}
			// done scanning through file. Close input stream
			in.close();
			fstream.close();
			
			// now collecting SED filenames for all SEDs
			fstream = new FileInputStream(sedSaveFile);
			in = new DataInputStream(fstream);
					
			// The second pass fills the arrays in the same order as the first, so count never
			// exceeds numSeds as long as the file does not change in between.
			sedBounds = new float[numSeds][6];
			sedFilename = new String[numSeds];					
			int count = 0;
			try{
				while(true){
					String sedName = "";
					for (int j=0; j<20; j++){			
						char nameChar = in.readChar();
						sedName = sedName + nameChar;
					}
					// Names are stored padded with spaces to 20 characters, so trim restores the
					// name as entered.
					sedFilename[count] = sedName.trim();
					sedBounds[count][0] = in.readFloat();
					sedBounds[count][1] = in.readFloat();
					sedBounds[count][2] = in.readFloat();
					sedBounds[count][3] = in.readFloat();
					sedBounds[count][4] = in.readFloat();	
					sedBounds[count][5] = in.readFloat();
					
					System.out.println("Loaded " + sedName + String.format(" Umin=%1$.2f Umax=%2$.2f dU=%3$.2f Nmin=%4$.2f Nmax=%5$.2f dN=%6$.2f",sedBounds[count][0],
							sedBounds[count][1],sedBounds[count][2],sedBounds[count][3],sedBounds[count][4],sedBounds[count][5]));			
					
					int uLength = (int)Math.rint((sedBounds[count][1] - sedBounds[count][0]) / sedBounds[count][2] + 1);
					int nLength = (int)Math.rint((sedBounds[count][4] - sedBounds[count][3]) / sedBounds[count][5] + 1);
					count = count + 1;
					int skipSize = 4 * numIons * uLength * nLength;
					in.skip(skipSize);
				}
			}catch(EOFException e1){
				//done reading binary file. Terminating infinite loop.
			}
								
			// Close the input stream
			in.close();
			fstream.close();
			
		}catch (IOException e){
		}	
	}
	
public void importSEDslice(String name, InputStream sed){
		
		//Reads in a text SED file, convert it to a float array and append it to the binary SED save file
		
		numIons = 172;
		
		Vector allZones = new Vector();
		Vector allLogU = new Vector();

		String line;
		int currentRadius;
		
		String innerBound = " ####";
		
		String[] el = {"H ", "He", "C ", "N ", "O ", "Ne", "Mg", "Al", "Si", "P ", "S ", "Ar", "Ca", "Fe"};
		String[] elName = {"Hydrogen", "Helium", "Carbon", "Nitrogen", "Oxygen", "Neon", "Magnesium", "Aluminium", "Silicon", "Phosphorus", "Sulphur", "Argon", "Calcium", "Iron"};
		// Number of ionisation stages stored per element; the total 143+26 = 169 plus 3 leading
		// slots gives numIons = 172.
		int[] numStages = {1, 3, 6, 7, 8, 10, 12, 13, 14, 15, 16, 18, 20, 26};
		// Offset of each element's first ion within the numbers/zones arrays, after the 3 leading
		// slots; each entry is the previous one plus the previous element's numStages, e.g. He
		// starts at 0+1 = 1 and C at 1+3 = 4.
		int[] ionOffset = {0, 1, 4, 10, 17, 25, 35, 47, 60, 74, 89, 105, 123, 143};
		
		currentRadius = -1;
		float logU = 0;
		float nextLogU;
		double Hden = 0;
		double dR = 0;
		float N0 = 0;
		float N1;
		float NMax = 0;
		double mult = 0;
		double add = 0.0;
		
		double elements[] = new double[14];
		int zNum = 0;
		
		float dN = 0;
				
		try{
			// If user has entered a value for dN, get this value	
			dN = (float)Math.rint(new Float(nvugui.txtGridN.getText()) * 100) / 100;
		}catch(java.lang.NumberFormatException NumberEx){
			dN = 0;
		} 
		
		try{
			
			//Open an input stream for the text file
			BufferedReader br = new BufferedReader(new InputStreamReader(sed));
			
			// Find starting line
			while (((line = br.readLine()).lastIndexOf("U(1.0----):")==-1)) {
				//do nothing
			}
			
			// Main file parsing loop
			while (line!=null){
			
				currentRadius = currentRadius + 1;
				double[] prevZones =  new double[numIons];
				double[] zones = new double[numIons];
				double hColumn = 0;
				Vector depth = new Vector();
				Vector ions = new Vector();
				
				// Read in U value for this radius
				logU = (float)Math.rint((float)Math.log10(new Double(line.substring(line.lastIndexOf("U(1.0----):")+11,line.lastIndexOf("U(1.0----):")+20).trim()))*100) / 100;
				
				// Find gas phase chemical composition
				while (((line = br.readLine()).lastIndexOf("Gas Phase Chemical Composition") ==-1)) {
				//do nothing
				}
				
				String el_string = "";
				
				// Keep reading through file until finds end of CHEMICAL Composition					
				while (((line = br.readLine()).lastIndexOf(innerBound)==-1)) {
						el_string = el_string + line;
				}
				
				for (int i = 0; i < 14; i++) {
					elements[i] = -30;
					if (el_string.lastIndexOf(el[i])!=-1) {
						elements[i] = Math.pow(10, new Double(el_string.substring(el_string.lastIndexOf(el[i])+3,el_string.lastIndexOf(el[i])+11)));
					}
				}
				
				// Read zones until a blank line ends this radius
				while (line.lastIndexOf("                                        ")==-1) {
					Double[] ionization_levels = new Double[numIons];
					zNum = new Integer(line.substring(5,8).trim());
					
					if (Hden == 0){
						Hden = new Double(line.substring(line.lastIndexOf("Hden:")+5, line.lastIndexOf("Hden:")+14).trim());
					}
					
					dR = new Double(line.substring(line.lastIndexOf("dR:")+3, line.lastIndexOf("dR:")+12).trim());
					
					double numbers[] = new double[numIons];
					numbers[0] = new Double(line.substring(line.lastIndexOf("Te:")+3, line.lastIndexOf("Te:")+12).trim());
					numbers[1] = new Double(line.substring(line.lastIndexOf("Ne:")+3, line.lastIndexOf("Ne:")+12).trim());
					
					while ((line = br.readLine()).lastIndexOf(innerBound)==-1 && line.lastIndexOf("                                        ")==-1) {
						if (line.lastIndexOf("Pressure")==1) {
							numbers[2] = new Double(line.substring(42,50).trim());
						}
						for (int i = 0; i < 14; i++) {					
							if (line.lastIndexOf(elName[i])==1) {
								int base = 0;
								if (i >= 7) {
									base = new Integer(line.substring(11,14).trim());
								}
								
								// Each text line holds at most 13 stage columns of 9 characters
								// starting at column 15, and base is the stage offset for elements
								// printed over more than one line.
								for (int j = 0; j < (numStages[i]>13?13:numStages[i]); j++)
									if (base+j < numStages[i]) {
										numbers[ionOffset[i] + base + j + 3] =  new Double(line.substring(15+9*j,15+9*j+8).trim());
									}
								
								if (i==1) {
									numbers[6] = new Double(line.substring(51,59));
								}
							}
						}
					}
					
					for (int i = 0; i < 3; i++) {
						zones[i] = numbers[i];
					}
					
					for (int i = 0; i < 14; i++) {
						for (int j = 0; j < numStages[i]; j++) {
							add = numbers[ionOffset[i] + j + 3] * elements[i] * Hden * dR;
							
							// Values add up column densities across zones: each zone adds
							// fraction*abundance*Hden*dR to the previous zone's running total, and
							// zone 1 restarts the sum.
							if (zNum > 1) {
								zones[ionOffset[i] + j + 3] = prevZones[ionOffset[i] + j + 3] + add;
							} else {
								zones[ionOffset[i] + j + 3] = add;
							}
						}
					}
					
					hColumn = hColumn + (Hden*dR);
							
					for (int i = 0; i < numIons; i++) {
						ionization_levels[i] = zones[i];
					}
					
					//add in starting boundaries for interpolation
					if (currentRadius > 0 && zNum == 1) {
						Double[] levels = new Double[numIons];
						
						// make a mock zone at the minimum depth, scaling the column densities to it
							for (int j = 0; j < 3; j++) {
									levels[j] = ionization_levels[j];
								
							}
							for (int j = 3; j < numIons; j++) {
								levels[j] = ionization_levels[j]/hColumn * Math.pow(10, N0);
							}
							
							ions.add(levels);
							depth.add(new Double(Math.pow(10, N0)));
						
					}
					
					ions.add(ionization_levels);
					depth.add(hColumn);
					
					prevZones = zones;
				}
									
				// Read in the U line of the next SED
				while ((line = br.readLine())!=null) {
					if (line.lastIndexOf("U(1.0----):")!=-1) {
						break;
					}
				}
				
				// Calculate change in U between the slices - set dN to this value
				if (currentRadius==0){
					nextLogU = (float)Math.rint((float)Math.log10(new Double(line.substring(line.lastIndexOf("U(1.0----):")+11,line.lastIndexOf("U(1.0----):")+20).trim()))*100) / 100;		
					// If dN was not set, correct this now 
					if (dN == 0) {
						dN = (float)Math.rint( (nextLogU - logU) * 100) / 100;
					}
				}
							
				// Set minimum N from the first SED 
				if (currentRadius == 0) {
					// N0 is rounded up to a multiple of dN, using the first radius only, so every
					// grid point lies within the sampled depths; e.g. log depth 17.23 with dN 0.1
					// gives N0 = 17.3.
					N0 = (float) Math.ceil(Math.log10((Double)depth.get(1)) / dN) * dN;
				}
				
				// Maximum N for this SED
				N1 = (float)Math.floor(Math.log10((Double)depth.get(depth.size()-1)) / dN) * dN;
				
				// Keep the global maximum N over all SEDs
				if ((currentRadius == 0) || N1 > NMax) {
					NMax = N1;
				}
				
				// Create a new float array to hold this SED slice
				Float[][] zone;
					
				int count = (int)Math.rint( (N1 - N0)/dN + 1);
				
				zone = new Float[count][numIons];
					
				int upper = 0;
				
				for (int i = 0; i < count; i++)
				{
					// find the points we are interpolating between
					while (upper < depth.size()-1 && Math.log10((Double) depth.get(upper)) <= i * dN + N0) {
						upper++;
					}
												
					// fraction of upper bin that goes into interpolation
					mult = (Math.pow(10, (i * dN + N0)) - ((Double)depth.get(upper-1))) / (((Double)depth.get(upper)) - ((Double)depth.get(upper-1)));
					
					for (int j = 0; j < numIons; j++) {
						double val = mult * ((Double[])ions.get(upper))[j];
						val += (1 - mult) * ((Double[])ions.get(upper-1))[j];
						// Zero or negative column densities are stored as -30 in log form, the
						// same floor used for missing element abundances.
						if (val <= 0) {
							zone[i][j] = -30f;
						} else {
							zone[i][j] = (float) (Math.log10(val));
						}
					}
				}
				
				// Add this slice to total vector of all SED slices
				allZones.add(zone);
				allLogU.add(new Float(logU));
			}
			// Close the input stream
			br.close();
		
			int nsize = (int)Math.rint( (NMax - N0) / dN + 1);
			
			float uMin = (Float)allLogU.get(0);
			float uMax = (Float)allLogU.get(allLogU.size() - 1);
								
			float[][][] data = new float[numIons][allZones.size()][nsize];
				
			for (int l = 0; l < allZones.size(); l++) {
				for (int k = 0; k < nsize; k++) {
					// Slices shorter than the NMax grid repeat their last value out to nsize.
					if (k > ((Float[][])allZones.get(l)).length - 1)
					{
						// repeat the last value where this slice is shorter than the grid
						for (int j = 0; j < numIons; j++)
						{
							data[j][l][k] = data[j][l][k - 1];
						}
					}
					else
					{
						for (int j = 0; j < numIons; j++)
						{
							data[j][l][k] = ((Float[][]) allZones.get(l))[k][j];
						}
					}
				}
			}
					
			// Extend the length of the SED name string to 20 by adding spaces to it
			String trimmedName = name;
			if(name.length() > 20){
				trimmedName = name.substring(0,20);
			}
			
			// The padding loop only adds spaces when the name is shorter than 20, so the header is
			// always 40 bytes after writeChars.
			for (int i = 0; i < 20 - name.length(); i++) {
				trimmedName = trimmedName + " ";
			}
			
			// Write the data to a binary data file
			if (!sedSaveFile.exists()) {
	             sedSaveFile.createNewFile();  
			}
			
			FileOutputStream fout = new FileOutputStream(sedSaveFile, true);
			DataOutputStream out = new DataOutputStream(fout);
		
			out.writeChars(trimmedName);
			out.writeFloat(uMin);
			out.writeFloat(uMax);
			// The U step assumes evenly spaced radii; with a single radius this divides by zero.
			out.writeFloat((uMax - uMin)/(allLogU.size()-1));
			out.writeFloat(N0);
			out.writeFloat(NMax);
			out.writeFloat(dN);
			
			// The write order is ion, then N, then U, which is the order loadSED reads back.
			for (int j = 0; j < numIons; j++){
				for (int k = 0; k < nsize; k++) {
					for (int i = 0; i < allZones.size(); i++) {
							out.writeFloat(data[j][i][k]);
					}
				}
			}
			
			out.close();
			fout.close();
    	} catch (IOException e){
    	}
	}

}
