package gaia.cu1.tools.util.solutionid.qualify;

import gaia.cu1.mdb.cu1.solutionid.dm.DataQualifier;
import gaia.cu1.mdb.cu1.solutionid.dm.DataSet;

import java.time.Instant;

/**
 * Writes a data qualifier as readable text: one line per field, then one line per qualified data set.
 */
public final class DataQualifierToString {

	private DataQualifierToString() {
	}

	/**
	 * @param dq the data qualifier
	 * @return its fields and data sets, one per line
	 */
	public static String toString(DataQualifier dq) {
		StringBuilder sb = new StringBuilder();
		sb.append("Solution id:     ").append(dq.getSolutionId()).append('\n');
		sb.append("Status:          ").append(dq.getStatus()).append('\n');
		sb.append("Qualifier DPC:   ").append(dq.getQualifierDpc()).append('\n');
		sb.append("Generation time: ").append(Instant.ofEpochMilli(dq.getGenerationTimeMillis())).append('\n');
		sb.append("Comment:         ").append(dq.getComment()).append('\n');
		sb.append("Qualified data:  ").append(dq.getQualifiedData().size()).append(" data set(s)\n");
		for (DataSet ds : dq.getQualifiedData()) {
			sb.append("   ").append(ds.getMdbDataType()).append(", solution id ").append(ds.getSolutionId())
					.append('\n');
		}
		return sb.toString();
	}
}
