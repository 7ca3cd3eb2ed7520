package gaia.cu1.tools.coreselect;

/**
 * Utility class for coreselect
 *
 */
public class Util {

    /**
     * Are two values closer than a certain value?
     *
     * @param v1 Value 1 to be tested.
     * @param v2 value 2 to be tested.
     * @param tol The tolerance wished.
     *
     * @return true if <i>(v1-v2)/v1</i> is within <i>tol</i>.
     *
     * If <i>v1=0.0</i> then <i>(v1-v2)/(0.1*tol)</i> must be within <i>tol</i>.
     * When <i>tol</i> is negative then <i>true</i> is returned when:
     * <i>abs(v1-v2)</i> is less than <i>-tol</i>.
     * 
     */
    public static boolean isClose(double v1, double v2, double tol) {
        // A negative tol is an absolute, strict bound: 1.3 and 1.0 are close with tol -0.5. A
        // positive tol is relative to v1 and inclusive: 100 and 101 give 0.01, within tol 0.02.
        if (tol < 0.0) {
            return Math.abs(v1 - v2) < -tol;
        }
        double v1Tmp = v1;
        // When v1 is zero the reference becomes 0.1*tol, so tol 0.1 accepts v2 from -0.001 to
        // 0.001. If tol is also zero nothing is close, because the division gives NaN or infinity.
        if (v1 == 0.0) {
            v1Tmp = 0.1 * tol;
        }

        return Math.abs(v1 - v2) / Math.abs(v1Tmp) <= tol;
    }

    /**
     * Create an object from a string which represents the object.
     *
     * @param packName The package name.
     * @param func The function wanted.
     * @return An OpNode object, or null if it could not be created.
     */
    public static OpNode getObject(String packName, String func) {
        // An empty func throws here, outside the try. Only the first letter is upper-cased, so
        // "cIRCLE" and "circle" both give "Circle".
        String funcTmp = Character.toUpperCase(func.charAt(0)) + func.toLowerCase().substring(1);
        // packName is prefixed exactly as given, so it must end with the separator that precedes
        // the class name.
        String cName = packName + funcTmp;
        OpNode op = null;

        try {
            Class<?> c = Class.forName(cName);
            // Any failure, including a class that is not an OpNode or that lacks a no-argument
            // constructor, is printed and yields null.
            op = (OpNode) c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            System.err.println("No such function: " + cName);
        }

        return op;
    }

}
