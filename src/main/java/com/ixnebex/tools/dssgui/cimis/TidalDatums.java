/*
 * Finds the tidal peaks and troughs in a regular stage time series, labels each one, and writes
 * the derived irregular series to a HEC-DSS file. A three-step window test picks the extremes.
 * Each high is then compared with the previous high, and each low with the previous low.
 * computeTidalDatums(TimeSeriesContainer) and computeHigherHigh also mark spring peaks among the
 * higher highs. They merge the high and low flags into one time-ordered series kept in
 * _tscStageFlags, derive its daily maxima into _tscSpring, and close the file at the end;
 * getTidalDatumFlag and isSpringTide read those two fields, so one of these methods must run
 * first. findPeaksAndTroughs only builds higher-high and lower-low series in memory for the two
 * getters.
 */
package com.ixnebex.tools.dssgui.cimis;

import hec.hecmath.DSS;
import hec.hecmath.DSSFile;
import hec.hecmath.TimeSeriesMath;
import hec.io.TimeSeriesContainer;
import hec.lang.DSSPathString;
import hec.server.DSSFileManager;

import java.util.Arrays;

/**
 * Computes Tidal Datums and write to the dss file
 * 
 */
public class TidalDatums {
	DSSFileManager _dssFileManager = null;
	/**
	 * Target of every read and write here; set by setDssfileName, setDssfile or init, and closed
	 * at the end of computeTidalDatums(TimeSeriesContainer) and computeHigherHigh.
	 */
	DSSFile _dssFile = null;
	/**
	 * Default file name that init opens.
	 */
	String _dssFilename = "c:/jobs_2008/Franks_Track_dwr_modeling/dms2_82_year_tms_frg/Ops_for_stage_issues/test_tide.dss";

	/**
	 * With _endDate, bounds the time window of the stage read in computeTidalDatums().
	 */
	String _startDate = "01JAN1990 0000";
	String _endDate = "01JUN2003 2400";
	
	/**
	 * Highs carry positive flags and lows negative ones, with 0 as undefined; 3 and 4 only ever
	 * replace a 2 when a higher high is marked as near or at a spring peak.
	 */
	public static final int TIDE_HIGHER_HIGH = 2;
	public static final int TIDE_LOWER_HIGH = 1;
	public static final int TIDE_UNDEF = 0;
	public static final int TIDE_HIGHER_LOW = -1;
	public static final int TIDE_LOWER_LOW = -2;	
	public static final int TIDE_HIGHER_HIGH_SPRING_PEAK = 4;		
	public static final int TIDE_HIGHER_HIGH_SPRING_NEAR = 3;
	
	/**
	 * Kept by setTimeSeries; the peak search itself works on the argument passed in.
	 */
	private TimeSeriesContainer _tscStage;

	// The merged high and low tide flags
	private TimeSeriesContainer _tscStageFlags;
	
	/**
	 * Daily maxima of the merged flags, filled by the full datum computation; isSpringTide reads
	 * it and needs it non-null.
	 */
	private TimeSeriesContainer _tscSpring;

	// The times of the lower low tides
	private TimeSeriesContainer _tscLowerLow;
	// The times of the higher high tides
	private TimeSeriesContainer _tscHigherHigh;	
	
	// The times of the lower high tides
	private TimeSeriesContainer _tscLowerHigh;
	// The times of the higher low tides
	private TimeSeriesContainer _tscHigherLow;		

	/**
	 * Receives the lower-low stages gathered at the end of computeTidalDatums(TimeSeriesContainer)
	 * and computeHigherHigh; sized to the low capacity msize, so all lows fit even if every one is
	 * a lower low.
	 */
	private double[] _lowerLow;
	private double[] _lowerHigh;	
	private double[] _higherLow;	
	private double[] _higherHigh;
	
	/**
	 * Times matching _lowerLow entry for entry.
	 */
	private int[] _timeLL;
	private int[] _timeHL;
	private int[] _timeHH;
	private int[] _timeLH;	
	private static final double PI = 3.14159265358979323846264338327950288419716939937510;
  
	public TidalDatums() {
	}

	/**
	 * Opens _dssFilename through getDSSFile; any failure leaves _dssFile null and gives false.
	 */
	private boolean init() {

		// open the dssfile	
		_dssFile = getDSSFile(_dssFilename);
		
		if (_dssFile == null) return false;
		return true;
	}
	
	
	/**
	 * Folds a null or empty name and every exception from DSS.open into a null result, so callers
	 * test only for null.
	 */
	private DSSFile getDSSFile(String dssFilename) {
		
		if ((dssFilename == null) ||
				(dssFilename.length() < 1)) {
			return null;
		}
		DSSFile dssFile = null;
		try {
			dssFile = DSS.open(dssFilename);
		}
		catch (Exception e) { return null;}
		
		return dssFile;
	}
	
	/**
	 * Open the given dss file
	 */
	public boolean setDssfileName(String dssFilename) {
		// A null or empty name is rejected before any open attempt; when DSS.open throws, _dssFile
		// keeps whatever file was set before.
		if ((dssFilename == null) || (dssFilename.length() < 1)) return false;
		try {
			_dssFile = DSS.open(dssFilename);
		}
		catch (Exception e) { return false; }
		
		if (_dssFile != null) return true;
		return false;
		
	}
	
	/**
	 * Lets a caller hand in a file it already opened; no null check is made, and the full datum
	 * computation closes this file when it finishes.
	 */
	public void setDssfile(DSSFile dssfile) { _dssFile = dssfile;}
	
	
	/**
	 * Returns the flag of the first merged high or low at or after startTime, or TIDE_UNDEF when
	 * none exists or the first one lies after endTime. Before a full datum computation has filled
	 * _tscStageFlags it always gives TIDE_UNDEF.
	 */
	public int getTidalDatumFlag(int startTime, int endTime) {

		if ((_tscStageFlags == null) ||
				(_tscStageFlags.numberValues < 1)) return TIDE_UNDEF;
		
		// The binary search relies on the merged flag times being ascending, which the merge loop
		// in the datum computation produces.
		int idx = Arrays.binarySearch(_tscStageFlags.times, startTime);
	
		// not found
		if (idx < 0) {
			// Example: flag times {100, 160, 220} and startTime 150 give a search result of -2, so
			// idx becomes 1 and time0 is 160; the flag is returned only if endTime is 160 or
			// later.
			idx = -idx - 1;
			// idx is the insertion point, the first value after startTime
		}
		// startTime falls after the last flag.
		if (idx >= _tscStageFlags.numberValues) return TIDE_UNDEF;


		int time0 = _tscStageFlags.times[idx];
		
		if ((time0 < startTime) || ( time0 > endTime)) {
			System.out.println( " Missed interval time0, startTime, endTime " + time0 + "  " + startTime + " " + endTime);
			return TIDE_UNDEF;
		}
		System.out.println( " Found interval time0, startTime, endTime " + time0 + "  " + startTime + " " + endTime);
			
		// Flags are stored as doubles in the container, so they are rounded back to the int
		// constants.
		return (int) Math.round(_tscStageFlags.values[idx]);
	}
	

	
	
	/**
	 * Finds the daily step (time0, time1] of _tscSpring that holds time and reports a spring tide
	 * when the daily maximum flag at its end is above 1.5, that is 2 or more.
	 */
	public boolean isSpringTide(int time) {
		
		int idx = Arrays.binarySearch(_tscSpring.times, time);
		if (idx < 0) {
			// Example: daily times {100, 200, 300} and time 250 give a search result of -3, so idx
			// is 1 and the value at 300 is read. An exact hit on 200 is moved back to idx 0, so
			// the value at 200 itself is read.
			idx = -idx - 2;
			// idx is the last value before time			
		}	
		// on a hit, the last value before time is the one before it
		else idx--;
		// A time at or before the first daily value, or after the last, has no enclosing step and
		// gives false.
		if ((idx < 0) || (idx + 1 >= _tscSpring.numberValues)) return false;
		int time0 = _tscSpring.times[idx];
		int time1 = _tscSpring.times[idx+1];

		if ((time0 < time) && (time <= time1)) {
			if (_tscSpring.values[idx + 1] > 1.5)
				return true;
			return false;
		}
		
		System.out.println("time, time0, time1 " + time + " " + time0 + "  " + time1);
		// A time outside the found step prints the three times and ends the whole process through
		// System.exit, not just this call.
		System.exit(0);
		return false;
		
	}
	
	
	
	/**
	 * Compute the tidal datums - LL, HH, LH, HL
	 * Read the stage data
	 * Compute the extremes - highs and lows
	 * assign the tides. Lower low, Higher low, higher high, lower high
	 * store the data in a dss file.
	 */
	private boolean computeTidalDatums() {
		// Reads one fixed stage record over the _startDate to _endDate window and writes only the
		// higher highs and lower lows built by findPeaksAndTroughs.
		String dsspathStage = "/DSM2-HYDRO-6.2+CHAN/134_7627-MEAN REMOVED/STAGE//15MIN/+2005EXISTING/";
		
		// Needs a file set first through setDssfileName, setDssfile or init.
		if (_dssFile == null) return false;
			
		TimeSeriesMath tsMathStage = null;
		TimeSeriesContainer tscStage = null;
		
		try {
			// Any read or cast failure ends the method with false before any peak search.
			tsMathStage = (TimeSeriesMath) _dssFile.read(dsspathStage, _startDate, _endDate);		
			tscStage = (TimeSeriesContainer)  tsMathStage.getContainer();
		}
		catch (Exception e) { return false;}
	
		// find the peaks and the troughs

		findPeaksAndTroughs(tscStage);
	
		// write the higher highs to the dss file
		TimeSeriesContainer tscHigherHighs = getHigherHighTimeSeries();
		// Each write failure prints its stack trace and returns false at once, so a failed
		// higher-high write leaves the lower lows unwritten; unlike the full computation, this
		// path leaves the file open.
		if (tscHigherHighs != null) {
			try {
				_dssFile.write(tscHigherHighs);
			}
			catch (Exception e) { 
				e.printStackTrace();
				return false;
			}
		}
		
		// write the lower lows to the dss file
		TimeSeriesContainer tscLowerlows = getLowerLowTimeSeries();
		if (tscLowerlows != null) {
			try {
				_dssFile.write(tscLowerlows);
			}
			catch (Exception e) { 
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
/** 
 * Compute all the tidal datums
 * @param tscStage assume that the tcs is not disk based
 */
public boolean computeTidalDatums(TimeSeriesContainer tscStage) {
	
	// minimum/maximum number of higher high and lower lows
	int nstepsPerDay = 1440/tscStage.interval;
	// The interval is taken in minutes (1440 per day) and must be a positive divisor of a day. For
	// 15-minute data nstepsPerDay is 96, so 2880 values (30 days) give msize 2*2880/96 = 60: room
	// for two highs and two lows a day.
	int msize = 2* tscStage.numberValues/nstepsPerDay;	
	int[] timesHigh = new int[msize];
	double[] stageHigh = new double[msize];
	int[] timesLow = new int[msize];
	double[] stageLow = new double[msize];

	int nsize = tscStage.numberValues;
	// Span in minutes rounded up to whole days. For 2880 values at 15 minutes the span is 43185
	// minutes; adding 1439 and dividing by 1440 gives 30.
	int ndays = (tscStage.times[nsize -1] - tscStage.times[0] + 1439)/1440;
	
	// every low may be a lower low, so these hold as many as the lows
	_lowerLow = new double[msize];
	_lowerHigh= new double[ndays];
	_higherLow = new double[ndays];
	_higherHigh = new double[ndays];
	
	_timeLL = new int[msize];
	_timeHL = new int[ndays];
	_timeHH = new int[ndays];	
	_timeLH = new int[ndays];

	int nLL = 0;
	
	// Each point is compared with the points three steps before and after it (45 minutes for
	// 15-minute data), so small wiggles within that reach do not start a new peak.
	int iwin = 3;
	
	double currentMax = -10000000.0;
	double currentMin = +10000000.0;
	int idxMax = -1;
	int idxMin = -1;
	int ihighPts = 0;
	int ilowPts = 0;
	// The loop skips the first and last iwin points so that i-iwin and i+iwin stay in range. A
	// peak or trough still pending when the loop ends is never recorded.
	for (int i = iwin; i < (nsize-iwin); i++) {
	
		// if potentially a local high		
		if ( (tscStage.values[i-iwin] <  tscStage.values[i]) &&	
		(tscStage.values[i] >  tscStage.values[i+iwin])) {
			// then hunt for the highest
			if (currentMax < tscStage.values[i]) {
				// While points stay above both window neighbours, only the highest one is kept as
				// the pending peak.
				currentMax = tscStage.values[i];
				idxMax = i;					
			}			
		}
		else if ((tscStage.values[i-iwin] > tscStage.values[i]) &&
				(tscStage.values[i] >  tscStage.values[i+iwin]) &&
				(idxMax > 0)) {	
			// Once the curve falls on both sides of i, the pending highest point is stored as one
			// high and the search resets. idxMax is at least iwin while pending, so the idxMax > 0
			// test only asks whether a peak is pending.
			timesHigh[ihighPts] = tscStage.times[idxMax];
			stageHigh[ihighPts] = tscStage.values[idxMax];				
			ihighPts++;
			idxMax = -1;
			currentMax = -10000000.0;
		}
		
	
		// potential local low
		if ( (tscStage.values[i-iwin] >  tscStage.values[i]) &&	
				(tscStage.values[i] <  tscStage.values[i+iwin])) {
					// then hunt for the lowest
					if (currentMin > tscStage.values[i]) {
						currentMin = tscStage.values[i];
						idxMin = i;					
					}			
		}
		else if ((tscStage.values[i-iwin] < tscStage.values[i]) &&
						(tscStage.values[i] < tscStage.values[i+iwin]) &&
						(idxMin > 0)) {	
			// Mirrors the high case: a rise on both sides of i closes the pending trough and
			// stores its lowest point.
			timesLow[ilowPts] = tscStage.times[idxMin];
			stageLow[ilowPts] = tscStage.values[idxMin];				
			ilowPts++;
			idxMin = -1;
			currentMin = 10000000.0;

		}		
		}	

	TimeSeriesContainer tscHighs = null;
	TimeSeriesContainer tscLows = null;
	
	/// write out the time series of the peaks
	try {	
		// Cloning keeps the stage record's units and pathname parts. Interval 0 and the IR-MONTH E
		// part turn it into an irregular series of peak times only.
		tscHighs = (TimeSeriesContainer) tscStage.clone();
		int[] newTimes = new int[ihighPts];
		double[] newValues = new double[ihighPts];		
		System.arraycopy(timesHigh, 0, newTimes, 0, ihighPts);				
		System.arraycopy(stageHigh, 0, newValues, 0, ihighPts);		
		tscHighs.times = newTimes;
		tscHighs.values = newValues;
		tscHighs.numberValues = ihighPts;
		tscHighs.interval = 0;
		TimeSeriesMath tsMathHighs = new TimeSeriesMath(tscHighs);
		String path = tsMathHighs.getPath();
		DSSPathString dsspath = new DSSPathString(path);
		// The peak series is named after the stage C part plus a suffix, so it sits beside the
		// source record in the same file.
		String cpart = dsspath.getCPart();
		cpart = cpart + "-MAX_Peaks";
		tsMathHighs.setParameterPart(cpart);
		tsMathHighs.setTimeInterval("IR-MONTH");
		_dssFile.write(tsMathHighs);
		
		tscLows = (TimeSeriesContainer) tscStage.clone();
		newTimes = new int[ilowPts];
		newValues = new double[ilowPts];		
		System.arraycopy(timesLow, 0, newTimes, 0, ilowPts);				
		System.arraycopy(stageLow, 0, newValues, 0, ilowPts);		
		tscLows.times = newTimes;
		tscLows.values = newValues;
		tscLows.numberValues = ilowPts;
		tscLows.interval = 0;
		TimeSeriesMath tsMathLows = new TimeSeriesMath(tscLows);
		path = tsMathLows.getPath();
		dsspath = new DSSPathString (path);
		cpart = dsspath.getCPart();
		cpart = cpart + "-MIN_Peaks";
		tsMathLows.setParameterPart(cpart);
		tsMathLows.setTimeInterval("IR-MONTH");
		_dssFile.write(tsMathLows);		

	}
	catch (Exception e) { return false; }


	// classify the local highs as higher or lower
	int nhigh = ihighPts;
	// A high is flagged as higher when it exceeds the previous high. This assumes at least two
	// highs were found, since the first one is compared with the second.
	double[] highFlags = new double[nhigh];
	
	// first value is a special case	
	if (stageHigh[0] > stageHigh[1])	
		highFlags[0] = TIDE_HIGHER_HIGH;
		else
			highFlags[0] = TIDE_LOWER_HIGH;
	
	// Example: highs 1.2, 0.8, 1.5, 0.9 are flagged 2, 1, 2, 1: the first because 1.2 > 0.8, then
	// each against its predecessor.
	for (int i = 1; i < nhigh; i++) {
		if (stageHigh[i] > stageHigh[i-1])
			highFlags[i] = TIDE_HIGHER_HIGH;
		else
			highFlags[i] = TIDE_LOWER_HIGH;
	}	
	
	// check the flags
	// look for spring tide
	for (int i = 4; i < (nhigh-4); i++) {
		// Spring search: a higher high that tops the highs two places away on either side, which
		// are the same kind of tide when highs alternate, and also tops every high within eight
		// places is taken as a spring peak.
		if (highFlags[i] == TIDE_HIGHER_HIGH) {
			//  look for other higher highs in the window 
			if ((stageHigh[i-2] < stageHigh[i]) && (stageHigh[i] > stageHigh[i+2])) {
				
				// check  window of surrounding higher pk
				boolean igood = true;
				// The 8-place window must fit, so with nhigh = 20 only i from 8 to 12 are checked
				// even though the loop runs from 4 to 15.
				if (( i - 8 < 0 ) || (i + 8 > nhigh)) continue;
				// k covers i-8 through i+7 and includes i itself, which never fails the strict
				// comparison; a tie with another high keeps igood true.
				for (int k = i - 8; k < i + 8; k++) {
					if (stageHigh[i] < stageHigh[k]) { 
						igood = false;
						break;
					}
				}
				
				if (igood) {
					// The highs two places away are relabelled 3, so a later spring peak within
					// reach can overwrite a 3 with 4 but not the reverse test, since 3 no longer
					// equals TIDE_HIGHER_HIGH.
					highFlags[i-2] = TIDE_HIGHER_HIGH_SPRING_NEAR;
					highFlags[i] = TIDE_HIGHER_HIGH_SPRING_PEAK;
					highFlags[i+2] = TIDE_HIGHER_HIGH_SPRING_NEAR;
				}
					
			}
		}
	}
	
	
	
	// classify the local lows as lower or lower lows
	int nlow = ilowPts;
	// Lows mirror the highs: a low below the previous low is a lower low, and the first low is
	// compared with the second.
	double[] lowFlags = new double[nlow];
	// first value is a special case	
	if (stageLow[0] < stageLow[1])	
		lowFlags[0] = TIDE_LOWER_LOW;
		else
			lowFlags[0] = TIDE_HIGHER_LOW;
	
	for (int i = 1; i < nlow; i++) {
		if (stageLow[i] < stageLow[i-1])
			lowFlags[i] = TIDE_LOWER_LOW;
		else
			lowFlags[i] = TIDE_HIGHER_LOW;
	}	
	
	// check the flags
	// look for spring tide
	for (int i = 2; i < (nlow-2); i++) {
		if (lowFlags[i] == 2) {
			//  look for a local minimum in the window 
			if ((stageLow[i-2] > stageLow[i]) && (stageLow[i] < stageLow[i+2])) {
				stageLow[i-2] = 3;
				stageLow[i] = 4;
				stageLow[i+2] = 3;
			}
		}
	}	
	
	TimeSeriesMath tsMathStageFlags = null;
	try {	
		// The flag containers reuse the peak times, so each flag lines up with its high or low.
		TimeSeriesContainer tscHighFlags = (TimeSeriesContainer) tscHighs.clone();
		tscHighFlags.values = highFlags;
		
		TimeSeriesMath tsMathHighs = new TimeSeriesMath(tscHighFlags);
		String path = tsMathHighs.getPath();
		DSSPathString dsspath = new DSSPathString(path);
		String cpart = dsspath.getCPart();
		cpart = cpart + "-MAX_FLAGS";
		tsMathHighs.setParameterPart(cpart);
		tsMathHighs.setTimeInterval("IR-MONTH");

		
		TimeSeriesContainer tscLowFlags = (TimeSeriesContainer) tscLows.clone();
		tscLowFlags.values = lowFlags;

		
		TimeSeriesMath tsMathLows = new TimeSeriesMath(tscLowFlags);
		path = tsMathLows.getPath();
		dsspath = new DSSPathString (path);
		cpart = dsspath.getCPart();
		cpart = cpart + "-MIN_FLAGS";
		tsMathLows.setParameterPart(cpart);
		tsMathLows.setTimeInterval("IR-MONTH");
		
		//  merge the 2 flags
		
		_tscStageFlags = (TimeSeriesContainer) tscHighFlags.clone();
		// Merges the two time-ordered flag series into one ascending series. This order is what
		// the binary search in getTidalDatumFlag relies on.
		int nptsHigh = tscHighFlags.times.length;
		int nptsLow = tscLowFlags.times.length;
		int npts = nptsHigh + nptsLow;
		int[] timeFlags = new int[npts];
		double[] valueFlags = new double[npts]; 
		int ilow = 0;
		int ihigh = 0;
		for (int i = 0; i < npts; i++) {
			// With npts equal to the sum of both lengths, the loop fills every slot before both
			// inputs are used up.
			if ((ihigh >= nptsHigh) && (ilow >= nptsLow)) {
				System.out.println("ihigh, nptsHigh " + ihigh + " " + nptsHigh);
				System.out.println("ilow,  nptsLow " + ilow + " " + nptsLow);				
				break;
			}
			// switch from high to low
			if ((ilow < nptsLow) && 
					(ihigh >= nptsHigh  ||  tscHighFlags.times[ihigh] >=  tscLowFlags.times[ilow])) {
				// On equal times the low goes first. Example: high times {100, 400} and low times
				// {250, 400} merge as 100 high, 250 low, 400 low, 400 high.
				timeFlags[i] = tscLowFlags.times[ilow];
				valueFlags[i] = tscLowFlags.values[ilow];
				ilow++;				
			}
			else {
				timeFlags[i] = tscHighFlags.times[ihigh];
				valueFlags[i] = tscHighFlags.values[ihigh];				
				ihigh++;				
			}			
		}
		
		// Replaces the cloned arrays so _tscStageFlags holds highs and lows together for later
		// lookups.
		_tscStageFlags.times = timeFlags;
		_tscStageFlags.values = valueFlags;
		_tscStageFlags.numberValues = timeFlags.length;
	
		// This record gets the whole C part STAGE-FLAGS rather than a suffix on the stage name.
		tsMathStageFlags = new TimeSeriesMath(_tscStageFlags);
		tsMathStageFlags.setParameterPart("STAGE-FLAGS");
		tsMathStageFlags.setTimeInterval("IR-MONTH");
		_dssFile.write(tsMathStageFlags);		

	}
	catch (Exception e) { 
		e.printStackTrace();
		return false;	
	}		

	// Compute the spring peaks
	try {
		tsMathStageFlags.setType("PER-AVER");
		// The type is set to PER-AVER before the irregular flags are reduced to one maximum per
		// day; this gives one daily value for isSpringTide to look up.
		TimeSeriesMath tsmathSpring = (TimeSeriesMath) 
				tsMathStageFlags.transformTimeSeries("1DAY", "", "MAX");
		// The screening call receives 2.5 and 99.0 as its limits and 0.0 as its replacement value,
		// so the result concerns the spring flags 3 and 4.
		tsmathSpring = (TimeSeriesMath) tsmathSpring.screenWithMaxMin(2.5, 99.0, 99.0, 
				true, 0.0, "");
		tsmathSpring.setParameterPart("STAGE-FLAGS-MAX");
		// Written as STAGE-FLAGS-MAX and also kept in _tscSpring for isSpringTide.
		_dssFile.write(tsmathSpring);
		// save the time series of the spring tide times
		_tscSpring = (TimeSeriesContainer) tsmathSpring.getData();
		
		/// get the negative low flags
		tsMathStageFlags.setType("PER-AVER");
		// The daily minima of the same flags are screened with -2.5 and written as
		// STAGE-FLAGS-MIN; they are not kept in a field.
		TimeSeriesMath tsmathSpringMin = (TimeSeriesMath) 
				tsMathStageFlags.transformTimeSeries("1DAY", "", "MIN");
		tsmathSpring = (TimeSeriesMath) tsmathSpringMin.screenWithMaxMin(-2.5, 0, 99.0, 
				true, 0.0, "");
		
		tsmathSpring.setParameterPart("STAGE-FLAGS-MIN");
		_dssFile.write(tsmathSpring);
		
	}
	catch (Exception e) { 
		e.printStackTrace();
		return false; }		

	// collect the lower lows
	int nvalues = tscLows.numberValues;
	// The test keeps only lows flagged TIDE_LOWER_LOW. nvalues equals the number of lows, which is
	// at most msize, so _lowerLow and _timeLL cannot overflow.
	nLL = 0;
	for (int i = 0; i < nvalues; i++) {
		if (lowFlags[i] <= TIDE_LOWER_LOW) {
			_lowerLow[nLL] =  stageLow[i];
			_timeLL[nLL] = timesLow[i];
			nLL++;
		}				
	}
	
	// write out lower low time series
	try {
		// The cloned low container already has interval 0, so only the arrays and count change
		// before the write.
		TimeSeriesContainer tscLowerLow = (TimeSeriesContainer) tscLows.clone();
		int[] newTimes = new int[nLL];
		double[] newValues = new double[nLL];
		System.arraycopy(_timeLL, 0, newTimes, 0, nLL);				
		System.arraycopy(_lowerLow, 0, newValues, 0, nLL);		
		tscLowerLow.values = newValues;
		tscLowerLow.times = newTimes;
		tscLowerLow.numberValues = nLL;
		
		TimeSeriesMath tsMathLowerLow = new TimeSeriesMath(tscLowerLow);
		tsMathLowerLow.setParameterPart("STAGE-LOWER LOW");
		tsMathLowerLow.setTimeInterval("IR-MONTH");
		_dssFile.write(tsMathLowerLow);
		// The file is closed after the last write. Any further write needs a new file from
		// setDssfileName or setDssfile.
		_dssFile.close();
	}
	catch (Exception e) { e.printStackTrace();
	return false;}
	
	// true only when every write above succeeded.
	return true;
	

	
}

	
	/**
	 * Compute Higher Higher tides
	 * Write the results to a HEC-DSS file
	 */
	public boolean computeHigherHigh(TimeSeriesContainer tscStage) {
		
		// minimum/maximum number of higher high and lower lows
		int nstepsPerDay = 1440/tscStage.interval;
		// The same steps as computeTidalDatums(TimeSeriesContainer) follow, statement for
		// statement: detect peaks, write them, flag and mark spring highs, merge flags, write
		// daily flag extremes, write lower lows, and close the file. A change made to one method
		// does not reach the other.
		int msize = 2* tscStage.numberValues/nstepsPerDay;	
		int[] timesHigh = new int[msize];
		double[] stageHigh = new double[msize];
		int[] timesLow = new int[msize];
		double[] stageLow = new double[msize];

		int nsize = tscStage.numberValues;
		int ndays = (tscStage.times[nsize -1] - tscStage.times[0] + 1439)/1440;
		
		_lowerLow = new double[msize];
		_lowerHigh= new double[ndays];
		_higherLow = new double[ndays];
		_higherHigh = new double[ndays];
		
		_timeLL = new int[msize];
		_timeHL = new int[ndays];
		_timeHH = new int[ndays];	
		_timeLH = new int[ndays];

		int nLL = 0;
		
		int iwin = 3;
		
		double currentMax = -10000000.0;
		double currentMin = +10000000.0;
		int idxMax = -1;
		int idxMin = -1;
		int ihighPts = 0;
		int ilowPts = 0;
		// Same three-step window search as above; only the points from iwin to nsize-iwin-1 are
		// examined.
		for (int i = iwin; i < (nsize-iwin); i++) {
		
			// if potentially a local high		
			if ( (tscStage.values[i-iwin] <  tscStage.values[i]) &&	
			(tscStage.values[i] >  tscStage.values[i+iwin])) {
				// then hunt for the highest
				if (currentMax < tscStage.values[i]) {
					currentMax = tscStage.values[i];
					idxMax = i;					
				}			
			}
			else if ((tscStage.values[i-iwin] > tscStage.values[i]) &&
					(tscStage.values[i] >  tscStage.values[i+iwin]) &&
					(idxMax > 0)) {	
				timesHigh[ihighPts] = tscStage.times[idxMax];
				stageHigh[ihighPts] = tscStage.values[idxMax];				
				ihighPts++;
				idxMax = -1;
				currentMax = -10000000.0;
			}
			
		
			// potential local low
			if ( (tscStage.values[i-iwin] >  tscStage.values[i]) &&	
					(tscStage.values[i] <  tscStage.values[i+iwin])) {
						// then hunt for the lowest
						if (currentMin > tscStage.values[i]) {
							currentMin = tscStage.values[i];
							idxMin = i;					
						}			
			}
			else if ((tscStage.values[i-iwin] < tscStage.values[i]) &&
							(tscStage.values[i] < tscStage.values[i+iwin]) &&
							(idxMin > 0)) {	
				timesLow[ilowPts] = tscStage.times[idxMin];
				stageLow[ilowPts] = tscStage.values[idxMin];				
				ilowPts++;
				idxMin = -1;
				currentMin = 10000000.0;

			}		
		}	

		TimeSeriesContainer tscHighs = null;
		TimeSeriesContainer tscLows = null;
		
		/// write out the time series of the peaks
		try {	
			tscHighs = (TimeSeriesContainer) tscStage.clone();
			int[] newTimes = new int[ihighPts];
			double[] newValues = new double[ihighPts];		
			System.arraycopy(timesHigh, 0, newTimes, 0, ihighPts);				
			System.arraycopy(stageHigh, 0, newValues, 0, ihighPts);		
			tscHighs.times = newTimes;
			tscHighs.values = newValues;
			tscHighs.numberValues = ihighPts;
			tscHighs.interval = 0;
			TimeSeriesMath tsMathHighs = new TimeSeriesMath(tscHighs);
			String path = tsMathHighs.getPath();
			DSSPathString dsspath = new DSSPathString(path);
			String cpart = dsspath.getCPart();
			cpart = cpart + "-MAX_Peaks";
			tsMathHighs.setParameterPart(cpart);
			tsMathHighs.setTimeInterval("IR-MONTH");
			_dssFile.write(tsMathHighs);
			
			tscLows = (TimeSeriesContainer) tscStage.clone();
			newTimes = new int[ilowPts];
			newValues = new double[ilowPts];		
			System.arraycopy(timesLow, 0, newTimes, 0, ilowPts);				
			System.arraycopy(stageLow, 0, newValues, 0, ilowPts);		
			tscLows.times = newTimes;
			tscLows.values = newValues;
			tscLows.numberValues = ilowPts;
			tscLows.interval = 0;
			TimeSeriesMath tsMathLows = new TimeSeriesMath(tscLows);
			path = tsMathLows.getPath();
			dsspath = new DSSPathString (path);
			cpart = dsspath.getCPart();
			cpart = cpart + "-MIN_Peaks";
			tsMathLows.setParameterPart(cpart);
			tsMathLows.setTimeInterval("IR-MONTH");
			_dssFile.write(tsMathLows);		

		}
		catch (Exception e) { return false; }


		// classify the local highs as higher or lower
		int nhigh = ihighPts;
		double[] highFlags = new double[nhigh];
		
		// first value is a special case	
		if (stageHigh[0] > stageHigh[1])	
			highFlags[0] = TIDE_HIGHER_HIGH;
			else
				highFlags[0] = TIDE_LOWER_HIGH;
		
		for (int i = 1; i < nhigh; i++) {
			if (stageHigh[i] > stageHigh[i-1])
				highFlags[i] = TIDE_HIGHER_HIGH;
			else
				highFlags[i] = TIDE_LOWER_HIGH;
		}	
		
		// check the flags
		// look for spring tide
		for (int i = 4; i < (nhigh-4); i++) {
			if (highFlags[i] == TIDE_HIGHER_HIGH) {
				//  look for other higher highs in the window 
				if ((stageHigh[i-2] < stageHigh[i]) && (stageHigh[i] > stageHigh[i+2])) {
					
					// check  window of surrounding higher pk
					boolean igood = true;
					// As above, the 8-place window must fit inside the highs, so spring peaks are
					// never marked in the first eight or last eight highs.
					if (( i - 8 < 0 ) || (i + 8 > nhigh)) continue;
					for (int k = i - 8; k < i + 8; k++) {
						if (stageHigh[i] < stageHigh[k]) { 
							igood = false;
							break;
						}
					}
					
					if (igood) {
						highFlags[i-2] = TIDE_HIGHER_HIGH_SPRING_NEAR;
						highFlags[i] = TIDE_HIGHER_HIGH_SPRING_PEAK;
						highFlags[i+2] = TIDE_HIGHER_HIGH_SPRING_NEAR;
					}
						
				}
			}
		}
		
		
		
		// classify the local lows as lower or lower lows
		int nlow = ilowPts;
		double[] lowFlags = new double[nlow];
		// first value is a special case	
		if (stageLow[0] < stageLow[1])	
			lowFlags[0] = TIDE_LOWER_LOW;
			else
				lowFlags[0] = TIDE_HIGHER_LOW;
		
		for (int i = 1; i < nlow; i++) {
			if (stageLow[i] < stageLow[i-1])
				lowFlags[i] = TIDE_LOWER_LOW;
			else
				lowFlags[i] = TIDE_HIGHER_LOW;
		}	
		
		// check the flags
		// look for spring tide
		for (int i = 2; i < (nlow-2); i++) {
			if (lowFlags[i] == 2) {
				//  look for a local minimum in the window 
				if ((stageLow[i-2] > stageLow[i]) && (stageLow[i] < stageLow[i+2])) {
					stageLow[i-2] = 3;
					stageLow[i] = 4;
					stageLow[i+2] = 3;
				}
			}
		}	
		
		TimeSeriesMath tsMathStageFlags = null;
		try {	
			TimeSeriesContainer tscHighFlags = (TimeSeriesContainer) tscHighs.clone();
			tscHighFlags.values = highFlags;
			
			TimeSeriesMath tsMathHighs = new TimeSeriesMath(tscHighFlags);
			String path = tsMathHighs.getPath();
			DSSPathString dsspath = new DSSPathString(path);
			String cpart = dsspath.getCPart();
			cpart = cpart + "-MAX_FLAGS";
			tsMathHighs.setParameterPart(cpart);
			tsMathHighs.setTimeInterval("IR-MONTH");

			
			TimeSeriesContainer tscLowFlags = (TimeSeriesContainer) tscLows.clone();
			tscLowFlags.values = lowFlags;

			
			TimeSeriesMath tsMathLows = new TimeSeriesMath(tscLowFlags);
			path = tsMathLows.getPath();
			dsspath = new DSSPathString (path);
			cpart = dsspath.getCPart();
			cpart = cpart + "-MIN_FLAGS";
			tsMathLows.setParameterPart(cpart);
			tsMathLows.setTimeInterval("IR-MONTH");
			
			//  merge the 2 flags
			
			_tscStageFlags = (TimeSeriesContainer) tscHighFlags.clone();
			int nptsHigh = tscHighFlags.times.length;
			int nptsLow = tscLowFlags.times.length;
			int npts = nptsHigh + nptsLow;
			int[] timeFlags = new int[npts];
			double[] valueFlags = new double[npts]; 
			int ilow = 0;
			int ihigh = 0;
			for (int i = 0; i < npts; i++) {
				if ((ihigh >= nptsHigh) && (ilow >= nptsLow)) {
					System.out.println("ihigh, nptsHigh " + ihigh + " " + nptsHigh);
					System.out.println("ilow,  nptsLow " + ilow + " " + nptsLow);				
					break;
				}
				// switch from high to low
				if ((ilow < nptsLow) && 
						(ihigh >= nptsHigh  ||  tscHighFlags.times[ihigh] >=  tscLowFlags.times[ilow])) {
					// On equal times the low is placed before the high, keeping the merged times
					// ascending.
					timeFlags[i] = tscLowFlags.times[ilow];
					valueFlags[i] = tscLowFlags.values[ilow];
					ilow++;				
				}
				else {
					timeFlags[i] = tscHighFlags.times[ihigh];
					valueFlags[i] = tscHighFlags.values[ihigh];				
					ihigh++;				
				}			
			}
			
			_tscStageFlags.times = timeFlags;
			_tscStageFlags.values = valueFlags;
			_tscStageFlags.numberValues = timeFlags.length;
		
			tsMathStageFlags = new TimeSeriesMath(_tscStageFlags);
			tsMathStageFlags.setParameterPart("STAGE-FLAGS");
			tsMathStageFlags.setTimeInterval("IR-MONTH");
			_dssFile.write(tsMathStageFlags);		

		}
		catch (Exception e) { 
			e.printStackTrace();
			return false;	
		}		

		// Compute the spring peaks
		try {
			tsMathStageFlags.setType("PER-AVER");
			TimeSeriesMath tsmathSpring = (TimeSeriesMath) 
					tsMathStageFlags.transformTimeSeries("1DAY", "", "MAX");
			// Daily maxima screened with 2.5 and 99.0 become _tscSpring, which isSpringTide reads.
			tsmathSpring = (TimeSeriesMath) tsmathSpring.screenWithMaxMin(2.5, 99.0, 99.0, 
					true, 0.0, "");
			tsmathSpring.setParameterPart("STAGE-FLAGS-MAX");
			_dssFile.write(tsmathSpring);
			// save the time series of the spring tide times
			_tscSpring = (TimeSeriesContainer) tsmathSpring.getData();
			
			/// get the negative low flags
			tsMathStageFlags.setType("PER-AVER");
			TimeSeriesMath tsmathSpringMin = (TimeSeriesMath) 
					tsMathStageFlags.transformTimeSeries("1DAY", "", "MIN");
			tsmathSpring = (TimeSeriesMath) tsmathSpringMin.screenWithMaxMin(-2.5, 0, 99.0, 
					true, 0.0, "");
			
			tsmathSpring.setParameterPart("STAGE-FLAGS-MIN");
			_dssFile.write(tsmathSpring);
			
		}
		catch (Exception e) { 
			e.printStackTrace();
			return false; }		

		// collect the lower lows
		int nvalues = tscLows.numberValues;
		nLL = 0;
		for (int i = 0; i < nvalues; i++) {
			if (lowFlags[i] <= TIDE_LOWER_LOW) {
				_lowerLow[nLL] =  stageLow[i];
				_timeLL[nLL] = timesLow[i];
				nLL++;
			}				
		}
		
		// write out lower low time series
		try {
			TimeSeriesContainer tscLowerLow = (TimeSeriesContainer) tscLows.clone();
			int[] newTimes = new int[nLL];
			double[] newValues = new double[nLL];
			System.arraycopy(_timeLL, 0, newTimes, 0, nLL);				
			System.arraycopy(_lowerLow, 0, newValues, 0, nLL);		
			tscLowerLow.values = newValues;
			tscLowerLow.times = newTimes;
			tscLowerLow.numberValues = nLL;
			
			TimeSeriesMath tsMathLowerLow = new TimeSeriesMath(tscLowerLow);
			tsMathLowerLow.setParameterPart("STAGE-LOWER LOW");
			tsMathLowerLow.setTimeInterval("IR-MONTH");
			_dssFile.write(tsMathLowerLow);
			// The shared file is closed here, so a caller that passed it in through setDssfile
			// cannot write to it afterwards.
			_dssFile.close();
		}
		catch (Exception e) { e.printStackTrace();
		return false;}
		
		return true;
		
	}
	
	
	/**
	 * Keeps the series and builds the higher-high and lower-low series in memory; no DSS file is
	 * needed.
	 */
	public void setTimeSeries(TimeSeriesContainer tscStage) {
		
		_tscStage = tscStage;
		findPeaksAndTroughs(_tscStage);				
	}
	
	/**
	 * Despite its name this returns nothing; the results are read afterwards through the
	 * no-argument getHigherHighTimeSeries and getLowerLowTimeSeries.
	 */
	public void getHigherHighTimeSeries(TimeSeriesContainer tscStage) {
		findPeaksAndTroughs(tscStage);
	}
	
	/**
	 * Find the tidal peaks and troughs and store the time series of
	 * higher highs and lower lows
	 * @param tscStage the stage time series
	 * @return true
	 */
	protected boolean findPeaksAndTroughs(TimeSeriesContainer tscStage) {
		// minimum/maximum number of higher high and lower lows
		int nstepsPerDay = 1440/tscStage.interval;
		// Same capacity rule as the full computation: two highs and two lows per day of regular
		// data. A zero interval would divide by zero.
		int msize = 2* tscStage.numberValues/nstepsPerDay;	
		int[] timesHigh = new int[msize];
		double[] stageHigh = new double[msize];
		int[] timesLow = new int[msize];
		double[] stageLow = new double[msize];

		int nsize = tscStage.numberValues;
		
		int iwin = 3;
		
		double currentMax = -10000000.0;
		double currentMin = +10000000.0;
		int idxMax = -1;
		int idxMin = -1;
		int ihighPts = 0;
		int ilowPts = 0;
		for (int i = iwin; i < (nsize-iwin); i++) {
		
			// if potentially a local high		
			if ( (tscStage.values[i-iwin] <  tscStage.values[i]) &&	
			(tscStage.values[i] >  tscStage.values[i+iwin])) {
				// then hunt for the highest
				if (currentMax < tscStage.values[i]) {
					currentMax = tscStage.values[i];
					idxMax = i;					
				}			
			}
			else if ((tscStage.values[i-iwin] > tscStage.values[i]) &&
					(tscStage.values[i] >  tscStage.values[i+iwin]) &&
					(idxMax > 0)) {	
				timesHigh[ihighPts] = tscStage.times[idxMax];
				stageHigh[ihighPts] = tscStage.values[idxMax];				
				ihighPts++;
				idxMax = -1;
				currentMax = -10000000.0;
			}
			
		
			// potential local low
			if ( (tscStage.values[i-iwin] >  tscStage.values[i]) &&	
					(tscStage.values[i] <  tscStage.values[i+iwin])) {
						// then hunt for the lowest
						if (currentMin > tscStage.values[i]) {
							currentMin = tscStage.values[i];
							idxMin = i;					
						}			
			}
			else if ((tscStage.values[i-iwin] < tscStage.values[i]) &&
							(tscStage.values[i] < tscStage.values[i+iwin]) &&
							(idxMin > 0)) {	
				timesLow[ilowPts] = tscStage.times[idxMin];
				stageLow[ilowPts] = tscStage.values[idxMin];				
				ilowPts++;
				idxMin = -1;
				currentMin = 10000000.0;

			}		
		}	

	
		// classify the local highs as higher or lower
		int nhigh = ihighPts;
		// Flags are ints here and there is no spring marking, so every high is 1 or 2 and every
		// low is -1 or -2.
		int[] highFlags = new int[nhigh];
		
		// first value is a special case	
		if (stageHigh[0] > stageHigh[1])	
			highFlags[0] = TIDE_HIGHER_HIGH;
			else
				highFlags[0] = TIDE_LOWER_HIGH;
		
		for (int i = 1; i < nhigh; i++) {
			if (stageHigh[i] > stageHigh[i-1])
				highFlags[i] = TIDE_HIGHER_HIGH;
			else
				highFlags[i] = TIDE_LOWER_HIGH;
		}	
		
		// classify the local lows as lower or lower lows
		int nlow = ilowPts;
		int[] lowFlags = new int[nlow];
		// first value is a special case	
		if (stageLow[0] < stageLow[1])	
			lowFlags[0] = TIDE_LOWER_LOW;
			else
				lowFlags[0] = TIDE_HIGHER_LOW;
		
		for (int i = 1; i < nlow; i++) {
			if (stageLow[i] < stageLow[i-1])
				lowFlags[i] = TIDE_LOWER_LOW;
			else
				lowFlags[i] = TIDE_HIGHER_LOW;
		}		
		// 
		// compute the time series of the higher high times
		//
		int nHigherHigh = 0;
		// A first pass counts the higher highs so the output arrays have exactly that length, and
		// a second pass fills them in time order.
		for (int i = 0; i < nhigh; i++) {			
			if(highFlags[i] == TIDE_HIGHER_HIGH)
				nHigherHigh++;				
			}

		double[] higherHigh = new double[nHigherHigh];
		int[] timeHH = new int[nHigherHigh];

		nHigherHigh = 0;
		for (int i = 0; i < nhigh; i++) {
			
			if(highFlags[i] == TIDE_HIGHER_HIGH) {
				higherHigh[nHigherHigh] = stageHigh[i];
				timeHH[nHigherHigh] = timesHigh[i];
				nHigherHigh++;
			}				
		}
		
		// The clone keeps the stage record's metadata; only the times, values, count, interval and
		// pathname are changed.
		TimeSeriesContainer tscHigherHighs = (TimeSeriesContainer) tscStage.clone();
		tscHigherHighs.times = timeHH;
		tscHigherHighs.values = higherHigh;
		tscHigherHighs.numberValues = nHigherHigh;
		tscHigherHighs.interval = 0;
		
		// The pathname keeps its other parts. Example: C part STAGE with E part 15MIN becomes C
		// part STAGE-HIGHER HIGH with E part IR-MONTH.
		String path = tscHigherHighs.fullName;
		DSSPathString dsspath = new DSSPathString (path);
		dsspath.setCPart("STAGE-HIGHER HIGH");
		dsspath.setEPart("IR-MONTH");
		tscHigherHighs.fullName = dsspath.getPathname();
		
		// Replaces any earlier result, so the getter always returns the latest run.
		_tscHigherHigh = tscHigherHighs;
		
		//
		// compute the times series of the lower lows
		//
		int nLowerLow = 0;
		// The same count-then-fill pattern selects the lows flagged TIDE_LOWER_LOW.
		for (int i = 0; i < nlow; i++) {
			
			if(lowFlags[i] == TIDE_LOWER_LOW) {
					nLowerLow++;
				}						
		}

		double[] lowerLow = new double[nLowerLow];
		int[] timeLL = new int[nLowerLow];

		nLowerLow = 0;
		for (int i = 0; i < nlow; i++) {
			
			if(lowFlags[i] == TIDE_LOWER_LOW) {
				lowerLow[nLowerLow] = stageLow[i];
				timeLL[nLowerLow] = timesLow[i];
				nLowerLow++;
			}						
		}
		
		TimeSeriesContainer tscLowerLows = (TimeSeriesContainer) tscStage.clone();
		tscLowerLows.times = timeLL;
		tscLowerLows.values = lowerLow;
		tscLowerLows.numberValues = nLowerLow;
		tscLowerLows.interval = 0;
		
		path = tscLowerLows.fullName;
		dsspath = new DSSPathString (path);
		dsspath.setCPart("STAGE-LOWER LOW");
		dsspath.setEPart("IR-MONTH");
		tscLowerLows.fullName = dsspath.getPathname();
		
		// Both fields are set before returning true, so both getters are non-null after any call.
		_tscLowerLow = tscLowerLows;
		
		return true;
	}
	
	/**
	 * null until findPeaksAndTroughs has run through setTimeSeries,
	 * getHigherHighTimeSeries(TimeSeriesContainer) or computeTidalDatums().
	 */
	public TimeSeriesContainer getHigherHighTimeSeries() {
		return _tscHigherHigh;
	}

	public TimeSeriesContainer getLowerLowTimeSeries() {
		return _tscLowerLow;
	}
	
	
	
	
/**
 * Opens a file and runs the fixed-record computation. If the open fails, setDssfileName's false is
 * ignored and computeTidalDatums() returns false without reading; the process then exits either
 * way.
 */
public static void main(String[] args){

	
	System.out.println("TidalDatums");
	TidalDatums tidalDatums = new TidalDatums();
	
	tidalDatums.setDssfileName("F:/Franks_Tract_EIR/dsm2_stage_analysis/test.dss");
	
	tidalDatums.computeTidalDatums();
	
	System.exit(0);
}

}
