/*
 * Keeps one process-wide logger, created when the class loads, that mirrors messages to standard
 * output and to a file named from the start time. log adds a timestamp and a newline, while print
 * writes the raw text. Both always reach standard output but stop writing to the file once it
 * reaches MAX_LOG_SIZE bytes.
 */
package app.support;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EventLogger {

	private static final long MAX_LOG_SIZE = 100000000;
	/**
	 * Built during class initialisation, so the file is created on first use of the class even if
	 * log is never called.
	 */
	private static EventLogger INSTANCE = new EventLogger("log-mgw-");
	
	static File logFile;
	
	PrintWriter writer;
	
	private EventLogger(String prefixFile) {
		try {
			StringBuffer fileMgwName = new StringBuffer(prefixFile);
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			String dateExtension = dateFormat.format(Calendar.getInstance().getTime());
			fileMgwName.append(dateExtension);
			fileMgwName.append(".log");
			logFile = new File(fileMgwName.toString());

			writer = new PrintWriter(logFile, "UTF-8");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static EventLogger getInstance() {
		return INSTANCE;
	}
	
	public void log(String data) {
		DateFormat timestamp = new SimpleDateFormat("yyMMdd - HH:mm:ss");
		String dateExtension = timestamp.format(Calendar.getInstance().getTime());
		System.out.println(dateExtension + " /> " + data);
		if (logFile.exists() && logFile.length() < MAX_LOG_SIZE) {
			writer.println(dateExtension + " /> " + data);
			writer.flush();
		}		
	}
	
	public void print(String data) {
		DateFormat timestamp = new SimpleDateFormat("yyMMdd - HH:mm:ss");
		// The formatted time is discarded, so print output carries no timestamp or newline.
		timestamp.format(Calendar.getInstance().getTime());
		System.out.print(data);
		if (logFile.exists() && logFile.length() < MAX_LOG_SIZE) {
			writer.print(data);
			writer.flush();
		}		
	}
	

	/**
	 * INSTANCE stays reachable after this, and a closed PrintWriter does not throw, so later file
	 * writes are lost while console output continues.
	 */
	public void close() {
		if (writer != null)
			writer.close();
	}

}
