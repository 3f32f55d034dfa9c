/*
 * Wraps a caller-supplied unit of work in a new transaction from the DataAccess transaction
 * manager, committing when it completes and rolling back when it throws; the optional handler then
 * sees the exception, which is rethrown.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataAccess;
import javax.transaction.Status;

public class SDTxHandler {
	
	public static void runInTransaction(Transaction tx) throws Exception {
		runInTransaction(tx, null);
	}
	
	public static void runInTransaction(Transaction tx, ErrorHandler eh) throws Exception {
		int status = -1;
		// Throws unless no transaction is active, so calls cannot nest.
		if ((status = DataAccess.getTransactionManager().getStatus()) != Status.STATUS_NO_TRANSACTION) {
			throw new RuntimeException("Txn status invalid : "+status);
		}
		DataAccess.getTransactionManager().begin();
		try {
			tx.execute();
			DataAccess.getTransactionManager().commit();
		} catch (Exception e) {
			// Reached also when commit fails; the handler sees the exception after any rollback
			// still needed, and it is rethrown anyway.
			if (DataAccess.getTransactionManager().getStatus() != Status.STATUS_NO_TRANSACTION) {
				DataAccess.getTransactionManager().rollback();
			}
			// An exception thrown by the handler propagates instead of the original.
			if (eh != null) eh.handle(e);
			throw e;
		}
	}
	
	public static interface Transaction {
		public void execute() throws Exception;
	}
	
	public static interface ErrorHandler {
		public void handle(Exception e);
	}
}
