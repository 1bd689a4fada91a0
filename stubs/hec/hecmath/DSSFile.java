/*
 * Stand-in for HEC's DSS library, which no registry here serves: a DSS file kept as plain text.
 * A record is its pathname on one line, then one line per value, "minutes value", the minutes
 * counted from 31DEC1899 0000. Each write saves the whole file; a closed file takes no writes.
 */
package hec.hecmath;

import hec.io.TimeSeriesContainer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DSSFile {
	private static final LocalDate BASE_DATE = LocalDate.of(1899, 12, 31);
	private static final DateTimeFormatter DATE_FORMAT = new DateTimeFormatterBuilder()
			.parseCaseInsensitive().appendPattern("ddMMMyyyy").toFormatter(Locale.ENGLISH);
	private static final Pattern INTERVAL = Pattern.compile("(\\d+)(MIN|HOUR|DAY)");

	private File _file;
	private boolean _closed = false;
	// the records by pathname, in the order they were first written
	private Map<String, TimeSeriesContainer> _records = new LinkedHashMap<String, TimeSeriesContainer>();

	DSSFile(String filename) throws IOException {
		_file = new File(filename);
		if (!_file.exists()) return;
		String path = null;
		List<String> rows = new ArrayList<String>();
		for (String line : Files.readAllLines(_file.toPath())) {
			if (line.startsWith("/")) {
				store(path, rows);
				path = line;
				rows.clear();
			}
			else if (line.trim().length() > 0) rows.add(line.trim());
		}
		store(path, rows);
	}

	private void store(String path, List<String> rows) {
		if (path == null) return;
		TimeSeriesContainer tsc = new TimeSeriesContainer();
		tsc.fullName = path;
		tsc.interval = minutesOf(path.split("/")[5]);
		tsc.numberValues = rows.size();
		tsc.times = new int[rows.size()];
		tsc.values = new double[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			String[] pair = rows.get(i).split("\\s+");
			tsc.times[i] = Integer.parseInt(pair[0]);
			tsc.values[i] = Double.parseDouble(pair[1]);
		}
		_records.put(path, tsc);
	}

	/**
	 * The minutes of an E part such as 15MIN, 1HOUR or 1DAY; 0 for an irregular one (IR-MONTH).
	 */
	static int minutesOf(String epart) {
		Matcher m = INTERVAL.matcher(epart);
		if (!m.matches()) return 0;
		int n = Integer.parseInt(m.group(1));
		if (m.group(2).equals("HOUR")) return n * 60;
		if (m.group(2).equals("DAY")) return n * 1440;
		return n;
	}

	// "01JAN1990 0000" as minutes from 31DEC1899 0000; 2400 is the end of the day
	private static int minutes(String date) {
		String[] parts = date.trim().split("\\s+");
		long days = ChronoUnit.DAYS.between(BASE_DATE, LocalDate.parse(parts[0], DATE_FORMAT));
		int hhmm = Integer.parseInt(parts[1]);
		return (int) (days * 1440 + hhmm / 100 * 60 + hhmm % 100);
	}

	/**
	 * The record stored under pathname, with only its values from start to end.
	 */
	public TimeSeriesMath read(String pathname, String start, String end) throws IOException {
		TimeSeriesContainer stored = _records.get(pathname);
		if (stored == null) throw new IOException("No record " + pathname + " in " + _file);
		int startTime = minutes(start);
		int endTime = minutes(end);
		TimeSeriesContainer tsc = (TimeSeriesContainer) stored.clone();
		int n = 0;
		for (int i = 0; i < stored.numberValues; i++) {
			if ((stored.times[i] >= startTime) && (stored.times[i] <= endTime)) {
				tsc.times[n] = stored.times[i];
				tsc.values[n] = stored.values[i];
				n++;
			}
		}
		tsc.numberValues = n;
		tsc.times = Arrays.copyOf(tsc.times, n);
		tsc.values = Arrays.copyOf(tsc.values, n);
		return new TimeSeriesMath(tsc);
	}

	/**
	 * Stores the series under its fullName, replacing a record of that name, and saves the file.
	 */
	public void write(TimeSeriesContainer tsc) throws IOException {
		if (_closed) throw new IOException(_file + " is closed");
		TimeSeriesContainer stored = (TimeSeriesContainer) tsc.clone();
		stored.interval = minutesOf(tsc.fullName.split("/")[5]);
		_records.put(tsc.fullName, stored);
		List<String> lines = new ArrayList<String>();
		for (TimeSeriesContainer record : _records.values()) {
			lines.add(record.fullName);
			for (int i = 0; i < record.numberValues; i++)
				lines.add(record.times[i] + " " + record.values[i]);
		}
		Files.write(_file.toPath(), lines);
	}

	public void write(TimeSeriesMath tsMath) throws IOException {
		write(tsMath.getContainer());
	}

	// Each write saves the file, so nothing is left open to release.
	public void close() {
		_closed = true;
	}
}
