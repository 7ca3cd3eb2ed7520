/*
 * Maps a double to a colour by linear interpolation between colour stops placed at strictly
 * increasing positions, as a JFreeChart-cloneable, serializable ColorScale. Each constructor pairs
 * a colour array with a position array, either spaced evenly between two limits or given
 * explicitly, then calls initializeArrays to cache each stop's RGB channels and each segment's
 * channel differences for getPaint to use. setGamma moves the inner stop positions in place while
 * the end stops stay put, and invert mirrors every lookup. The bound setters only change the range
 * that getBound callers see and the range setGamma normalises against. The public static tables
 * are ready-made colour lists to pass to the constructors.
 */
package gaia.cu1.tools.graphics.util;

import java.awt.Color;
import java.awt.Paint;
import java.io.Serializable;

import org.jfree.chart.util.PublicCloneable;

/**
 * Colour gradient implementation.
 */
public class RainbowGradient implements ColorScale, PublicCloneable, Serializable {

	private static final long serialVersionUID = 1L;

	private static Color purple = new Color(160, 32, 240);

	/**
	 * Every constructor replaces both bound fields with the first and last stop positions, so
	 * these starting values are only seen during construction.
	 */
	private double lowerBound = Double.MAX_VALUE;

	private double upperBound = java.lang.Double.MIN_VALUE;

	/**
	 * The exponent currently applied to the stop positions; setGamma reads it to undo the previous
	 * reshaping before applying a new one.
	 */
	private double gamma = 1.0;

	/**
	 * The constructors store the array reference they are given, so the default palette is shared
	 * by every instance built without colours.
	 */
	private final Color[] colors;

	/**
	 * Stop positions, one per colour, in the same order as colors; getPaint's search assumes they
	 * ascend, and setGamma rewrites them in place.
	 */
	private double[] values;

	/**
	 * RGB channels (0 to 255) of each stop, filled by initializeArrays so getPaint does not query
	 * the Color objects on each call.
	 */
	private int[] r, g, b;

	/**
	 * Per-segment channel difference from stop k to stop k+1, so there is one entry fewer than
	 * there are stops.
	 */
	private float[] incR, incG, incB;
	
	/**
	 * When set, getPaint reflects the input about the midpoint of the first and last stops before
	 * looking it up.
	 */
	private boolean upsidedown = false;

	// The following colors are some useful arrays that can be either invoked
	// directly, or can be used as a template for creating larger arrays that
	// can be partially edited.

	public static final Color[] redYellowBlue = { new Color(0.835F, 0.243F, 0.310F),
			new Color(0.957F, 0.427F, 0.263F), new Color(0.992F, 0.682F, 0.380F), new Color(0.996F, 0.878F, 0.545F),
			new Color(0.902F, 0.961F, 0.596F), new Color(0.671F, 0.867F, 0.643F), new Color(0.400F, 0.761F, 0.647F),
			new Color(0.196F, 0.533F, 0.741F) };

	/**
	 * Diverging list that runs from blue through cyan to white in the middle, then yellow and red.
	 */
	public static final Color[] defaultDiverging = { new Color(0, 0, 220), new Color(0, 255, 255), Color.white,
			Color.yellow, Color.red };

	public static final Color[] gnuplotDefault = { new Color(0.0F, 0.0F, 0.0F), new Color(0.1429F, 0.0F, 0.1279F),
			new Color(0.202F, 0.0001F, 0.2537F), new Color(0.2474F, 0.0002F, 0.3753F),
			new Color(0.2857F, 0.0005F, 0.4907F), new Color(0.3194F, 0.0011F, 0.5981F),
			new Color(0.3499F, 0.0018F, 0.6957F), new Color(0.378F, 0.0029F, 0.7818F),
			new Color(0.4041F, 0.0044F, 0.8551F), new Color(0.4286F, 0.0062F, 0.9144F),
			new Color(0.4518F, 0.0085F, 0.9587F), new Color(0.4738F, 0.0113F, 0.9872F),
			new Color(0.4949F, 0.0147F, 0.9995F), new Color(0.5151F, 0.0187F, 0.9954F),
			new Color(0.5345F, 0.0233F, 0.9749F), new Color(0.5533F, 0.0287F, 0.9385F),
			new Color(0.5714F, 0.0348F, 0.8866F), new Color(0.589F, 0.0418F, 0.8202F),
			new Color(0.6061F, 0.0496F, 0.7403F), new Color(0.6227F, 0.0583F, 0.6482F),
			new Color(0.6389F, 0.068F, 0.5455F), new Color(0.6547F, 0.0787F, 0.4339F),
			new Color(0.6701F, 0.0905F, 0.3151F), new Color(0.6851F, 0.1034F, 0.1912F),
			new Color(0.6999F, 0.1175F, 0.0641F), new Color(0.7143F, 0.1328F, 0.0F),
			new Color(0.7284F, 0.1494F, 0.0F), new Color(0.7423F, 0.1673F, 0.0F),
			new Color(0.7559F, 0.1866F, 0.0F), new Color(0.7693F, 0.2073F, 0.0F),
			new Color(0.7825F, 0.2295F, 0.0F), new Color(0.7954F, 0.2532F, 0.0F),
			new Color(0.8081F, 0.2785F, 0.0F), new Color(0.8207F, 0.3055F, 0.0F),
			new Color(0.833F, 0.3341F, 0.0F), new Color(0.8452F, 0.3644F, 0.0F),
			new Color(0.8571F, 0.3966F, 0.0F), new Color(0.869F, 0.4305F, 0.0F),
			new Color(0.8806F, 0.4664F, 0.0F), new Color(0.8921F, 0.5042F, 0.0F),
			new Color(0.9035F, 0.544F, 0.0F), new Color(0.9147F, 0.5858F, 0.0F),
			new Color(0.9258F, 0.6297F, 0.0F), new Color(0.9368F, 0.6758F, 0.0F),
			new Color(0.9476F, 0.7241F, 0.0F), new Color(0.9583F, 0.7745F, 0.0F),
			new Color(0.9689F, 0.8273F, 0.0F), new Color(0.9794F, 0.8825F, 0.0F),
			new Color(0.9897F, 0.94F, 0.0F), new Color(1.0F, 1.0F, 0.0F) };

	public static final Color[] parula = { new Color(0.2081F, 0.1663F, 0.5292F),
			new Color(0.2116F, 0.1898F, 0.5777F), new Color(0.2123F, 0.2138F, 0.6270F),
			new Color(0.2081F, 0.2386F, 0.6771F), new Color(0.1959F, 0.2645F, 0.7279F),
			new Color(0.1707F, 0.2919F, 0.7792F), new Color(0.1253F, 0.3242F, 0.8303F),
			new Color(0.0591F, 0.3598F, 0.8683F), new Color(0.0117F, 0.3875F, 0.8820F),
			new Color(0.0060F, 0.4086F, 0.8828F), new Color(0.0165F, 0.4266F, 0.8786F),
			new Color(0.0329F, 0.4430F, 0.8720F), new Color(0.0498F, 0.4586F, 0.8641F),
			new Color(0.0629F, 0.4737F, 0.8554F), new Color(0.0723F, 0.4887F, 0.8467F),
			new Color(0.0779F, 0.5040F, 0.8384F), new Color(0.0793F, 0.5200F, 0.8312F),
			new Color(0.0749F, 0.5375F, 0.8263F), new Color(0.0641F, 0.5570F, 0.8240F),
			new Color(0.0488F, 0.5772F, 0.8228F), new Color(0.0343F, 0.5966F, 0.8199F),
			new Color(0.0265F, 0.6137F, 0.8135F), new Color(0.0239F, 0.6287F, 0.8038F),
			new Color(0.0231F, 0.6418F, 0.7913F), new Color(0.0228F, 0.6535F, 0.7768F),
			new Color(0.0267F, 0.6642F, 0.7607F), new Color(0.0384F, 0.6743F, 0.7436F),
			new Color(0.0590F, 0.6838F, 0.7254F), new Color(0.0843F, 0.6928F, 0.7062F),
			new Color(0.1133F, 0.7015F, 0.6859F), new Color(0.1453F, 0.7098F, 0.6646F),
			new Color(0.1801F, 0.7177F, 0.6424F), new Color(0.2178F, 0.7250F, 0.6193F),
			new Color(0.2586F, 0.7317F, 0.5954F), new Color(0.3022F, 0.7376F, 0.5712F),
			new Color(0.3482F, 0.7424F, 0.5473F), new Color(0.3953F, 0.7459F, 0.5244F),
			new Color(0.4420F, 0.7481F, 0.5033F), new Color(0.4871F, 0.7491F, 0.4840F),
			new Color(0.5300F, 0.7491F, 0.4661F), new Color(0.5709F, 0.7485F, 0.4494F),
			new Color(0.6099F, 0.7473F, 0.4337F), new Color(0.6473F, 0.7456F, 0.4188F),
			new Color(0.6834F, 0.7435F, 0.4044F), new Color(0.7184F, 0.7411F, 0.3905F),
			new Color(0.7525F, 0.7384F, 0.3768F), new Color(0.7858F, 0.7356F, 0.3633F),
			new Color(0.8185F, 0.7327F, 0.3498F), new Color(0.8507F, 0.7299F, 0.3360F),
			new Color(0.8824F, 0.7274F, 0.3217F), new Color(0.9139F, 0.7258F, 0.3063F),
			new Color(0.9450F, 0.7261F, 0.2886F), new Color(0.9739F, 0.7314F, 0.2666F),
			new Color(0.9938F, 0.7455F, 0.2403F), new Color(0.9990F, 0.7653F, 0.2164F),
			new Color(0.9955F, 0.7861F, 0.1967F), new Color(0.9880F, 0.8066F, 0.1794F),
			new Color(0.9789F, 0.8271F, 0.1633F), new Color(0.9697F, 0.8481F, 0.1475F),
			new Color(0.9626F, 0.8705F, 0.1309F), new Color(0.9589F, 0.8949F, 0.1132F),
			new Color(0.9598F, 0.9218F, 0.0948F), new Color(0.9661F, 0.9514F, 0.0755F),
			new Color(0.9763F, 0.9831F, 0.0538F) };

	public static final Color[] defaultRainbow = { new Color(0.00000F, 0.00000F, 0.00000F),
			new Color(0.00000F, 0.00000F, 0.015686F), new Color(0.00000F, 0.00000F, 0.047059F),
			new Color(0.00000F, 0.00000F, 0.078431F), new Color(0.00000F, 0.00000F, 0.109804F),
			new Color(0.00000F, 0.00000F, 0.141176F), new Color(0.00000F, 0.00000F, 0.172549F),
			new Color(0.00000F, 0.00000F, 0.203922F), new Color(0.00000F, 0.00000F, 0.235294F),
			new Color(0.00000F, 0.00000F, 0.266667F), new Color(0.00000F, 0.00000F, 0.282353F),
			new Color(0.00000F, 0.00000F, 0.329412F), new Color(0.00000F, 0.00000F, 0.345098F),
			new Color(0.00000F, 0.00000F, 0.392157F), new Color(0.00000F, 0.00000F, 0.407843F),
			new Color(0.00000F, 0.00000F, 0.454902F), new Color(0.00000F, 0.00000F, 0.470588F),
			new Color(0.00000F, 0.00000F, 0.517647F), new Color(0.00000F, 0.00000F, 0.54902F),
			new Color(0.00000F, 0.00000F, 0.564706F), new Color(0.00000F, 0.00000F, 0.611765F),
			new Color(0.00000F, 0.00000F, 0.643137F), new Color(0.00000F, 0.00000F, 0.67451F),
			new Color(0.00000F, 0.00000F, 0.690196F), new Color(0.00000F, 0.00000F, 0.737255F),
			new Color(0.00000F, 0.00000F, 0.768627F), new Color(0.00000F, 0.00000F, 0.8F),
			new Color(0.00000F, 0.00000F, 0.815686F), new Color(0.00000F, 0.00000F, 0.862745F),
			new Color(0.00000F, 0.00000F, 0.894118F), new Color(0.00000F, 0.00000F, 0.92549F),
			new Color(0.00000F, 0.00000F, 0.941176F), new Color(0.00000F, 0.00000F, 0.988235F),
			new Color(0.015319F, 0.00000F, 1.00000F), new Color(0.039828F, 0.00000F, 1.00000F),
			new Color(0.064338F, 0.00000F, 1.00000F), new Color(0.088848F, 0.00000F, 1.00000F),
			new Color(0.113358F, 0.00000F, 1.00000F), new Color(0.125613F, 0.00000F, 1.00000F),
			new Color(0.162377F, 0.00000F, 1.00000F), new Color(0.186887F, 0.00000F, 1.00000F),
			new Color(0.211397F, 0.00000F, 1.00000F), new Color(0.235907F, 0.00000F, 1.00000F),
			new Color(0.260417F, 0.00000F, 1.00000F), new Color(0.284926F, 0.00000F, 1.00000F),
			new Color(0.309436F, 0.00000F, 1.00000F), new Color(0.321691F, 0.00000F, 1.00000F),
			new Color(0.358456F, 0.00000F, 1.00000F), new Color(0.382966F, 0.00000F, 1.00000F),
			new Color(0.407475F, 0.00000F, 1.00000F), new Color(0.431985F, 0.00000F, 1.00000F),
			new Color(0.456495F, 0.00000F, 1.00000F), new Color(0.481005F, 0.00000F, 1.00000F),
			new Color(0.505515F, 0.00000F, 1.00000F), new Color(0.51777F, 0.00000F, 1.00000F),
			new Color(0.554534F, 0.014902F, 0.985098F), new Color(0.579044F, 0.030588F, 0.969412F),
			new Color(0.603554F, 0.046275F, 0.953725F), new Color(0.628064F, 0.061961F, 0.938039F),
			new Color(0.652574F, 0.077647F, 0.922353F), new Color(0.677083F, 0.093333F, 0.906667F),
			new Color(0.701593F, 0.109020F, 0.890980F), new Color(0.713848F, 0.116863F, 0.883137F),
			new Color(0.750613F, 0.140392F, 0.859608F), new Color(0.775123F, 0.156078F, 0.843922F),
			new Color(0.799632F, 0.171765F, 0.828235F), new Color(0.824142F, 0.187451F, 0.812549F),
			new Color(0.848652F, 0.203137F, 0.796863F), new Color(0.873162F, 0.218824F, 0.781176F),
			new Color(0.897672F, 0.234510F, 0.765490F), new Color(0.922181F, 0.250196F, 0.749804F),
			new Color(0.946691F, 0.265882F, 0.734118F), new Color(0.971201F, 0.281569F, 0.718431F),
			new Color(0.995711F, 0.297255F, 0.702745F), new Color(1.00000F, 0.312941F, 0.687059F),
			new Color(1.00000F, 0.328627F, 0.671373F), new Color(1.00000F, 0.336471F, 0.663529F),
			new Color(1.00000F, 0.360000F, 0.640000F), new Color(1.00000F, 0.375686F, 0.624314F),
			new Color(1.00000F, 0.391373F, 0.608627F), new Color(1.00000F, 0.407059F, 0.592941F),
			new Color(1.00000F, 0.422745F, 0.577255F), new Color(1.00000F, 0.438431F, 0.561569F),
			new Color(1.00000F, 0.454118F, 0.545882F), new Color(1.00000F, 0.469804F, 0.530196F),
			new Color(1.00000F, 0.485490F, 0.514510F), new Color(1.00000F, 0.501176F, 0.498824F),
			new Color(1.00000F, 0.516863F, 0.483137F), new Color(1.00000F, 0.532549F, 0.467451F),
			new Color(1.00000F, 0.548235F, 0.451765F), new Color(1.00000F, 0.563922F, 0.436078F),
			new Color(1.00000F, 0.579608F, 0.420392F), new Color(1.00000F, 0.587451F, 0.412549F),
			new Color(1.00000F, 0.610980F, 0.389020F), new Color(1.00000F, 0.626667F, 0.373333F),
			new Color(1.00000F, 0.642353F, 0.357647F), new Color(1.00000F, 0.658039F, 0.341961F),
			new Color(1.00000F, 0.673725F, 0.326275F), new Color(1.00000F, 0.689412F, 0.310588F),
			new Color(1.00000F, 0.705098F, 0.294902F), new Color(1.00000F, 0.720784F, 0.279216F),
			new Color(1.00000F, 0.736471F, 0.263529F), new Color(1.00000F, 0.752157F, 0.247843F),
			new Color(1.00000F, 0.767843F, 0.232157F), new Color(1.00000F, 0.783529F, 0.216471F),
			new Color(1.00000F, 0.799216F, 0.200784F), new Color(1.00000F, 0.814902F, 0.185098F),
			new Color(1.00000F, 0.830588F, 0.169412F), new Color(1.00000F, 0.838431F, 0.161569F),
			new Color(1.00000F, 0.861961F, 0.138039F), new Color(1.00000F, 0.877647F, 0.122353F),
			new Color(1.00000F, 0.893333F, 0.106667F), new Color(1.00000F, 0.909020F, 0.090980F),
			new Color(1.00000F, 0.924706F, 0.075294F), new Color(1.00000F, 0.940392F, 0.059608F),
			new Color(1.00000F, 0.956078F, 0.043922F), new Color(1.00000F, 0.971765F, 0.028235F),
			new Color(1.00000F, 0.987451F, 0.012549F), new Color(1.00000F, 1.00000F, 0.019608F),
			new Color(1.00000F, 1.00000F, 0.117647F), new Color(1.00000F, 1.00000F, 0.215686F),
			new Color(1.00000F, 1.00000F, 0.313725F), new Color(1.00000F, 1.00000F, 0.411765F),
			new Color(1.00000F, 1.00000F, 0.509804F), new Color(1.00000F, 1.00000F, 0.558824F),
			new Color(1.00000F, 1.00000F, 0.705882F), new Color(1.00000F, 1.00000F, 0.803922F),
			new Color(1.00000F, 1.00000F, 0.901961F), new Color(1.00000F, 1.00000F, 1.00000F) };

	/**
	 * Evenly spaced default rainbow stops over 0 to 1.
	 */
	public RainbowGradient() {
		this(0.0, 1.0);
	}

	/**
	 * Gradient using the default rainbow colours.
	 * 
	 * @param lo
	 *            the lower limit of the colour bar
	 * @param hi
	 *            the upper limit of the colour bar
	 */
	public RainbowGradient(final double lo, final double hi) {
		// Passing null makes the three-argument constructor choose defaultRainbow.
		this(lo, hi, null);
	}

	/**
	 * @param lo
	 *            the lower limit of the colour bar
	 * @param hi
	 *            the upper limit of the colour bar
	 * @param colors
	 *            an array of colors
	 */
	public RainbowGradient(final double lo, final double hi, final Color[] colors) {
		// Null selects the shared default rainbow table rather than a copy.
		if (colors == null) {
			this.colors = defaultRainbow;
		} else {
			this.colors = colors;
		}
		// Spaces the stops evenly: values[i] = lo + i * (hi - lo) / (n - 1); for example, five
		// colours with lo = 0 and hi = 2 give 0, 0.5, 1, 1.5, 2. The stops ascend only when hi is
		// greater than lo.
		final double[] values = new double[this.colors.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = i * (1 / (double) (values.length - 1));
			values[i] *= (hi - lo);
			values[i] += lo;
		}
		this.values = values;
		// Must come after this.colors is set, because initializeArrays reads only the colour
		// array.
		initializeArrays();
		// The bounds come out as lo and hi, the positions of the end stops.
		lowerBound = values[0];
		upperBound = values[values.length - 1];

	}

	/**
	 * @param colors
	 *            : an array of color objects: a larger array is smoother
	 * @param values
	 *            : an array of floating point values corresponding to the
	 *            colors
	 */
	public RainbowGradient(Color[] colors, double[] values) {

		// Runs before the length check, so unsorted input is reported first even when the lengths
		// differ. Equal neighbours are rejected too, which keeps getPaint's segment width from
		// being zero.
		for (int k = 0; k < values.length - 1; k++) {
			if (values[k] >= values[k + 1]) {
				throw new IllegalArgumentException("The gradient values must be sorted in increasing order.");
			}
		}
		// Two empty arrays pass both checks, but initializeArrays then asks for a float array of
		// length -1, which throws NegativeArraySizeException.
		if (values.length != colors.length) {
			throw new IllegalArgumentException("The colour and value arrays must be of the same length: "
					+ colors.length + " != " + values.length);
		}
		// Both arrays are kept by reference, so setGamma writes new positions into the caller's
		// values array.
		this.colors = colors;
		this.values = values;
		initializeArrays();
		lowerBound = values[0];
		upperBound = values[values.length - 1];
	}

	/**
	 * Adjusts the gamma level (the power applied to the data). The current
	 * gamma level is first removed from the values, then the new gamma level
	 * is applied.
	 * 
	 * @param newGamma
	 *            the new gamma level
	 */
	@Override
	public void setGamma(double newGamma) {
		// Undoes the old gamma by raising each normalised position to the power gamma; with the
		// default gamma of 1 this loop leaves the values unchanged. Normalised 0 and 1 map to
		// themselves, so stops at the current bounds never move.
		for (int i = 0; i < values.length; i++) {
			double normalized = ((values[i] - lowerBound)) / (upperBound - lowerBound);
			double gamma_removed = Math.pow(normalized, gamma);
			values[i] = gamma_removed * (upperBound - lowerBound) + lowerBound;
		}
		gamma = newGamma;
		// Applies 1/newGamma to each normalised position. Example with bounds 0 and 1: a stop at
		// 0.25 and newGamma 2 moves to 0.5. A later setGamma(3) first returns it to 0.25, then
		// moves it to about 0.63.
		for (int i = 0; i < values.length; i++) {
			double normalized = (values[i] - lowerBound) / (upperBound - lowerBound);
			double gamma_corrected = Math.pow(normalized, 1. / newGamma);
			values[i] = gamma_corrected * (upperBound - lowerBound) + lowerBound;
		}
	}

	/**
	 * Changes only the reported bound and the range setGamma normalises against; the stops, and so
	 * getPaint's colours, stay where they are.
	 */
	public void setLowerBound(double lo) {
		lowerBound = lo;
	}

	/**
	 * Like setLowerBound, this leaves the stop positions and getPaint's output unchanged.
	 */
	public void setUpperBound(double up) {
		upperBound = up;
	}

	@Override
	public Paint getPaint(double xx) {

		double x = xx;
		
		// Mirrors using the end stops, not the bound fields: with stops from 0 to 10, an input of
		// 2 is looked up as 8.
		if (upsidedown) {
			x = values[values.length - 1] + values[0] - x;
		}
		
		// Because of this check, x stays below the last stop, so the search loop cannot run past
		// the end of values, even with a single stop.
		if (x >= values[values.length - 1]) {
			// Values at or above the last stop get its colour unchanged; interior values get a new
			// Color each call.
			return colors[colors.length - 1];
		}
		// Values below the first stop get its colour. A NaN input fails both clamps, reaches the
		// interpolation with f as NaN, and each channel casts to 0, giving black.
		if (x < values[0]) {
			return colors[0];
		}

		// Stops at the first segment whose upper stop is at or above x; the clamps above keep x at
		// or above values[0].
		int i = 0;
		while (x > values[i + 1]) {
			i++;
		}

		// Fraction of the way through segment i, from 0 up to but not including 1.
		float f = (float) ((x - values[i]) / (values[i + 1] - values[i]));

		// Each channel is start plus difference times f, truncated by the int cast; for example,
		// red going from 0 to 255 with f = 0.5 gives 127.5, which becomes 127.
		return (new Color((int) ((r[i] + incR[i] * f)), (int) ((g[i] + incG[i] * f)), (int) ((b[i] + incB[i] * f))));
	}

	/**
	 * Returns the lower bound value. This method is used by renderers to
	 * determine the correct scale for the colors.
	 * 
	 * @return The lower bound value.
	 */
	@Override
	public double getLowerBound() {
		// Equals the first stop after construction unless setLowerBound has changed it.
		return this.lowerBound;
	}

	/**
	 * Returns the upper bound value. This method is used by renderers to
	 * determine the correct scale for the colors.
	 * 
	 * @return The upper bound value.
	 */
	@Override
	public double getUpperBound() {
		// Equals the last stop after construction unless setUpperBound has changed it.
		return this.upperBound;
	}

	protected final void initializeArrays() {

		// n is the number of segments, one fewer than the number of stops.
		int n = colors.length - 1;

		r = new int[n + 1];
		g = new int[n + 1];
		b = new int[n + 1];

		incR = new float[n];
		incG = new float[n];
		incB = new float[n];

		// Each pass fills both ends of segment k, so every stop's channels are set once there are
		// at least two stops. The caches depend only on the colours, so moving stops with setGamma
		// does not require recomputing them.
		for (int k = 0; k < n; k++) {
			r[k] = colors[k].getRed();
			g[k] = colors[k].getGreen();
			b[k] = colors[k].getBlue();
			r[k + 1] = colors[k + 1].getRed();
			g[k + 1] = colors[k + 1].getGreen();
			b[k + 1] = colors[k + 1].getBlue();
			incR[k] = r[k + 1] - r[k];
			incG[k] = g[k + 1] - g[k];
			incB[k] = b[k + 1] - b[k];
		}
	}

	/**
	 * The clone gets its own copy of the values array, which setGamma changes in place, so gamma
	 * changes on the clone leave the original's stops alone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly, so the colour array and the channel caches stay
		// shared; the shown code writes those caches only in initializeArrays, which it calls only
		// from constructors.
		RainbowGradient clone = (RainbowGradient) super.clone();
		clone.values = values.clone();
		return clone;
	}

	/**
	 * Flips the color bar upside down.
	 */
	@Override
	public void invert() {
		// Calling invert twice restores the original orientation; the bounds and stop positions
		// are not touched.
		upsidedown = !upsidedown;
	}
}
