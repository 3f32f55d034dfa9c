package com.calvodex.servicedesk.tools;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Restores the file part of a backup, as BackupUtil.doFileBackup packs it: files under their
 * paths below the server home, and each "<folder>.zip" holding one folder (fileAttachments goes
 * back to the configured attachment path).
 */
public class RestoreUtil {
	private static final Logger LOGGER = Logger.getLogger(RestoreUtil.class.getName());
	private static RestoreUtil restoreUtil = null;

	public static synchronized RestoreUtil getInstance() {
		if (restoreUtil == null) {
			restoreUtil = new RestoreUtil();
		}
		return restoreUtil;
	}

	/**
	 * Unpacks the archive with the restore's password and puts its files in place; false when the
	 * archive cannot be opened or a file cannot be written.
	 */
	public boolean doRestore(String backupZipFileName) throws Exception {
		String rootDir = SDDataManager.getInstance().getRootDir();
		File work = new File(rootDir, "FileRestore");
		// FileList.txt names the parts without their folder: they stand beside the archive restored.
		File archive = new File(backupZipFileName);
		if (!archive.isAbsolute() && Restore.pathOfFile != null) {
			archive = new File(new File(Restore.pathOfFile).getAbsoluteFile().getParentFile(), backupZipFileName);
		}
		try {
			if (SevenZipUtils.unZip(archive, work, null, null, Restore.password) != 0) {
				LOGGER.log(Level.SEVERE, "Unable to open the file backup {0}", backupZipFileName);
				return false;
			}
			Path base = work.toPath();
			try (Stream<Path> walk = Files.walk(base)) {
				for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
					String name = base.relativize(file).toString();
					if ("backup_info.xml".equals(name) || "FileList.txt".equals(name)) {
						continue;
					}
					if (name.endsWith(".zip") && !name.contains(File.separator)) {
						String target = "fileAttachments.zip".equals(name) ? new File(BackupUtil.getFileAttachmentPath()).getPath() : rootDir;
						unzip(file.toFile(), new File(target));
					} else {
						Path dest = new File(rootDir, name).toPath();
						Files.createDirectories(dest.getParent());
						Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			LOGGER.log(Level.INFO, "Files restored from {0}", backupZipFileName);
			return true;
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Problem while restoring the files of " + backupZipFileName, e);
			return false;
		} finally {
			deleteDir(work);
		}
	}

	private static void unzip(File zip, File destination) throws IOException {
		Path base = destination.getCanonicalFile().toPath();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				Path dest = base.resolve(entry.getName()).normalize();
				if (!dest.startsWith(base)) {
					throw new IOException("Entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(dest);
				} else {
					Files.createDirectories(dest.getParent());
					Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static void deleteDir(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		file.delete();
	}
}
