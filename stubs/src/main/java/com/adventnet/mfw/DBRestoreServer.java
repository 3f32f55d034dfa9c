// Stand-in for the framework's server as the restore tool drives it (Starter.getNewServerClassInstance()): unpacks the
// archive with the password that the product's password hook gives, loads the database dump, then runs the product's restore hook.
package com.adventnet.mfw;

import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupRestoreSanityChecker;
import com.adventnet.db.adapter.RestoreDBParams;
import com.adventnet.db.adapter.RestoreResult;
import com.adventnet.db.adapter.postgres.PostgresBackupHandler;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.framework.utils.archive.SevenZipUtils;
import com.zoho.mickey.crypto.PasswordProvider;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBRestoreServer implements ServerInterface {
    private static final Logger LOGGER = Logger.getLogger(DBRestoreServer.class.getName());

    @Override
    public void restoreDB(String backupFile, String password) throws Exception {
        String providerName = PostgresBackupHandler.hooks().getProperty("password.provider");
        if (providerName != null) {
            PasswordProvider provider = (PasswordProvider) Class.forName(providerName.trim()).getDeclaredConstructor().newInstance();
            password = provider.getPassword(new RestoreDBParams(password));
        }
        File work = new File(System.getProperty("server.home", "."), "tmp" + File.separator + "restore_" + System.currentTimeMillis());
        try {
            if (SevenZipUtils.unZip(new File(backupFile), work, null, null, password) != 0) {
                throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_UNZIPPING);
            }
            new PostgresBackupHandler().restore(new File(work, PostgresBackupHandler.DUMP_FOLDER));
            LOGGER.log(Level.INFO, "Database restored from {0}", backupFile);
            // The restored database is opened for the product's hook, as the framework's server does.
            PersistenceInitializer.initializeDB(new File(System.getProperty("server.home", "."), "conf").getPath());
            RestoreResult result = new RestoreResult();
            result.setBackupFile(backupFile);
            BackupRestoreSanityChecker checker = PostgresBackupHandler.sanityChecker();
            if (checker != null && !checker.checkRestore(result)) {
                LOGGER.log(Level.WARNING, "The restore hook reported a failure for {0}", backupFile);
            }
        } finally {
            new PostgresBackupHandler().doCleanup(java.util.List.of(work.getAbsolutePath()));
        }
    }
}
