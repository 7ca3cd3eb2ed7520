package gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils;

/**
 * Class to store parameters that specify the trap-filling scheme during the CDM process. These parameters are:
 * <ul>
 * <li>The diffuse optical background (DOB)</li>
 * <li>The charge injection level in [e]</li>
 * <li>The charge injection duration in CCD lines</li>
 * <li>The charge injection period in CCD lines</li>
 * <li>The time since the last charge injection.</li>
 * </ul>
 * <br>
 * The class can be initialized only using the embedded builder with immediate validation. Once
 * initialized the parameters can be (re)read through the provided getter methods.
 */
public class TrapFillingParameters {

    /** Diffuse optical background [#trapped electron (allowing for photoelectric effect)/s] */
    private double dob;
    /** Charge injection level in [e] */
    private double chargeInjectionLevel;
    /** Charge injection duration in CCD lines [1] */
    private int chargeInjectionDuration;
    /** Charge injection period [CCD line] */
    private int chargeInjectionPeriod;
    /** Time since last injection */
    protected int timeSinceChargeInjection;

    /**
     * Static builder for the trap filling parameters. Allows the gradual initialization of the parameters required
     * by the CDM algorithm. After all parameters have been initialized, the {@link #build()} method
     * creates and returns the {@link TrapFillingParameters} instance.
     */
    public static class Builder {

        /**
         * Boxed so that null marks an unset parameter; build() rejects the builder if any of the
         * five is still null.
         */
        private Double dob;
        private Double chargeInjectionLevel;
        private Integer chargeInjectionDuration;
        private Integer chargeInjectionPeriod;
        private Integer timeSinceChargeInjection;

        /**
         * Initialize the diffuse optical background [#trapped electron (allowing for photoelectric effect)/s]
         * 
         * @param diffuseOpticalBackground the diffuse optical background to initialize. Can be zero but
         *         not negative.
         * @throws IllegalArgumentException if a negative value is passed to the DOB parameter.
         */
        public Builder dob(double diffuseOpticalBackground) {

            // Only a negative background is rejected, so zero is accepted. The check runs before
            // assignment, so a rejected value leaves the previous one unchanged.
            if (diffuseOpticalBackground < 0.d) {
                throw new IllegalArgumentException("A noegative DOB (Diffuse Optical Background) does not make sense: " +
                        "The value passed was: " + diffuseOpticalBackground);
            }
            this.dob = diffuseOpticalBackground;

            return this;
        }

        /**
         * Initialize the charge injection level in [e].
         * 
         * @param cILevel the charge injection level to initialize. Can be zero but
         *         not negative.
         * @throws IllegalArgumentException if a negative value is passed to the cILevel parameter.
         */
        public Builder chargeInjectionLevel(double cILevel) {
            if (cILevel < 0.d) {
                throw new IllegalArgumentException("A negative value for the Charge Injection Level does not make sense: " +
                        "The value passed was: " + cILevel);
            }
            this.chargeInjectionLevel = cILevel;

            return this;
        }

        /**
         * Initialize the charge injection duration in CCD lines.
         * 
         * @param iDur the injection duration in CCD lines to initialize. Can be zero but
         *         not negative.
         * @throws IllegalArgumentException if a negative value is passed to the iDur parameter.
         */
        public Builder chargeInjectionDuration(int iDur) {
            if (iDur < 0) {
                throw new IllegalArgumentException("A negative Charge Injection duration does not make sense: " +
                        "The value passed was: " + iDur);
            }
            this.chargeInjectionDuration = iDur;
            
            return this;
        }

        /**
         * Initialize the charge injection period in CCD lines.
         * 
         * @param iPer the injection period in CCD lines to initialize. Can be zero but
         *         not negative.
         * @throws IllegalArgumentException if a negative value is passed to the iPer parameter.
         */
        public Builder chargeInjectionPeriod(int iPer) {
            // Zero is accepted for the period, as it is for duration and level.
            if (iPer < 0) {
                throw new IllegalArgumentException("A negative Charge Injection period does not make sense: " +
                        "The value passed was: " + iPer);
            }
            this.chargeInjectionPeriod = iPer;

            return this;
        }

        /**
         * Initialize the time (in CCD lines) since the last charge injection. This parameter
         * defines the initial state of traps in parallel CTI calculation.
         * 
         * @param tSCI  the time since injection to initialize. Should be non-negative.
         * @throws IllegalArgumentException if a negative value is passed to the tSCI parameter.
         */
        public Builder timeSinceChargeInjection(int tSCI) {
            // Zero is accepted; the basic example uses 2 and the factory example 950.
            if (tSCI < 0) {
                throw new IllegalArgumentException("A negative Time since Charge Injection period does not make sense in this context: " +
                        "The value passed was: " + tSCI);
            }
            this.timeSinceChargeInjection = tSCI;

            return this;
        }

        /**
         * Builds the {@link TrapFillingParameters} instance once all necessary parameters have been initialized.
         * 
         * @return the {@link TrapFillingParameters} instance
         * @throws IllegalArgumentException if not all parameters have been initialized.
         */
        public TrapFillingParameters build() {
            // Every field must be set. IllegalArgumentException is thrown instead of filling in
            // defaults.
            if (dob == null || chargeInjectionLevel == null || chargeInjectionDuration == null ||
                    chargeInjectionPeriod  == null || timeSinceChargeInjection == null) {
                throw new IllegalArgumentException("Not all trap filling parameters were initialized.");
            }

            return new TrapFillingParameters(this);
        }
    }

    /**
     * Private constructor. A builder should be used to initialize an instance of a {@link TrapFillingParameters} class.
     * 
     * @param builder the builder to use to assign the values to the class fields.
     */
    private TrapFillingParameters(Builder builder) {
        // Unboxing cannot throw: build() is the only caller and has already checked all five
        // fields for null.
        this.dob = builder.dob;
        this.chargeInjectionLevel = builder.chargeInjectionLevel;
        this.chargeInjectionDuration = builder.chargeInjectionDuration;
        this.chargeInjectionPeriod = builder.chargeInjectionPeriod;
        // timeSinceChargeInjection is protected and not final, so subclasses and classes in this
        // package can change it after construction. The builder's non-negative check does not
        // apply to such changes.
        this.timeSinceChargeInjection = builder.timeSinceChargeInjection;
    }

    /**
     * Returns the diffuse optical background [#trapped electron (allowing for photoelectric effect)/s].
     * @return the diffuse optical background [#trapped electron (allowing for photoelectric effect)/s].
     */
    public double getDOB() {
        return dob;
    }

    /**
     * Returns the charge injection level in [e].
     * @return the charge injection level in [e].
     */
    public double getChargeInjectionLevel() {
        return chargeInjectionLevel;
    }

    /**
     * Returns the charge injection duration in CCD lines [1].
     * @return the charge injection duration in CCD lines [1].
     */
    public int getChargeInjectionDuration() {
        return chargeInjectionDuration;
    }

    /**
     * Returns the charge injection period [CCD line]
     * @return the charge injection period [CCD line].
     */
    public int getChargeInjectionPeriod() {
        return chargeInjectionPeriod;
    }

    /**
     * Returns the time since last injection
     * @return the time since last injection
     */
    public int getTimeSinceChargeInjection() {
        return timeSinceChargeInjection;
    }

    @Override
    public TrapFillingParameters clone() {
        // Rebuilt through the builder, which re-runs its checks. Setter order does not matter
        // because build() only checks that each field is set. Object.clone() is not used since the
        // class does not implement Cloneable.
        return new TrapFillingParameters.Builder()
                .dob(dob)
                .chargeInjectionDuration(chargeInjectionDuration)
                .chargeInjectionLevel(chargeInjectionLevel)
                .chargeInjectionPeriod(chargeInjectionPeriod)
                .timeSinceChargeInjection(timeSinceChargeInjection)
                .build();
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || (!(obj instanceof TrapFillingParameters))) {
            return false;
        }
        if (this == obj) {
            return true;
        }

        TrapFillingParameters otherTrapFillingParameters = (TrapFillingParameters) obj;

        // Compares the same five fields that hashCode() folds in.
        return  dob == otherTrapFillingParameters.dob &&
                chargeInjectionDuration == otherTrapFillingParameters.chargeInjectionDuration &&
                chargeInjectionLevel == otherTrapFillingParameters.chargeInjectionLevel &&
                chargeInjectionPeriod == otherTrapFillingParameters.chargeInjectionPeriod &&
                timeSinceChargeInjection == otherTrapFillingParameters.timeSinceChargeInjection;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + Double.valueOf(dob).hashCode();
        // The int fields are widened to double before hashing. The widening is exact, so a
        // duration of 4 hashes as the Double 4.0.
        hash = hash * 31 + Double.valueOf(chargeInjectionDuration).hashCode();
        hash = hash * 31 + Double.valueOf(chargeInjectionLevel).hashCode();
        hash = hash * 31 + Double.valueOf(chargeInjectionPeriod).hashCode();
        hash = hash * 31 + Double.valueOf(timeSinceChargeInjection).hashCode();
        return hash;
    }
}
