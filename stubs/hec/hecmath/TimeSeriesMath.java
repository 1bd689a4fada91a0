/*
 * Stand-in for HEC's DSS library, which no registry here serves: the math on one time series that
 * TidalDatums calls. It works on the container it is given; the transform and the screen return
 * new series.
 */
package hec.hecmath;

import hec.io.TimeSeriesContainer;
import hec.lang.DSSPathString;

public class TimeSeriesMath {
	private TimeSeriesContainer _tsc;

	public TimeSeriesMath(TimeSeriesContainer tsc) {
		_tsc = tsc;
	}

	public TimeSeriesContainer getContainer() { return _tsc; }

	public TimeSeriesContainer getData() { return _tsc; }

	public String getPath() { return _tsc.fullName; }

	public void setType(String type) { _tsc.type = type; }

	public void setParameterPart(String cpart) {
		DSSPathString path = new DSSPathString(_tsc.fullName);
		path.setCPart(cpart);
		_tsc.fullName = path.getPathname();
	}

	public void setTimeInterval(String epart) {
		DSSPathString path = new DSSPathString(_tsc.fullName);
		path.setEPart(epart);
		_tsc.fullName = path.getPathname();
	}

	/**
	 * A regular series of the given interval whose value stamped at time D is the largest (MAX) or
	 * smallest (MIN) value at a time in (D - interval, D]. It runs from the last stamp before the
	 * first value to the first stamp at or after the last one; a stamp with no value is missing
	 * (NaN).
	 */
	public TimeSeriesMath transformTimeSeries(String interval, String offset, String function) {
		if (!function.equals("MAX") && !function.equals("MIN"))
			throw new IllegalArgumentException("Only MAX and MIN are supported: " + function);
		int sign = function.equals("MAX") ? 1 : -1;
		int step = DSSFile.minutesOf(interval);
		int n = _tsc.numberValues;
		int first = Math.floorDiv(_tsc.times[0] - 1, step) * step;
		int count = -Math.floorDiv(first - _tsc.times[n - 1], step) + 1;
		TimeSeriesContainer tsc = (TimeSeriesContainer) _tsc.clone();
		tsc.times = new int[count];
		tsc.values = new double[count];
		tsc.numberValues = count;
		tsc.interval = step;
		for (int j = 0; j < count; j++) {
			tsc.times[j] = first + j * step;
			tsc.values[j] = Double.NaN;
		}
		for (int i = 0; i < n; i++) {
			// the stamp at or after the value's time
			int j = -Math.floorDiv(first - _tsc.times[i], step);
			if (Double.isNaN(tsc.values[j]) || (sign * _tsc.values[i] > sign * tsc.values[j])) tsc.values[j] = _tsc.values[i];
		}
		TimeSeriesMath result = new TimeSeriesMath(tsc);
		result.setTimeInterval(interval);
		return result;
	}

	/**
	 * A copy in which each value below min, above max, or differing from the value before it by
	 * more than changeLimit is invalid: it becomes invalidValue when setInvalidToSpecified, else
	 * missing (NaN). No quality flags are kept, so qualityFlag is not used.
	 */
	public TimeSeriesMath screenWithMaxMin(double min, double max, double changeLimit,
			boolean setInvalidToSpecified, double invalidValue, String qualityFlag) {
		TimeSeriesContainer tsc = (TimeSeriesContainer) _tsc.clone();
		for (int i = 0; i < tsc.numberValues; i++) {
			double value = _tsc.values[i];
			boolean jump = (i > 0) && (Math.abs(value - _tsc.values[i - 1]) > changeLimit);
			if ((value < min) || (value > max) || jump)
				tsc.values[i] = setInvalidToSpecified ? invalidValue : Double.NaN;
		}
		return new TimeSeriesMath(tsc);
	}
}
