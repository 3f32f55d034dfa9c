package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Serves the v3 API at /api/v3/entity[/id[/sub-entity[/id ...]]][/_operation]: GET reads (a list
 * without an id, its list_info in input_data), POST adds, PUT updates and DELETE deletes; the
 * input is the input_data parameter (or a JSON body). The path names the entity in the entity
 * registry; its handler serves the call, and the answer is the JSON of the call's result with
 * the HTTP status of its outcome. The same steps as the v2 servlet's v3 calls.
 */
public class APIServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(APIServlet.class.getName());

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		handleCall(request, response, EntityOperation.GET);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		handleCall(request, response, EntityOperation.ADD);
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
		handleCall(request, response, EntityOperation.UPDATE);
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
		handleCall(request, response, EntityOperation.DELETE);
	}

	private void handleCall(HttpServletRequest request, HttpServletResponse response, EntityOperation operation) throws IOException {
		APIContext.storeAcceptsHeaderInfo(request);
		try {
			if (!com.calvodex.sdpod.v3api.entity.Entity.isInitialized()) {
				LOGGER.log(Level.WARNING, "Entity is not initialized");
				throw new SDPAPIException(12000);
			}
			APIRequest apiRequest = APIRequest.getInstance(request, response, operation);
			// As the v2 servlet does: a call signed in without a key comes from the web client.
			apiRequest.setTransientValue("fromWebClient", apiRequest.isFromWebClient());
			if (apiRequest.entity == null) {
				throw new SDPAPIException(4007);
			}
			if (!apiRequest.entity.isInLicensedEdition()) {
				throw new SDPAPIException(4002);
			}
			APIHandler handler = apiRequest.getAPIHandler();
			checkLicense(apiRequest, handler);
			String incomingETag = request.getHeader("If-None-Match");
			boolean read = operation == EntityOperation.GET && (apiRequest.convenienceOperationName != null || apiRequest.entityId != null);
			if (read && ETagStore.isETagValid(apiRequest.entity, apiRequest.entityId, apiRequest.convenienceOperationName, incomingETag)) {
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
			handler.handleAPICall(apiRequest);
			if (operation != EntityOperation.GET) {
				ETagStore.invalidate(apiRequest.entity, apiRequest.entityId);
			} else if (read && apiRequest.result != null && apiRequest.result.er != null) {
				ETagStore.putETag(apiRequest.entity, apiRequest.entityId, apiRequest.convenienceOperationName, apiRequest.result.er.getETag());
			}
			if ((apiRequest.convenienceOperationName == null || apiRequest.convenienceOperationName.trim().isEmpty()) && apiRequest.result != null) {
				apiRequest.result.removeInternalFields(apiRequest.entity);
			}
			sendResponse(response, apiRequest.result, operation);
		} catch (Exception exception) {
			if (!(exception instanceof SDPAPIException)) {
				LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
			}
			EntityMessages messages = new EntityMessages();
			messages.addFailure(exception);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse((String) null);
			er.addMessages(messages);
			sendResponse(response, new APIResult(er), operation);
		} finally {
			APIContext.clearThreadLocal();
		}
	}

	/**
	 * The licence step, before the operation runs: a call whose entity's handler answers that the
	 * licence does not hold its module (isApiAllowedForCurrentLicense) is refused, as an entity
	 * outside the edition is. An entity that the licence map does not name is served, unless it is reached under a
	 * parent that the licence does not hold (a change's downtimes or worklogs stop at the change module).
	 */
	protected void checkLicense(APIRequest apiRequest, APIHandler handler) throws SDPAPIException {
		if (handler instanceof DefaultEntityHandler && !((DefaultEntityHandler) handler).isApiAllowedForCurrentLicense(apiRequest)) {
			throw new SDPAPIException(4002);
		}
		for (NavigationInfo parent = apiRequest.navigationInfo; parent != null; parent = parent.getGrandParentInfo()) {
			if (parent.getParentEntity() != null && !SDPAPIUtil.validateLicenseForEntity(parent.getParentEntity().getName())) {
				throw new SDPAPIException(4002);
			}
		}
	}

	private void sendResponse(HttpServletResponse response, APIResult result, EntityOperation operation) throws IOException {
		if (result == null) {
			return;
		}
		if (result.er instanceof FileResponse) {
			writeFile(response, (FileResponse) result.er);
			return;
		}
		JSONObject body = result.getResultJSON(operation);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.setStatus(result.getFinalHttpStatusCode(operation));
		if (result.er.getETag() != null && !result.er.getETag().isEmpty()) {
			response.setHeader("Cache-control", "private,no-cache,max-age=0,must-revalidate");
			response.setHeader("ETag", result.er.getETag());
		}
		try (PrintWriter writer = response.getWriter()) {
			writer.print(body == null ? "" : body.toString());
		}
	}

	private void writeFile(HttpServletResponse response, FileResponse fileResponse) throws IOException {
		File file = fileResponse.getFilePath() == null ? null : new File(fileResponse.getFilePath());
		if (file == null || !file.exists()) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String name = fileResponse.getFileName() != null ? fileResponse.getFileName() : file.getName();
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"");
		try (OutputStream out = response.getOutputStream()) {
			Files.copy(file.toPath(), out);
		}
		if (fileResponse.isToDelete()) {
			Files.deleteIfExists(file.toPath());
		}
	}
}
