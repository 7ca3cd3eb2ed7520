package gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils;

/**
 * Class to store CCD parameters required by the CDM algorithm. These parameters are:
 * <ul>
 * <li>The image area and serial register full well capacities (FWC).</li>
 * <li>Image area and serial register confinement voluemes (Vg)</li>
 * <li>Parallel and serial transfer periods</li>
 * <li> Electron thermal velocity</li>
 * <li>Beta parameters of both image area and serial register</li>
 * </ul>
 * <br>
 * The class can be initialized only using the embedded builder with immediate validation. Once
 * initialized the parameters can be (re)read through the provided getter methods.
 */
public class CcdParameters {

    /** Image area full well capacity [e] */
    private final double imageAreaFwc;
    /** Serial register full well capacity [e] */
    private final double serialRegisterFwc;
    /** Image area confinement volume [cm^3] */
    private final double imageAreaConfinementVolume;
    /** Image area parallel charge transfer period (TDI) [ms] */
    private final double parallelTransferPeriod;
    /** Serial register parallel transfer period */
    private final double serialTransferPeriod;
    /** Serial register confinement volume [cm^3] */
    private final double serialRegisterConfinementVolume;
    /** Electron Thermal velocity [cm/s] */
    private final double electronThermalVelocity;
    /** Parameter to take into account the space-induced operating temperature in the CDM algorithm */
    private final double imageAreaBeta;
    /** Parameter to take into account the space-induced operating temperature in the CDM algorithm */
    private final double serialRegisterBeta;

    /**
     * Static builder for CCD parameters. Allows the gradual initialization of the parameters required
     * by the CDM algorithm. After all parameters have been initialized, the {@link #build()} method
     * creates and returns the {@link CcdParameters} instance.
     */
    public static class Builder {
        /**
         * Boxed so that null marks a parameter that was never set. build() relies on this to
         * reject an incomplete builder.
         */
        private Double imageAreaFwc;
        private Double serialRegisterFwc;
        private Double imageAreaConfinementVolume;
        private Double parallelTransferPeriod;
        private Double serialTransferPeriod;
        private Double serialRegisterConfinementVolume;
        private Double electronThermalVelocity;
        private Double imageAreaBeta;
        private Double serialRegisterBeta;

        /**
         * Initialize the image area CCD Full Well Capacity (FWC).
         * 
         * @param iaFwc the image area full well capacity. Should always be >0.
         * @throws IllegalArgumentException if the passed value is <=0.
         */
        public Builder imageAreaFwc(double iaFwc) {
            // The check runs before assignment, so a rejected value leaves any earlier accepted
            // value in place. Calling a setter again replaces the previous value; the same holds
            // for every setter below.
            if (iaFwc <= 0.d) {
                throw new IllegalArgumentException("A non-postive image area FWC does not make sense: " +
                                "The value passed was: " + iaFwc);
            }
            this.imageAreaFwc = iaFwc;
            
            return this;
        }

        /**
         * Initialize the serial register CCD Full Well Capacity (FWC).
         * 
         * @param srFwc the serial register full well capacity. Should always be >0.
         * @throws IllegalArgumentException if the passed value is <=0.
         */
        public Builder serialRegisterFwc(double srFwc) {
            if (srFwc <= 0.d) {
                throw new IllegalArgumentException("A non-postive serial register FWC does not make sense: " +
                        "The value passed was: " + srFwc);
            }
            this.serialRegisterFwc = srFwc;

            return this;
        }

        /**
         * Initialize the image area confinement volume.
         * 
         * @param iaVg the image area confinement volume. Should always be >0.
         * @throws IllegalArgumentException if the passed value is <=0.
         */
        public Builder imageAreaConfinementVolume(double iaVg) {
            if (iaVg <= 0.d) {
                throw new IllegalArgumentException("A non-postive image area confinement volume does not make sense: " +
                        "The value passed was: " + iaVg);
            }
            imageAreaConfinementVolume = iaVg;

            return this;
        }
        
        /**
         * Initialize the serial register confinement volume.
         * 
         * @param srVg the serial register confinement volume. Should always be >0.
         * @throws IllegalArgumentException if the passed value is <=0.
         */
        public Builder serialRegisterConfinementVolume(double srVg) {
            if (srVg <= 0.d) {
                throw new IllegalArgumentException("A non-postive serial register confinement volume does not make sense: " +
                        "The value passed was: " + srVg);
            }
            serialRegisterConfinementVolume = srVg;

            return this;
        }

        /**
         * Initialize the parallel transfer period of the CCD image area.
         * 
         * @param tdiPeriod the parallel transfer period. Should always be >0.
         * @throws IllegalArgumentException if the passed value is <=0.
         */
        public Builder parallelTransferPeriod(double tdiPeriod) {
            if (tdiPeriod <= 0.d) {
                throw new IllegalArgumentException("A non-postive TDI period does not make sense: " +
                        "The value passed was: " + tdiPeriod);
            }
            this.parallelTransferPeriod = tdiPeriod;

            return this;
        }
        
        /**
         * Initialize the serial pixel transfer period (parallel period within the serial register).
         * 
         * @param srPeriod the serial transfer period. Should always be >0.
         * @throws IllegalArgumentException if the passed value is <=0.
         */
        public Builder serialTransferPeriod(double srPeriod) {
            if (srPeriod <= 0.d) {
                throw new IllegalArgumentException("A non-postive serial pixel transfer period does not make sense: " +
                        "The value passed was: " + srPeriod);
            }
            this.serialTransferPeriod = srPeriod;

            return this;
        }        
       
        /**
         * Initialize the electron thermal velocity.
         * 
         * @param vTh the electron thermal velocity. Should always be >0.
         * @throws IllegalArgumentException if the passed value is <=0.
         */
        public Builder electronThermalVelocity(double vTh) {
            if (vTh <= 0.d) {
                throw new IllegalArgumentException("A non-postive electron thermal velocity does not make sense: " +
                        "The value passed was: " + vTh);
            }
            this.electronThermalVelocity = vTh;

            return this;
        }
        
        /**
         * Initialize the imageAreaBeta parameter
         * 
         * @param iaBeta a value between 0 and 1
         * @throws IllegalArgumentException if the iaBeta parameter is outside the 0-1 range
         */
        public Builder imageAreaBeta(double iaBeta) {
            // Both ends of the range are inclusive, so 0 and 1 are accepted.
            if ((iaBeta < 0.d) || (iaBeta > 1.d)) {
                throw new IllegalArgumentException("imageAreaBeta parameter should be in interval [0,1]. Passed value was: " + iaBeta);
            }
            this.imageAreaBeta = iaBeta;
            
            return this;
        }
        
        /**
         * Initialize the serialRegisterBeta parameter
         * 
         * @param srBeta a value between 0 and 1
         * @throws IllegalArgumentException if the srBeta parameter is outside the 0-1 range
         */
        public Builder serialRegisterBeta(double srBeta) {
            // Same closed [0,1] range as the image area beta.
            if ((srBeta < 0.d) || (srBeta > 1.d)) {
                throw new IllegalArgumentException("Beta parameter should be in interval [0,1]. Passed value was: " + srBeta);
            }
            this.serialRegisterBeta = srBeta;
            
            return this;
        }

        /**
         * Builds the {@link CcdParameters} instance once all necessary parameters have been initialized.
         * 
         * @return the {@link CcdParameters} instance
         * @throws IllegalArgumentException if not all parameters have been initialized.
         */
        public CcdParameters build() {
            
            // All nine fields are required and none has a default. An incomplete builder fails
            // with IllegalArgumentException instead of returning a partial instance.
            if ((imageAreaFwc == null) || (serialRegisterFwc == null) ||
                    (imageAreaConfinementVolume == null) || (serialRegisterConfinementVolume == null) ||
                    (parallelTransferPeriod == null) || (serialTransferPeriod == null) || 
                    (electronThermalVelocity == null) || (imageAreaBeta == null) || 
                    (serialRegisterBeta == null)) {
                
                throw new IllegalArgumentException("Not all CCD parameters were initialized.");
            }

            // The builder is not reset, so calling build() again yields another instance with the
            // same values.
            return new CcdParameters(this);
        }
    }

    /**
     * Private constructor. A builder should be used to initialize an instance of a {@link CcdParameters} class.
     * 
     * @param builder
     */
    private CcdParameters(Builder builder) {
        // Unboxing cannot throw here: build() is the only caller and has already rejected every
        // null field.
        this.imageAreaFwc = builder.imageAreaFwc;
        this.serialRegisterFwc = builder.serialRegisterFwc;
        this.imageAreaConfinementVolume = builder.imageAreaConfinementVolume;
        this.serialRegisterConfinementVolume = builder.serialRegisterConfinementVolume;
        this.parallelTransferPeriod = builder.parallelTransferPeriod;
        this.serialTransferPeriod = builder.serialTransferPeriod;
        this.electronThermalVelocity = builder.electronThermalVelocity;
        this.imageAreaBeta = builder.imageAreaBeta; 
        this.serialRegisterBeta = builder.serialRegisterBeta; 
    }

    /**
     * Return the image area full well capacity (FWC).
     * @return the image area full well capacity (FWC).
     */
    public double getImageAreaFwc() {
        return imageAreaFwc;
    }

    /**
     * Return the serial register full well capacity (FWC).
     * @return the serial register full well capacity (FWC).
     */
    public double getSerialRegisterFwc() {
        return serialRegisterFwc;
    }

    /**
     * Return parallel charge transfer period (TDI) of the image area [ms].
     * @return parallel charge transfer period (TDI) of the image area [ms].
     */
    public double getParallelTransferPeriod() {
        return parallelTransferPeriod;
    }
    
    /**
     * Get image area confinement volume [cm^3].
     * @return image area confinement volume [cm^3].
     */
    public double getImageAreaConfinementVolume() {
        return imageAreaConfinementVolume;
    }

    /**
     * Return the parallel pixel transfer period within the serial register [ms].
     * @return the parallel pixel transfer period within the serial register [ms].
     */
    public double getSerialTransferPeriod() {
        return serialTransferPeriod;
    }

    /**
     * Return the serial register confinement volume [cm^3].
     * @return the serial register confinement volume [cm^3].
     */
    public double getSerialRegisterConfinementVolume() {
        return serialRegisterConfinementVolume;
    }

    /**
     * Return the electron thermal velocity used in the calculation of vt in the CDM algorithm.
     * @return the electron thermal velocity used in the calculation of vt in the CDM algorithm.
     */
    public double getElectronThermalVelocity() {
        return electronThermalVelocity;
    }

    /**
     * Return the image area beta parameter. A value between 0 and 1.
     * 
     * @return the image area beta parameter
     */
    public double getImageAreaBeta() {
        return imageAreaBeta;
    }
    
    /**
     * Return the serial register beta parameter. A value between 0 and 1.
     * 
     * @return the serial register beta parameter
     */
    public double getSerialRegisterBeta() {
        return serialRegisterBeta;
    }

    @Override
    public CcdParameters clone() {
        // Rebuilt through the builder rather than super.clone(), which would throw
        // CloneNotSupportedException because the class does not implement Cloneable. The values
        // were validated when this instance was built, so the checks pass again.
        return new CcdParameters.Builder()
                .imageAreaFwc(imageAreaFwc)
                .serialRegisterFwc(serialRegisterFwc)
                .parallelTransferPeriod(parallelTransferPeriod)
                .serialTransferPeriod(serialTransferPeriod)
                .imageAreaConfinementVolume(imageAreaConfinementVolume)
                .serialRegisterConfinementVolume(serialRegisterConfinementVolume)
                .electronThermalVelocity(electronThermalVelocity)
                .imageAreaBeta(imageAreaBeta)
                .serialRegisterBeta(serialRegisterBeta)
                .build();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also accepts instances of subclasses.
        if ((obj == null) || (!(obj instanceof CcdParameters))) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        CcdParameters otherCcdParameters = (CcdParameters) obj;
        // Compares all nine fields with ==, the same fields that hashCode() folds in.
        return  imageAreaFwc == otherCcdParameters.imageAreaFwc &&
                serialRegisterFwc == otherCcdParameters.serialRegisterFwc &&
                imageAreaConfinementVolume == otherCcdParameters.imageAreaConfinementVolume &&
                parallelTransferPeriod == otherCcdParameters.parallelTransferPeriod &&
                serialTransferPeriod == otherCcdParameters.serialTransferPeriod &&
                serialRegisterConfinementVolume == otherCcdParameters.serialRegisterConfinementVolume &&
                electronThermalVelocity == otherCcdParameters.electronThermalVelocity &&
                imageAreaBeta == otherCcdParameters.imageAreaBeta &&
                serialRegisterBeta == otherCcdParameters.serialRegisterBeta;
    }

    @Override
    public int hashCode() {
        // A 31-multiplier fold over the same nine fields as equals(). The fold order fixes the
        // result, so reordering these lines changes every hash.
        int hash = 1;
        hash = hash * 31 + Double.valueOf(imageAreaFwc).hashCode();
        hash = hash * 31 + Double.valueOf(serialRegisterFwc).hashCode();
        hash = hash * 31 + Double.valueOf(imageAreaConfinementVolume).hashCode();
        hash = hash * 31 + Double.valueOf(parallelTransferPeriod).hashCode();
        hash = hash * 31 + Double.valueOf(serialTransferPeriod).hashCode();
        hash = hash * 31 + Double.valueOf(serialRegisterConfinementVolume).hashCode();
        hash = hash * 31 + Double.valueOf(electronThermalVelocity).hashCode();
        hash = hash * 31 + Double.valueOf(imageAreaBeta).hashCode();
        hash = hash * 31 + Double.valueOf(serialRegisterBeta).hashCode();
        return hash;
    }  
}
