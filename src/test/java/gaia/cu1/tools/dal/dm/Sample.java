package gaia.cu1.tools.dal.dm;

import gaia.cu1.tools.dm.GaiaRoot;

/** A data-model interface for the class-map tests. */
public interface Sample extends GaiaRoot {
}
