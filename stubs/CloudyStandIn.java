/*
 * Stand-in for Cloudy, the photoionization code whose text output SEDWorker.importSEDslice reads.
 * Cloudy cannot be run here, so this writes one model per log U in the same text layout (see
 * cloudy-format.md), with ion fractions from a simple smooth rule instead of real physics: the
 * mean ionization stage rises with log U and falls with depth into the cloud.
 *
 * java stubs/CloudyStandIn.java MAXLOGN LOGU... > file.txt
 * writes zones every 0.5 dex in depth from log N 17.9 up to MAXLOGN, for each LOGU given.
 */
public class CloudyStandIn {
	static String[] sym = {"H ", "He", "C ", "N ", "O ", "Ne", "Mg", "Al", "Si", "P ", "S ", "Ar", "Ca", "Fe"};
	static String[] elName = {"Hydrogen", "Helium", "Carbon", "Nitrogen", "Oxygen", "Neon", "Magnesium", "Aluminium", "Silicon", "Phosphorus", "Sulphur", "Argon", "Calcium", "Iron"};
	static int[] numStages = {1, 3, 6, 7, 8, 10, 12, 13, 14, 15, 16, 18, 20, 26};
	static double[] abund = {0, -1, -3.52, -4.07, -3.31, -3.92, -4.42, -5.55, -4.49, -6.59, -4.88, -5.6, -5.66, -4.5};
	/**
	 * The hydrogen density is fixed here, while Cloudy takes it from each model's hden input.
	 */
	static double hden = 1e4;

	public static void main(String[] args) {
		double maxN = Double.parseDouble(args[0]);
		System.out.println("Cloudy stand-in");
		for (int u = 1; u < args.length; u++) {
			double logU = Double.parseDouble(args[u]);
			System.out.println(" U(1.0----):" + String.format("%9.3E", Math.pow(10, logU)));
			System.out.println(" Gas Phase Chemical Composition");
			String comp = "";
			for (int i = 0; i < 14; i++) {
				comp += String.format(" %s:%8.4f", sym[i], abund[i]);
				if (i % 7 == 6) {
					System.out.println(comp + " ");
					comp = "";
				}
			}
			double depth = 0;
			for (int z = 1; 17.4 + 0.5 * z <= maxN; z++) {
				double logN = 17.4 + 0.5 * z;
				double dR = (Math.pow(10, logN) - depth) / hden;
				depth = Math.pow(10, logN);
				// ionization level: 0 all neutral, 1 all stripped
				double x = 0.25 * (logU + 4) - 0.1 * (logN - 18);
				// Te here depends on log U alone, while Cloudy solves thermal balance in every
				// zone.
				double te = Math.pow(10, 3.9 + 0.1 * (logU + 3));
				double ne = hden * (0.5 + 0.5 * Math.max(0, Math.min(1, x)));
				System.out.println(String.format(" ####%3d Te:%9.3E Hden:%9.3E Ne:%9.3E dR:%9.3E", z, te, hden, ne, dR));
				System.out.println(String.format(" Pressure%33s%8.2e", "", (hden + ne) * 1.38e-16 * te));
				for (int i = 0; i < 14; i++) {
					double[] f = fractions(numStages[i] + 1, x);
					for (int base = 0; base < numStages[i]; base += 13) {
						String line = String.format(" %-10s%3d ", elName[i], base);
						for (int j = base; j < numStages[i] && j < base + 13; j++) {
							line += String.format("%8.2e ", f[j]);
						}
						// Helium's third stage is also read from columns 51-58
						if (i == 1) {
							line += String.format("%8.2e %8.2e ", 0.0, f[2]);
						}
						System.out.println(line);
					}
				}
			}
			System.out.println(String.format("%50s", ""));
		}
	}

	// fraction of each of n stages: a Gaussian in stage number about the mean stage x*(n-1)
	static double[] fractions(int n, double x) {
		double[] f = new double[n];
		double sum = 0;
		for (int s = 0; s < n; s++) {
			f[s] = Math.exp(-Math.pow(s - x * (n - 1), 2) / (2 * (1 + 0.1 * n)));
			sum += f[s];
		}
		for (int s = 0; s < n; s++) {
			f[s] = Math.max(1e-30, f[s] / sum);
		}
		return f;
	}
}
