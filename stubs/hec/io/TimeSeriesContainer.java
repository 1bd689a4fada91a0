/*
 * Stand-in for HEC's DSS library, which no registry here serves: one time series. Times are
 * minutes from 31DEC1899 0000, interval is in minutes (0 for irregular), a missing value is NaN.
 */
package hec.io;

public class TimeSeriesContainer implements Cloneable {
	public String fullName;
	public int interval;
	public int numberValues;
	public int[] times;
	public double[] values;
	public String type;

	public Object clone() {
		try {
			TimeSeriesContainer tsc = (TimeSeriesContainer) super.clone();
			tsc.times = times.clone();
			tsc.values = values.clone();
			return tsc;
		}
		catch (CloneNotSupportedException e) { throw new AssertionError(e); }
	}
}
