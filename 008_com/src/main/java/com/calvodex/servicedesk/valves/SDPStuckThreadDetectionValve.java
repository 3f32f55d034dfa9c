/*
 * Tomcat's stuck-thread detection valve, extended to clean up after each request. Once the rest of
 * the pipeline has handled a request, it checks whether a DataAccess transaction is still open on
 * the thread. If one is, it logs the thread, URI and parameters, rolls the transaction back, and
 * answers 500 when the response can still be changed.
 */
package com.calvodex.servicedesk.valves;

import com.adventnet.persistence.DataAccess;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Status;
import javax.transaction.SystemException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.StuckThreadDetectionValve;

public class SDPStuckThreadDetectionValve extends StuckThreadDetectionValve
{
    private Set<Long> newlyStuckThreadIds = null;
    private Set<Long> prevStuckThreadIds = null;
	private static Logger logger = Logger.getLogger(SDPStuckThreadDetectionValve.class.getName());

    @Override
    public void backgroundProcess()
    {
        super.backgroundProcess();
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException
    {
        // The chain runs first, so the check only sees transactions left open once the request is
        // finished.
        super.invoke(request, response);
		try {
			if (DataAccess.getTransactionManager().getStatus() != Status.STATUS_NO_TRANSACTION) {
				logger.log(Level.WARNING, "Found orphan transaction in Thread : {0}", Thread.currentThread().getName());
				logger.log(Level.WARNING, "requestURI : {0}", request.getRequestURI());
				logger.log(Level.WARNING, "parameterMap : {0}", request.getParameterMap());
				// Rolled back so the pooled thread does not carry the open transaction into its
				// next request.
				DataAccess.getTransactionManager().rollback();
				logger.log(Level.INFO, "Rollback done");
				// An error status can only be sent before the response is committed. A committed
				// response keeps what was already sent.
				if (!response.isCommitted()) {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			}
		} catch (SystemException e) {
			// A failure reading the status or rolling back is only printed, and the request is not
			// failed further.
			e.printStackTrace();
		}
    }
}
