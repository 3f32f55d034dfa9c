// Stand-in for the framework's PostgreSQL backup host (the database adapter's backup handler): pg_dump of the database into
// <folder>/database/ with the product's version (version.handler in conf/backup_restore.conf) beside it, the folder packed with 7z
// and the archive password into <folder>/<archive>, then the product's backup hook (conf/backup_restore.conf).
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupRestoreSanityChecker;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.mfw.VersionHandler;
import com.zoho.framework.utils.archive.SevenZipUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostgresBackupHandler implements BackupHandler {
    private static final Logger LOGGER = Logger.getLogger(PostgresBackupHandler.class.getName());
    public static final String DUMP_FOLDER = "database";
    public static final String VERSION_FILE = "version.txt";

    /**
     * Only dump backups: the database is not the bundled one, so its files are not ours to copy.
     */
    @Override
    public boolean isValid(Properties backupProps) {
        String contentType = backupProps.getProperty("backup.content.type", "dump");
        return "dump".equalsIgnoreCase(contentType);
    }

    @Override
    public BackupResult doBackup(BackupDBParams params) throws Exception {
        BackupResult result = new BackupResult();
        result.setStartTime(System.currentTimeMillis());
        result.setBackupFolder(params.backupFolder.getAbsolutePath());
        result.setBackupFile(params.zipFileName);
        File dumpDir = new File(params.backupFolder, DUMP_FOLDER);
        dumpDir.mkdirs();
        File dump = new File(dumpDir, "database.sql");
        // No extension in the dump (--extension names only the built-in plpgsql, which pg_dump never writes):
        // pg_trgm is the superuser's (scripts/postgres.sh), and the database user could not drop it on restore.
        run(Arrays.asList("pg_dump", "--clean", "--if-exists", "--no-owner", "--extension=plpgsql", "-f", dump.getAbsolutePath()));
        VersionHandler version = versionHandler();
        if (version != null) {
            java.nio.file.Files.writeString(new File(dumpDir, VERSION_FILE).toPath(), version.getCurrentVersion());
        }
        result.getFilesToBeCleaned().add(dumpDir.getAbsolutePath());
        File archive = new File(params.backupFolder, params.zipFileName);
        if (SevenZipUtils.zip(params.backupFolder, params.zipFileName, "7z", params.backupFolder, false, true, null,
                Arrays.asList(params.zipFileName), params.archivePassword, null) != 0) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING);
        }
        BackupRestoreSanityChecker checker = sanityChecker();
        boolean checked = checker == null || checker.checkBackup(result);
        result.setEndTime(System.currentTimeMillis());
        result.setBackupStatus(checked && archive.isFile() ? BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED
                : BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED);
        return result;
    }

    @Override
    public void doCleanup(List<String> filesToBeCleaned) {
        for (String name : filesToBeCleaned) {
            delete(new File(name));
        }
    }

    /**
     * Loads <dumpFolder>/database.sql into the database.
     */
    public void restore(File dumpFolder) throws Exception {
        File dump = new File(dumpFolder, "database.sql");
        if (!dump.isFile()) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_RESTORE);
        }
        File versionFile = new File(dumpFolder, VERSION_FILE);
        VersionHandler version = versionHandler();
        if (version != null && versionFile.isFile() && !version.isCompatible(java.nio.file.Files.readString(versionFile.toPath()).trim())) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_RESTORE,
                    new Exception("The backup's version " + java.nio.file.Files.readString(versionFile.toPath()).trim() + " is not compatible"));
        }
        run(Arrays.asList("psql", "-q", "-v", "ON_ERROR_STOP=1", "-f", dump.getAbsolutePath()));
    }

    /**
     * The product's backup and restore hook, sanity.checker in conf/backup_restore.conf.
     */
    public static BackupRestoreSanityChecker sanityChecker() throws Exception {
        String className = hooks().getProperty("sanity.checker");
        return className == null ? null
                : (BackupRestoreSanityChecker) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    }

    /**
     * The product's version of a backup, version.handler in conf/backup_restore.conf.
     */
    public static VersionHandler versionHandler() throws Exception {
        String className = hooks().getProperty("version.handler");
        return className == null ? null : (VersionHandler) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    }

    public static Properties hooks() throws Exception {
        Properties props = new Properties();
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "backup_restore.conf");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    /**
     * Runs a PostgreSQL client against the database of conf/database_params.conf.
     */
    private static void run(List<String> command) throws Exception {
        Properties db = new Properties();
        File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "database_params.conf");
        try (InputStream in = new FileInputStream(conf)) {
            db.load(in);
        }
        // jdbc:postgresql://host:port/database
        String[] url = db.getProperty("url").replaceFirst("^jdbc:postgresql://", "").split("[:/?]");
        List<String> full = new ArrayList<>(command);
        full.addAll(Arrays.asList("-h", url[0], "-p", url[1], "-U", db.getProperty("username"), "-d", url[2]));
        ProcessBuilder builder = new ProcessBuilder(full).redirectErrorStream(true);
        builder.environment().put("PGPASSWORD", CryptoUtil.decrypt(db.getProperty("password")));
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            LOGGER.log(Level.SEVERE, output);
            throw new BackupRestoreException(command.get(0).equals("psql") ? BackupErrors.PROBLEM_WHILE_RESTORE
                    : BackupErrors.PROBLEM_WHILE_BACKUP, new Exception(output));
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
