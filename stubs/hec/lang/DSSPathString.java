/*
 * Stand-in for HEC's DSS library, which no registry here serves: the parts of a pathname
 * /A/B/C/D/E/F/.
 */
package hec.lang;

public class DSSPathString {
	// "", A, B, C, D, E, F, ""
	private String[] _parts;

	public DSSPathString(String path) {
		_parts = path.split("/", -1);
	}

	public String getCPart() { return _parts[3]; }

	public void setCPart(String cpart) { _parts[3] = cpart; }

	public void setEPart(String epart) { _parts[5] = epart; }

	public String getPathname() {
		return String.join("/", _parts);
	}
}
