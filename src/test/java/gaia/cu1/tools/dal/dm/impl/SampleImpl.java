package gaia.cu1.tools.dal.dm.impl;

/** A second implementation of {@link gaia.cu1.tools.dal.dm.Sample}, in an impl sub-package. */
public class SampleImpl extends gaia.cu1.tools.dal.dmimpl.SampleImpl {
   private static final long serialVersionUID = 1L;
}
