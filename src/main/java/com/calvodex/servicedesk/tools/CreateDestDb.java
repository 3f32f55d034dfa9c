package com.calvodex.servicedesk.tools;

/**
 * The destination-database tool of the database migration: whether it runs on the console or in
 * its window (CreateDestDbGUI).
 */
public class CreateDestDb {
	public static boolean isConsole = true;
}
