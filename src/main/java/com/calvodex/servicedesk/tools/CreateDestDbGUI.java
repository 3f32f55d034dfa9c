package com.calvodex.servicedesk.tools;

import javax.swing.JFrame;

/**
 * The window of the destination-database tool: whether the whole server moves with the database,
 * and the window the migration summary replaces.
 */
public class CreateDestDbGUI {
	public static boolean isServerMigration = false;
	public static JFrame frame = null;
}
