// Part of the persistence stand-in (com.adventnet.persistence): the transactions of DataAccess.getTransactionManager().
// begin() binds a connection (auto-commit off) to the thread; DataAccess and RelationalAPI work on it
// until commit() or rollback() ends it.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

public class TransactionManagerImpl implements TransactionManager {
    private static final Logger LOGGER = Logger.getLogger(TransactionManagerImpl.class.getName());
    static final TransactionManagerImpl INSTANCE = new TransactionManagerImpl();
    private static final ThreadLocal<ConnectionTransaction> CURRENT = new ThreadLocal<>();

    /** A transaction: one connection of one thread. */
    static final class ConnectionTransaction implements Transaction {
        final Connection connection;
        boolean rollbackOnly;
        final java.util.Set<String> written = new java.util.LinkedHashSet<>();

        ConnectionTransaction(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void commit() throws RollbackException, SystemException {
            INSTANCE.end(this, !rollbackOnly);
            if (rollbackOnly) {
                throw new RollbackException("The transaction was marked for rollback");
            }
        }

        @Override
        public void rollback() throws SystemException {
            INSTANCE.end(this, false);
        }

        @Override
        public void setRollbackOnly() {
            rollbackOnly = true;
        }

        @Override
        public int getStatus() {
            return rollbackOnly ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
        }

        @Override
        public boolean delistResource(XAResource resource, int flag) {
            return false;
        }

        @Override
        public boolean enlistResource(XAResource resource) {
            return false;
        }

        @Override
        public void registerSynchronization(Synchronization sync) {
            throw new UnsupportedOperationException("Synchronizations are not supported");
        }
    }

    /** Keeps the tables written in the thread's transaction, whose cached values are dropped again as it ends. */
    public static void noteWritten(java.util.Collection<String> tableNames) {
        ConnectionTransaction tx = CURRENT.get();
        if (tx != null) {
            tx.written.addAll(tableNames);
        }
    }

    /** The connection of the thread's transaction, or null when there is none. */
    static Connection currentConnection() {
        ConnectionTransaction tx = CURRENT.get();
        return tx == null ? null : tx.connection;
    }

    private void end(ConnectionTransaction tx, boolean commit) throws SystemException {
        if (CURRENT.get() == tx) {
            CURRENT.remove();
        }
        try {
            if (commit) {
                tx.connection.commit();
            } else {
                tx.connection.rollback();
            }
        } catch (SQLException e) {
            throw (SystemException) new SystemException(e.getMessage()).initCause(e);
        } finally {
            try {
                tx.connection.close();
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Cannot close the connection of a transaction", e);
            }
            com.adventnet.persistence.cache.CacheManager.tablesChanged(tx.written);
        }
    }

    @Override
    public void begin() throws NotSupportedException, SystemException {
        if (CURRENT.get() != null) {
            throw new NotSupportedException("A transaction is already active in this thread");
        }
        try {
            Connection conn = RelationalAPI.getInstance().getConnection();
            conn.setAutoCommit(false);
            CURRENT.set(new ConnectionTransaction(conn));
        } catch (SQLException e) {
            throw (SystemException) new SystemException(e.getMessage()).initCause(e);
        }
    }

    @Override
    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
        ConnectionTransaction tx = CURRENT.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction is active in this thread");
        }
        tx.commit();
    }

    @Override
    public void rollback() throws SystemException {
        ConnectionTransaction tx = CURRENT.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction is active in this thread");
        }
        tx.rollback();
    }

    @Override
    public void setRollbackOnly() {
        ConnectionTransaction tx = CURRENT.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction is active in this thread");
        }
        tx.setRollbackOnly();
    }

    @Override
    public int getStatus() {
        ConnectionTransaction tx = CURRENT.get();
        return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
    }

    @Override
    public Transaction getTransaction() {
        return CURRENT.get();
    }

    @Override
    public Transaction suspend() {
        ConnectionTransaction tx = CURRENT.get();
        CURRENT.remove();
        return tx;
    }

    @Override
    public void resume(Transaction tx) throws InvalidTransactionException {
        if (tx != null && !(tx instanceof ConnectionTransaction)) {
            throw new InvalidTransactionException("Not a transaction of this manager");
        }
        if (tx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set((ConnectionTransaction) tx);
        }
    }

    @Override
    public void setTransactionTimeout(int seconds) {
        // the database's own statement timeout applies
    }
}
