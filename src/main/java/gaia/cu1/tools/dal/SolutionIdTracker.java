package gaia.cu1.tools.dal;

/**
 * Defines the API contract of any class that can keep track of solution ids
 */
public interface SolutionIdTracker {

    /**
     * The default solution when no specific solution information is specified
     */
    public static final long DEFAULT_SOLUTIONID = Long.MIN_VALUE;

    /**
     * Get the solution id for the given {@link GaiaRoot} implementation
     * 
     * @param rootClass
     * @return
     */
    public long getSolutionId(Class<?> rootClass);

    /**
     * Set the solution id for the given {@link GaiaRoot} implementation
     * 
     * @param rootClass
     * @param solutionId
     */
    public void setSolutionId(Class<?> rootClass, long solutionId);

    /**
     * @return The default solution id
     */
    public long getDefaultSolutionId();

    /**
     * Set the default solution id. To be used only when the framework has been
     * initialised
     * 
     * @param solutionId
     */
    public void setDefaultSolutionId(long solutionId);

    /**
     * Object already provides toString, so declaring it here adds no obligation for
     * implementations. It only marks the description as part of the contract.
     */
    public String toString();

}
