package gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class to store the trap species of one CCD part (image area or serial register) for the CDM
 * algorithm. An empty list means a part without traps.
 */
public class TrapParameters {

    /** The trap species, in a list that cannot be changed */
    private final List<TrapSpecies> species;

    /**
     * Creates the trap parameters from a list of species; the list is copied.
     * 
     * @param species the trap species. Can be empty but not null.
     * @throws IllegalArgumentException if the list is null.
     */
    public TrapParameters(List<TrapSpecies> species) {
        if (species == null) {
            throw new IllegalArgumentException("The list of trap species is null.");
        }
        this.species = Collections.unmodifiableList(new ArrayList<TrapSpecies>(species));
    }

    /**
     * Returns the trap species.
     * @return the trap species, in a list that cannot be changed.
     */
    public List<TrapSpecies> getSpecies() {
        return species;
    }
}
