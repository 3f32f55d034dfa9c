package com.calvodex.servicedesk.ssl.framework.server.fileaccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * The file operations of the SSL certificate import (its workspace, the keystores it writes and
 * the trust store folders), by path.
 */
public class FileAccessAPI {

	private static final Logger LOGGER = Logger.getLogger(FileAccessAPI.class.getName());

	private static FileAccessAPI fileAccessAPI = null;

	public static synchronized FileAccessAPI getInstance() {
		if (fileAccessAPI == null) {
			fileAccessAPI = new FileAccessAPI();
		}
		return fileAccessAPI;
	}

	/** Copies the file over the destination, making its folder; true when copied. */
	public Boolean copyFile(String sourcePath, String destinationPath) throws IOException {
		File destination = new File(destinationPath);
		if (destination.getParentFile() != null) {
			destination.getParentFile().mkdirs();
		}
		Files.copy(new File(sourcePath).toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return destination.isFile();
	}

	public boolean createDirectory(String path) {
		File directory = new File(path);
		return directory.isDirectory() || directory.mkdirs();
	}

	public boolean createNewFile(String path) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		return file.createNewFile();
	}

	public boolean deleteDirectory(String path) {
		File directory = new File(path);
		if (!directory.exists()) {
			return true;
		}
		try {
			FileUtils.deleteDirectory(directory);
			return true;
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Unable to delete the directory " + path, e);
			return false;
		}
	}

	public boolean deleteFile(String path) {
		File file = new File(path);
		return !file.exists() || file.delete();
	}

	public boolean isDirectory(String path) {
		return new File(path).isDirectory();
	}

	public InputStream readFile(String path) throws Exception {
		return new FileInputStream(path);
	}

	/** The paths of the files under the folder, at any depth, that the filter takes (all when none). */
	public ArrayList<String> getFilesListWithRecursion(String path, FilenameFilter filter) {
		ArrayList<String> files = new ArrayList<String>();
		File[] entries = new File(path).listFiles();
		if (entries == null) {
			return files;
		}
		for (File entry : entries) {
			if (entry.isDirectory()) {
				files.addAll(getFilesListWithRecursion(entry.getPath(), filter));
			} else if (filter == null || filter.accept(entry.getParentFile(), entry.getName())) {
				files.add(entry.getPath());
			}
		}
		return files;
	}
}
