package com.adventnet.servicedesk.tools;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of a tool that runs without the server: to its own file when one is named (appended or
 * new), to the console when asked, and always to java.util.logging.
 */
public class StandaloneLogger {
	private static final Logger LOGGER = Logger.getLogger(StandaloneLogger.class.getName());
	private final String fileName;
	private final boolean append;
	private final boolean console;
	private boolean written;

	public StandaloneLogger(String fileName, boolean append, boolean console) {
		this.fileName = fileName;
		this.append = append;
		this.console = console;
	}

	public void log(Level level, String message) {
		LOGGER.log(level, message);
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + level + " " + message;
		if (console) {
			System.out.println(line);
		}
		if (fileName != null) {
			try (PrintWriter out = new PrintWriter(new FileWriter(fileName, append || written))) {
				out.println(line);
				written = true;
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Cannot write " + fileName, e);
			}
		}
	}
}
