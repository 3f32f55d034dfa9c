/*
 * Turns records from a list API call into a downloadable report file. The ListResponse overload
 * takes the JSON array stored under the entity's plural name and hands it to the array overload.
 * That overload builds a tabular report config from the request's required fields and sort order,
 * then fills a Jasper report with the records. It renders the report in the requested format, may
 * zip it with a per-user password, writes it to a file and returns a FileResponse marked for
 * deletion.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportCustomDataSource;
import com.calvodex.servicedesk.reports.utils.CustomReportContext;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import com.calvodex.servicedesk.translation.TranslationUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.export.Exporter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportUtil {

	private static final String EXPORT = "export";
	private static final String FORMAT = "format";
	private static final String NO_HEADER = "no_header";

	private static final String TITLE = "title";

	/**
	 * Upper-case names only; getExportConfig upper-cases the input before checking, so "csv" is
	 * accepted as CSV.
	 */
	private static final List<String> EXPORT_FORMATS = Arrays.asList("PDF", "HTML", "CSV", "XLS", "XLSX", "DOC", "DOCX", "XML");

	/**
	 * Defaults are PDF, an empty title and the header kept, and a null exportJson returns them
	 * all. An unlisted format throws SDPAPIException 4001 with the format key. Title and no_header
	 * are read only when present and not null.
	 */
	public static ExportConfig getExportConfig(JSONObject exportJson) throws SDPAPIException {
		String format="PDF";
		
		String title="";
		boolean noHeader=false;
		
		if(exportJson!=null) {
			if(exportJson.has(FORMAT)) {
				format =  exportJson.getString(FORMAT).toUpperCase();
				if (!EXPORT_FORMATS.contains(format)) {
					throw new SDPAPIException(4001, FORMAT);
				}
			}
			if(!exportJson.isNull(TITLE)) {
				title = exportJson.getString(TITLE);
			}
			if(!exportJson.isNull(NO_HEADER)) {
				noHeader = exportJson.getBoolean(NO_HEADER);
			}
		}
		ExportConfig exportConfig= new ExportConfig(title, format, noHeader);
		return exportConfig;
	}

	/**
	 * Immutable holder for the parsed export options.
	 */
	private static class ExportConfig {

		public final String title;
		public final String format;
		public final boolean noHeader;

		public ExportConfig(String title, String format, boolean noHeader) {
			this.title = title;
			this.format = format;
			this.noHeader = noHeader;
		}

	}
	
	
	/**
	 * Builds a public, fresh tabular report config for export, owned by the requesting user and
	 * titled with the entity's plural name.
	 */
	private static APITabularReportConfig getApiTabularReportConfig(APIRequest apiRequest,ListInfo input) throws Exception {
		APITabularReportConfig rc = new APITabularReportConfig(1L);
		String entityName = apiRequest.entity.getName();
		rc.setEntityName(entityName);
		rc.setReportType("Tabular Reports");
		rc.setPublic(true);
		rc.setOwnerId(apiRequest.userId);
		rc.setFreshReport(true);
		rc.setForExport(true);
		rc.setReportTitle(apiRequest.entity.getPluralName());

		List<String> fieldArray = input.getRequiredFields();
		List<String> fieldsReq = new ArrayList<>();
		Iterator<String> listItr = fieldArray.iterator();
		Entity entity = apiRequest.entity;
		
		// Display columns keep the order of the required fields; API names that resolve to no
		// field are skipped.
		while (listItr.hasNext()) {
			String apiName = listItr.next();
			Field currentField = SDPAPIUtil.getFieldForXPath(entity, apiName);
			if (currentField == null) {
				continue;
			}
			Entity refEntity = null;
			if (currentField != null) {
				refEntity = currentField.getRefEntity();
			}

			apiName = currentField.getName();
			Field udfHolderField = null;

			if (currentField.isDynamicField()) {
				
				DynamicField dynamicField = (DynamicField) currentField;
				
					if(dynamicField.getUdfHolder() != null) {
						udfHolderField = dynamicField.getUdfHolder();
					}
					
			}
			// Dynamic fields are addressed through their holder field
			if(udfHolderField != null) {
				// A dynamic field with holder h and name f becomes the column "h.f".
				apiName = udfHolderField.getName() + "." + apiName;
				fieldsReq.add(apiName);
				continue;
			}
			// Reference fields are addressed through the translated lookup field
			if (refEntity != null) {
				// A reference field named r becomes "r." plus the translated lookup name of the
				// referenced entity.
				String lookupName = TranslationUtil.getInstance().getTranslatedLookUpName(entityName, refEntity.getName(), currentField.getReferenceField());
				apiName = apiName + "." + lookupName;
				fieldsReq.add(apiName);
				continue;
			}
			fieldsReq.add(apiName);

		}
		// Unchecked cast; fieldsReq is built as an ArrayList above, so the cast holds.
		rc.setDisplayColumns((ArrayList) fieldsReq);
		ArrayList<OrderDetails> orderBy = new ArrayList<>(3);
		// Exactly one ordering entry: the list info's sort field and direction.
		orderBy.add(new OrderDetails(input.getSortField(), input.isAscending()));
		rc.setOrderByDetails(orderBy);
		return rc;
	}
	
	public static FileResponse export(APIRequest apiRequest,JSONObject exportJson, ListResponse getListData) throws Exception {
		
		// The records sit under the plural name worked out from navigation info, entity and first
		// path token.
		JSONArray jsonArray = getListData.getResultJSON(EntityOperation.GET).getJSONArray(APIFrameworkUtil.getPluralName(apiRequest.navigationInfo,apiRequest.entity, apiRequest.firstTokenInPath));
		
		return export( apiRequest, exportJson, jsonArray);
	
	}

	public static FileResponse export(APIRequest apiRequest, JSONObject exportJson, JSONArray getListData) throws Exception {
		// Built first because both the data source and the column details below read this config.
		APITabularReportConfig rc =  getApiTabularReportConfig(apiRequest, apiRequest.inputData.getListInfo());
		long userId = apiRequest.userId;
		String entityName = apiRequest.entity.getName();
		APIReportCustomDataSource dataSource = new APIReportCustomDataSource(getListData,false,rc,userId);
		HashMap<String, ColumnData> colDetails = rc.getColumnDetailsHash(rc.getEntityName(), rc.isForExport());

		Properties prop = new Properties();
		// The logo property is set only when the organisation logo is enabled, with a null path
		// stored as an empty string.
		if(ReportUtil.getInstance().isOrgLogoEnabled()) {
			String path = ServiceDeskUtil.getInstance().getCompanyLogo("getPath");
			if(path == null){
				path = "";
			}
			prop.setProperty("logo",path);
		}
		// Empty cells print as "-".
		prop.setProperty("replace_null_as","-");
		// The row count goes to the generator instance before the jasper file path is requested
		// from it.
		APITabularReportGenerator.getInstance().setTotalRowCountValue(getListData.length());
		String jasper_file = String.valueOf(APITabularReportGenerator.getInstance().getJasperFilePath(colDetails,rc, null,userId,prop,"singlePage", false));
		JasperReport jasperReport = ReportUtil.getInstance().getJasperReport(jasper_file);
		
		HashMap map = new HashMap();

		// An invalid format throws here, before the report is filled.
		ExportConfig exportConfig = getExportConfig(exportJson);

		map.put("REMOVE_PAGE_FOOTER", "true");
		map.put("CUSTOM_REPORT_COUNT", getListData.length());
		String format = exportConfig.format;
		// IS_IGNORE_PAGINATION makes JasperReports lay non-PDF output out as one continuous page;
		// PDF keeps page breaks.
		if (!"PDF".equalsIgnoreCase(format)) {
			map.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
		}


		// REPORT_VIRTUALIZER lets JasperReports page filled report data out of memory for large
		// record sets.
		JRVirtualizer virtualizer = CoreReportDesigner.getVirtualizer();
		map.put("REPORT_VIRTUALIZER", virtualizer);
		JasperPrint print = JasperFillManager.fillReport(jasperReport, map, dataSource);

		if (print == null) {
			throw new Exception("Unable to generate html file!!!");
		}
		ByteArrayOutputStream reportStream = new ByteArrayOutputStream();

		Exporter exporter = ReportUtil.getInstance().getReportExporter(exportConfig.format, reportStream, print);
		boolean noHeader = exportConfig.noHeader;
		// The header is removed if the client asks for it, or if the removeTitle setting holds the
		// lower-case format plus a comma; for example, "csv," matches a setting of "pdf,csv,".
		if (noHeader || ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().contains(exportConfig.format.toLowerCase() + ",")) {
			exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(exportConfig.format));
		}
		exporter.setReportContext(new CustomReportContext());
		exporter.exportReport();
		// Entity "request" with format CSV gives "Requestexport.CSV".
		String title = entityName.substring(0, 1).toUpperCase() + entityName.substring(1) + EXPORT;
		String exportedFile = title + "." + format;
		
		String isFileProtectionReq = ReportUtil.getInstance().isFileProtectionRequired();
		// With protection on, the stream is swapped for its password-protected zip and the file is
		// named by the current time in milliseconds plus ".zip".
		if (isFileProtectionReq.equals("true")) {
			String password = ReportUtil.getInstance().getPasswordForUserId(userId);
			reportStream = ReportUtil.getInstance().zipTheStream(reportStream, password, format);
			exportedFile = System.currentTimeMillis() + ".zip";
		}
		ReportUtil.getInstance().writeStreamToFile(reportStream, exportedFile);
		FileResponse fr=new FileResponse(EXPORT);
		fr.setFilePath(exportedFile);
		fr.setFileName(exportedFile);
		// The written file is flagged for deletion once the response is served.
		fr.setToDelete(true);
		return fr;
	}

}
