/*
 * Stand-in for HEC's DSS library, which no registry here serves: opens a DSS file, kept as text.
 */
package hec.hecmath;

import java.io.IOException;

public class DSS {
	public static DSSFile open(String filename) throws IOException {
		return new DSSFile(filename);
	}
}
