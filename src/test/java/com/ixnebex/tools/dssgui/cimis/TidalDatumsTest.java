package com.ixnebex.tools.dssgui.cimis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hec.hecmath.DSS;
import hec.io.TimeSeriesContainer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TidalDatumsTest {
	static final String PATH_START = "/DSM2-HYDRO-6.2+CHAN/134_7627-MEAN REMOVED/";
	// 01JAN1990 0000 in minutes from 31DEC1899 0000
	static final int START = 47337120;
	static final int DAY = 1440;

	@TempDir
	Path _dir;

	/**
	 * Days of 15-minute stage from 01JAN1990: a 12.42 h cosine whose amplitude varies over the
	 * 14.77-day spring-neap cycle (spring at day 0 and 14.77, neap at 7.4), plus a 23.93 h cosine
	 * of the given amplitude. It stays above 0.
	 */
	static TimeSeriesContainer tide(int days, double diurnal) {
		int n = days * 96;
		TimeSeriesContainer tsc = new TimeSeriesContainer();
		tsc.fullName = PATH_START + "STAGE//15MIN/+2005EXISTING/";
		tsc.interval = 15;
		tsc.numberValues = n;
		tsc.times = new int[n];
		tsc.values = new double[n];
		for (int i = 0; i < n; i++) {
			double hours = i / 4.0;
			double amplitude = 1.0 + 0.3 * Math.cos(2 * Math.PI * hours / (14.77 * 24));
			tsc.times[i] = START + 15 * i;
			tsc.values[i] = 3.0 + amplitude * Math.cos(2 * Math.PI * hours / 12.42)
					+ diurnal * Math.cos(2 * Math.PI * hours / 23.93);
		}
		return tsc;
	}

	static TimeSeriesContainer record(String file, String cpart, String epart) throws Exception {
		String path = PATH_START + cpart + "//" + epart + "/+2005EXISTING/";
		return DSS.open(file).read(path, "01JAN1990 0000", "01JUN2003 2400").getContainer();
	}

	/**
	 * The extremes ascend in time, and each is the stage at its time and its highest (sign 1) or
	 * lowest (sign -1) value within 45 minutes.
	 */
	static void assertExtremes(TimeSeriesContainer stage, TimeSeriesContainer extremes, int sign) {
		assertTrue(extremes.numberValues > 10);
		for (int i = 0; i < extremes.numberValues; i++) {
			if (i > 0) assertTrue(extremes.times[i] > extremes.times[i - 1]);
			int k = (extremes.times[i] - START) / 15;
			assertEquals(stage.values[k], extremes.values[i]);
			for (int j = k - 3; j <= k + 3; j++)
				assertTrue(sign * stage.values[k] >= sign * stage.values[j]);
		}
	}

	// computed on a new file, which then holds the records
	TidalDatums computed(String file, TimeSeriesContainer stage, boolean higherHigh) {
		TidalDatums tidalDatums = new TidalDatums();
		assertTrue(tidalDatums.setDssfileName(file));
		if (higherHigh) assertTrue(tidalDatums.computeHigherHigh(stage));
		else assertTrue(tidalDatums.computeTidalDatums(stage));
		return tidalDatums;
	}

	// the records that computeTidalDatums(stage) or computeHigherHigh(stage) writes to a new file
	void assertRecordsWritten(String name, double diurnal, boolean higherHigh) throws Exception {
		String file = _dir.resolve(name).toString();
		TimeSeriesContainer stage = tide(30, diurnal);
		computed(file, stage, higherHigh);
		TimeSeriesContainer highs = record(file, "STAGE-MAX_Peaks", "IR-MONTH");
		TimeSeriesContainer lows = record(file, "STAGE-MIN_Peaks", "IR-MONTH");
		assertExtremes(stage, highs, 1);
		assertExtremes(stage, lows, -1);
		assertEquals(highs.numberValues + lows.numberValues, record(file, "STAGE-FLAGS", "IR-MONTH").numberValues);
		assertEquals(START, record(file, "STAGE-FLAGS-MAX", "1DAY").times[0]);
		TimeSeriesContainer dailyMin = record(file, "STAGE-FLAGS-MIN", "1DAY");
		assertEquals(START, dailyMin.times[0]);
		// each full day has a lower low
		assertEquals(-2, dailyMin.values[2]);
		assertExtremes(stage, record(file, "STAGE-LOWER LOW", "IR-MONTH"), -1);
	}

	@Test
	void mainWritesTheHigherHighsAndLowerLowsOfTheStageRecord() throws Exception {
		Path file = _dir.resolve("F:/Franks_Tract_EIR/dsm2_stage_analysis/test.dss");
		Files.createDirectories(file.getParent());
		TimeSeriesContainer stage = tide(30, 0.6);
		DSS.open(file.toString()).write(stage);
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				TidalDatums.class.getName()).directory(_dir.toFile()).inheritIO().start();
		assertEquals(0, process.waitFor());
		assertExtremes(stage, record(file.toString(), "STAGE-HIGHER HIGH", "IR-MONTH"), 1);
		assertExtremes(stage, record(file.toString(), "STAGE-LOWER LOW", "IR-MONTH"), -1);
	}

	@Test
	void computeTidalDatumsWritesItsRecords() throws Exception {
		assertRecordsWritten("datums.dss", 0.6, false);
		// a weak diurnal part gives runs of falling lows: more lower lows than days
		assertRecordsWritten("semidiurnal.dss", 0.3, false);
		assertFalse(new TidalDatums().setDssfileName(""));
	}

	@Test
	void tidalDatumFlagIsTheRoundedFlagOfTheFirstExtremeInTheWindow() throws Exception {
		String file = _dir.resolve("flags.dss").toString();
		TidalDatums tidalDatums = computed(file, tide(30, 0.6), false);
		TimeSeriesContainer flags = record(file, "STAGE-FLAGS", "IR-MONTH");
		int lowerLow = 0;
		while (flags.values[lowerLow] != -2) lowerLow++;
		int higherHigh = 0;
		while (flags.values[higherHigh] != 2) higherHigh++;
		int last = flags.numberValues - 1;

		assertEquals(-2, tidalDatums.getTidalDatumFlag(flags.times[lowerLow] - 60, flags.times[lowerLow] + 60));
		assertEquals(2, tidalDatums.getTidalDatumFlag(flags.times[higherHigh], flags.times[higherHigh]));
		assertEquals(0, tidalDatums.getTidalDatumFlag(flags.times[lowerLow] + 1, flags.times[lowerLow] + 60));
		assertEquals(Math.round(flags.values[last]), tidalDatums.getTidalDatumFlag(flags.times[last], flags.times[last] + 60));
		assertEquals(0, tidalDatums.getTidalDatumFlag(flags.times[last] + 1, flags.times[last] + 60));
		assertEquals(0, new TidalDatums().getTidalDatumFlag(START, START + DAY));
	}

	@Test
	void springTideOnTheDaysAroundTheLargestHigherHigh() throws Exception {
		TidalDatums tidalDatums = computed(_dir.resolve("spring.dss").toString(), tide(30, 0.6), false);
		assertTrue(tidalDatums.isSpringTide(START + 14 * DAY + 720));
		assertFalse(tidalDatums.isSpringTide(START + 7 * DAY + 720));
		// a day end is a stamp of the daily series
		assertTrue(tidalDatums.isSpringTide(START + 14 * DAY));
		// the first stamp and times after the last lie outside the daily series
		assertFalse(tidalDatums.isSpringTide(START));
		assertFalse(tidalDatums.isSpringTide(START + 40 * DAY));
		// ending two days after that peak, the record has too few highs after it to mark it
		tidalDatums = computed(_dir.resolve("short.dss").toString(), tide(17, 0.6), false);
		assertFalse(tidalDatums.isSpringTide(START + 14 * DAY + 720));
	}

	@Test
	void computeHigherHighWritesItsRecords() throws Exception {
		assertRecordsWritten("higher.dss", 0.6, true);
	}

	// setTimeSeries(stage) and getHigherHighTimeSeries(stage) both find the extremes in memory
	@Test
	void setTimeSeriesKeepsOnlyRealExtremes() {
		TimeSeriesContainer stage = tide(30, 0.6);
		TidalDatums tidalDatums = new TidalDatums();
		tidalDatums.setTimeSeries(stage);
		assertExtremes(stage, tidalDatums.getHigherHighTimeSeries(), 1);
		assertExtremes(stage, tidalDatums.getLowerLowTimeSeries(), -1);
		TidalDatums given = new TidalDatums();
		given.getHigherHighTimeSeries(stage);
		assertExtremes(stage, given.getHigherHighTimeSeries(), 1);
	}
}
