/*
 * Wraps java.util.logging so that each message carries a "[sourceClass]:: " tag and goes to the
 * shared "WorkflowLogger" logger. When logToBothFile is true, the message also goes to the logger
 * named after this class. Every public overload fixes a level and default arguments, then funnels
 * into the private five-argument log, which picks the throwable, params or plain JDK call.
 * logOperationInfo reads the current request from APIContext and builds one summary line from it.
 * It loads the bridge implementation by class name to add internal-event details.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WFLogger {

    /**
     * Receives every message; DEFAULT_LOGGER below only gets copies when a caller passes
     * logToBothFile true.
     */
    private static final Logger WORKFLOW_LOGGER = Logger.getLogger("WorkflowLogger");
    private static final Logger DEFAULT_LOGGER = Logger.getLogger(WFLogger.class.getName());

    /**
     * Prefix for every message; a null argument to the constructor shows up as "[null]:: " because
     * string concatenation prints null that way.
     */
    private String sourceClass = "";
	
	public WFLogger(String sourceClass) {
		this.sourceClass = sourceClass;
	}

	/**
	 * Builds and logs one INFO line describing the current API request. For a request on entity
	 * "request", operation GET, entityId 5, no path and userId 7, the result is
	 * "\n------------------ Module : request | Operation : GET | Entity Id : 5 | User : 7.
	 * ------------".
	 */
	public void logOperationInfo() {
		StringBuilder messageBuilder = new StringBuilder();
		APIRequest apiRequest = APIContext.getAPIRequest();
		Long loggedInUserID = null;
		try {
			messageBuilder.append("\n------------------ ");
			String triggeringEntityDetails = null;
			if(apiRequest != null) {
				// The bridge is created reflectively on every call; if the class cannot be loaded
				// or instantiated, the catch below logs it and the partial header is still
				// written.
				WorkFlowInternalBridge wfBridge = (WorkFlowInternalBridge) Class.forName("com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridgeImpl").newInstance();
				Optional<EntityInternalEvent> internalEvent = wfBridge.getEntityInternalEventFromTransObj(apiRequest);
				if(internalEvent.isPresent()) {
					String internalEventAsString = internalEvent.get().getEntityInternalEventForLog();
					// Falls back to toString() when the event's log string is null or blank, so
					// the "Internal Event" field is never empty text.
					internalEventAsString = internalEventAsString != null && !internalEventAsString.isBlank() ? internalEventAsString : internalEvent.get().toString();
					triggeringEntityDetails = internalEvent.get().getTriggeringEntityDetailsForLog();
					messageBuilder.append("Internal Event : ").append(internalEventAsString).append(" | ");
				}
				// A null entity or operation throws here; the catch then logs SEVERE, and only the
				// text built so far is logged at INFO.
				messageBuilder.append("Module : ").append(apiRequest.entity.getName()).append(" | ");
				EntityOperation operation = apiRequest.operation;
				if(apiRequest.convenienceOperationName != null) {
					messageBuilder.append("Convenience Operation : ").append(apiRequest.convenienceOperationName).append(" | ");
				}
				messageBuilder.append("Operation : ").append(operation.name()).append(" | ");
				if(apiRequest.entityId != null) {
					messageBuilder.append("Entity Id : ").append(apiRequest.entityId).append(" | ");
				}
				if(apiRequest.reqPath != null) {
					messageBuilder.append("Path : ").append(apiRequest.reqPath).append(" | ");
				}
				appendAdditionalLogs(messageBuilder, apiRequest);
				loggedInUserID = apiRequest.userId;
			}
			// User resolution order: the request's userId, then ServiceDeskUtil's current user,
			// then the system user.
			if(loggedInUserID == null) {
				loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
				if(loggedInUserID == null) {
					loggedInUserID = ServiceDeskUtil.getInstance().getSystemUser();
				}
			}
			
			// The system user prints as "System"; any other ID prints as the number, or as "null"
			// if every source returned null.
			messageBuilder.append("User : ").append(loggedInUserID != null && loggedInUserID.equals(ServiceDeskUtil.getInstance().getSystemUser()) ? "System" : loggedInUserID).append(".");
			// Details go on a second line only when non-blank; the interface default returns "",
			// so events that do not override it add nothing.
			if(apiRequest != null && triggeringEntityDetails != null && !triggeringEntityDetails.isBlank()) {
				messageBuilder.append("\n------------------ Internal Event Details : ").append(triggeringEntityDetails);
			}
			messageBuilder.append(" ------------");
		}
		catch (Exception e) {
		// The catch does not return, so the line after it still logs whatever was appended before
		// the failure.
		logSevere("Error occurred while printing log message", e);
		}
		
		log(messageBuilder.toString());
	}

	private void appendAdditionalLogs(StringBuilder messageBuilder, APIRequest apiRequest) {
		// These fields are added only when the workflow logger is enabled at FINE. The summary
		// itself is still logged at INFO.
		if(WORKFLOW_LOGGER.isLoggable(Level.FINE)) {
			if(apiRequest.navigationInfo != null) {
				messageBuilder.append("Navigation Info : ").append(apiRequest.navigationInfo).append(" | ");
			}
			if(apiRequest.requestPolicy != null) {
				if(apiRequest.requestPolicy.requestSource != null) {
					messageBuilder.append("Request Source : ").append(apiRequest.requestPolicy.requestSource).append(" | ");
				}
				messageBuilder.append("Is Import : ").append(apiRequest.requestPolicy.isImport).append(" | ");
			}
		}
	}
	
	/**
	 * Overloads without a Level use INFO; those without logToBothFile default it to false.
	 */
	public void log(String message) {
		this.log(Level.INFO, message, null);
	}
	
	public void log(String message, Throwable throwable) {
		this.log(Level.INFO, message, throwable, false);
	}
	
	public void log(String message, Throwable throwable, boolean logToBothFile) {
		this.log(Level.INFO, message, throwable, logToBothFile);
	}
	
	public void log(String message, boolean logToBothFile) {
		// The (Object[]) cast is needed because a bare null would match both the Object[] and the
		// Throwable four-argument overloads, and the call would not compile.
		this.log(Level.INFO, message, (Object[]) null, logToBothFile);
	}
	
	public void log(String message, Object[] params) {
		this.log(Level.INFO, message, params);
	}
	
	public void log(String message, Object param) {
		// A single param is always wrapped, so even a null param yields a one-element array and
		// takes the params branch.
		this.log(Level.INFO, message, new Object[] {param});
	}
	
	public void log(String message, Object param, boolean logToBothFile) {
		this.log(Level.INFO, message, new Object[] {param}, logToBothFile);
	}
	
	public void log(String message, Object[] params, boolean logToBothFile) {
		this.log(Level.INFO, message, params, logToBothFile);
	}
	
	public void log(Level level, String message) {
		// The null resolves to the Object[] overload, since it cannot bind to boolean, and ends in
		// the plain-message branch.
		this.log(level, message, null);
	}
	
	public void log(Level level, String message, boolean logToBothFile) {
		this.log(level, message, (Object[]) null, logToBothFile);
	}

	public void logWarning(String message) {
		this.log(Level.WARNING, message, null);
	}

	public void logWarning(String message, Object param) {
		this.log(Level.WARNING, message, new Object[] {param});
	}

	public void logWarning(String message, Object param, boolean logToBothFile) {
		this.log(Level.WARNING, message, new Object[] {param}, logToBothFile);
	}
	
	public void logWarning(String message, boolean logToBothFile) {
		this.log(Level.WARNING, message, (Object[]) null, logToBothFile);
	}
	
	public void logWarning(String message, Object[] params) {
		this.log(Level.WARNING, message, params);
	}
	
	public void logWarning(String message, Object[] params, boolean logToBothFile) {
		this.log(Level.WARNING, message, params, logToBothFile);
	}
	
	public void logWarning(String message, Throwable throwable) {
		this.log(Level.WARNING, message, throwable, false);
	}

	public void logWarning(String message, Throwable throwable, boolean logToBothFile) {
		this.log(Level.WARNING, message, throwable, logToBothFile);
	}
	
	public void logSevere(String message) {
		this.log(Level.SEVERE, message, null);
	}

	public void logSevere(String message, Object param) {
		this.log(Level.SEVERE, message, new Object[] {param});
	}

	public void logSevere(String message, Object param, boolean logToBothFile) {
		this.log(Level.SEVERE, message, new Object[] {param}, logToBothFile);
	}
	
	public void logSevere(String message, boolean logToBothFile) {
		this.log(Level.SEVERE, message, (Object[]) null, logToBothFile);
	}
	
	public void logSevere(String message, Object[] params) {
		this.log(Level.SEVERE, message, params);
	}
	
	public void logSevere(String message, Object[] params, boolean logToBothFile) {
		this.log(Level.SEVERE, message, params, logToBothFile);
	}
	
	public void logSevere(String message, Throwable throwable) {
		this.log(Level.SEVERE, message, throwable, false);
	}
	
	public void logSevere(String message, Throwable throwable, boolean logToBothFile) {
		this.log(Level.SEVERE, message, throwable, logToBothFile);
	}
	
	public void logFine(String message, Object[] params) {
		this.log(Level.FINE, message, params);
	}
	
	public void logFine(String message, Object[] params, boolean logToBothFile) {
		this.log(Level.FINE, message, params, logToBothFile);
	}
	
	public void logFine(String message) {
		this.log(Level.FINE, message, null);
	}

	public void logFine(String message, Object param) {
		this.log(Level.FINE, message, new Object[] {param});
	}

	public void logFine(String message, Object param, boolean logToBothFile) {
		this.log(Level.FINE, message, new Object[] {param}, logToBothFile);
	}
	
	public void logFine(String message, boolean logToBothFile) {
		this.log(Level.FINE, message, (Object[]) null, logToBothFile);
	}
	
	public void logFine(String message, Throwable throwable) {
		this.log(Level.FINE, message, throwable, false);
	}

	public void logFine(String message, Throwable throwable, boolean logToBothFile) {
		this.log(Level.FINE, message, throwable, logToBothFile);
	}
	
	public void logFiner(String message, Object[] params) {
		this.log(Level.FINER, message, params);
	}
	
	public void logFiner(String message, Object[] params, boolean logToBothFile) {
		this.log(Level.FINER, message, params, logToBothFile);
	}
	
	public void logFiner(String message) {
		this.log(Level.FINER, message, null);
	}

	public void logFiner(String message, Object param) {
		this.log(Level.FINER, message, new Object[] {param});
	}

	public void logFiner(String message, Object param, boolean logToBothFile) {
		this.log(Level.FINER, message, new Object[] {param}, logToBothFile);
	}
	
	public void logFiner(String message, boolean logToBothFile) {
		this.log(Level.FINER, message, (Object[]) null, logToBothFile);
	}
	
	public void logFiner(String message, Throwable throwable) {
		this.log(Level.FINER, message, throwable, false);
	}

	public void logFiner(String message, Throwable throwable, boolean logToBothFile) {
		this.log(Level.FINER, message, throwable, logToBothFile);
	}

	public void log(Level level, String message, Object[] params) {
		this.log(level, message, params, false);
	}

	public void log(Level level, String message, Object[] params, boolean logToBothFile) {
		this.log(level, message, params, null, logToBothFile);
	}
	
	public void log(Level level, String message, Throwable throwable, boolean logToBothFile) {
		// The throwable branch is tested first, so the empty array is ignored when throwable is
		// set. With a null throwable the empty array takes the params branch, and the JDK
		// formatter leaves the message unformatted when there are no parameters.
		this.log(level, message, new Object[] {}, throwable, logToBothFile);
	}

	/**
	 * A null message is dropped without any output. Otherwise the branch order is throwable, then
	 * params, then plain. None of the public overloads pass both params and a throwable.
	 */
	private void log(Level level, String message, Object[] params, Throwable throwable, boolean logToBothFile) {
		if(message != null) {
			message = "[" + this.sourceClass + "]:: " + message;
			if(throwable != null) {
				WORKFLOW_LOGGER.log(level, message, throwable);
				if (logToBothFile) {
					DEFAULT_LOGGER.log(level, message, throwable);
				}
			}
			// Another overloaded method - MessageFormat.format(String, Object[]) is used
			else if (params != null) {
				// Placeholders such as {0} are filled by the formatter. For example, "Rule {0}
				// ran" with params {5} and sourceClass "X" prints "[X]:: Rule 5 ran".
				WORKFLOW_LOGGER.log(level, message, params);
				if (logToBothFile) {
					DEFAULT_LOGGER.log(level, message, params);
				}
			}
			else {
				WORKFLOW_LOGGER.log(level, message);
				if (logToBothFile) {
					DEFAULT_LOGGER.log(level, message);
				}
			}
		}
	}
	
	/**
	 * Returns a new instance on every call; there is no caching per source class.
	 */
	public static WFLogger getLogger (String sourceClass) {
		return new WFLogger(sourceClass);
	}
	
}
