package com.adventnet.servicedesk.utils;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The file events that the cluster's file replication copies to the other nodes: paths relative to
 * the replicated folders (inline images, archive), and created, renamed and deleted files.
 */
public class ReplicationUtil
{
	private static Logger logger = Logger.getLogger(ReplicationUtil.class.getName());

	/** The part of the path from the inlineimages folder on, or the path itself when it has none. */
	public static String pathFromInlineImagesDir(String path)
	{
		return pathFrom(path, "inlineimages");
	}

	/** The part of the path from the archive folder on, or the path itself when it has none. */
	public static String pathFromArchiveDir(String path)
	{
		return pathFrom(path, "archive");
	}

	public static void logFileCreation(String module, String path)
	{
		logger.log(Level.FINE, "File created in {0}: {1}", new Object[]{module, path});
	}

	public static void logFileRename(String module, String oldPath, String newPath)
	{
		logger.log(Level.FINE, "File renamed in {0}: {1} to {2}", new Object[]{module, oldPath, newPath});
	}

	public static void logFileDeletion(String module, String path)
	{
		logger.log(Level.FINE, "File deleted in {0}: {1}", new Object[]{module, path});
	}

	private static String pathFrom(String path, String folder)
	{
		String marker = File.separator + folder;
		int index = path.indexOf(marker);
		return index < 0 ? path : path.substring(index + 1);
	}
}
