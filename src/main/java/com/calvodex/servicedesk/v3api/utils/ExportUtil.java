/*
 * Turns an entity's list query into a downloadable report file, and separately renders an SVG
 * diagram as a PNG or PDF with a header band. export calls parseExportSelectQuery first, then
 * getResponseForExport, and wraps the resulting file name in a FileResponse.
 * parseExportSelectQuery rebuilds the select columns with display names, and joins reference
 * entities so that their names are exported. It also collects the 1-based positions of date
 * columns. getResponseForExport reads format, title and no_header from the request JSON and passes
 * the SQL and options to the report designer, zipping the output with a password when file
 * protection is on. convertToPdf builds on convertToPng, placing its PNG on a page 40 units larger
 * than the image.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class ExportUtil {
	
	/**
	 * Used both as the FileResponse name and as the suffix of the default title.
	 */
	private static final String EXPORT = "export"; //No I18N
	private static final String FORMAT = "format"; //No I18N
	private static final String NO_HEADER = "no_header"; //No I18N
	private static final String TITLE = "title"; //No I18N
	private static final String SQL_QUERY = "SQL_QUERY"; //No I18N
	private static final String DATE_COLUMN_INDEXES = "date_column_indexes"; //No I18N
	private static final String IS_INTERNAL_QUERY = "is_internal_query"; //No I18N
	private static final String FROM_LISTVIEW_EXPORT = "from_listview_export"; //No I18N
	private static final String REPORT_FILE = "report_file"; //No I18N
	private static final String LOGO = "logo"; //No I18N
	private static final String REPORT_TYPE = "report_type"; //No I18N
	private static final String EXPORT_ALL_PAGES = "EXPORT_ALL_PAGES"; //No I18N
	private static final String REPLACE_NULL_AS = "replace_null_as"; //No I18N
	
	/**
	 * Request formats are uppercased before being checked against this list, so "pdf" is accepted.
	 */
	private static final List<String> EXPORT_FORMATS = Arrays.asList("PDF","HTML","CSV","XLS","XLSX"); //No I18N
	
	public static FileResponse export(Entity entity, SelectQuery query, Long userId,JSONObject exportJson) throws Exception {
		String entityName = entity.getName();
		// The date column indexes computed here travel with the query into the report properties.
		Vector<Integer> dateColumnIndexes =  parseExportSelectQuery(entity,query);
		String exportedFile = getResponseForExport(entityName, query, userId, dateColumnIndexes, exportJson);
		FileResponse fr  = new FileResponse(EXPORT);
		// The bare file name written by getResponseForExport serves as both path and name, and the
		// response is flagged for deletion.
		fr.setFilePath(exportedFile);
		fr.setFileName(exportedFile);
		fr.setToDelete(true);
		return fr;
	}


	//Rebuild the select columns of the export query with display names and lookup joins, and collect the date column indexes
	private static Vector<Integer> parseExportSelectQuery(Entity entity, SelectQuery modifiedQuery) throws Exception {
		// The original columns are read before removeSelectColumns runs, so the loop below walks
		// the old list while new columns are added.
		List<Column> selectColumns = modifiedQuery.getSelectColumns();
		int colSize = selectColumns.size();
		modifiedQuery = SDPMetaDataUtil.removeSelectColumns(modifiedQuery);
		modifiedQuery.getTableList();
		List<String> refEntList = new ArrayList<>();
		Vector<Integer> dateColumnIndexes = new Vector<Integer>();
		// The index is 1-based and moves only when a column is actually added. For columns
		// subject, created_time and one with no resolvable field, created_time gets index 2.
		int columnIndex = 1;
		List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
		Map<Field,Map<String,Field>> udfMap = new HashMap<Field, Map<String,Field>>();
		if (udfHolders != null && !udfHolders.isEmpty()) {
			for(Field udfHolder : udfHolders) {
				udfMap.put(udfHolder, UDFValueHandler.getDynamicFields(udfHolder));
			}
		}
		for(int index = 0; index < colSize; index++) {
			Column selectCol = selectColumns.get(index);
			String oldColName = selectCol.getColumnAlias();
			String fieldName = oldColName;
			Field currentField = SDPAPIUtil.getFieldForXPath(entity, fieldName);
			// For an alias such as "requester#name", the field is taken from the part before '#'.
			// Only the first "#name" alias of each reference field is kept, and aliases for other
			// sub-fields are skipped.
			if(oldColName.contains("#")){ //No I18N
				int hashIndex = oldColName.indexOf('#'); //No I18N
				fieldName = oldColName.substring(0, hashIndex);
				String refEntityFieldName = oldColName.substring(hashIndex+1);
				if(refEntList.contains(fieldName) || !refEntityFieldName.equals("name")){ //No I18N
					continue;
				}
				refEntList.add(fieldName);
				currentField = EntityFields.getFieldByName(entity, fieldName);
			}
			Entity refEntity = currentField != null ? currentField.getRefEntity() : null;
			String tableName = selectCol.getTableAlias();
			String colName = selectCol.getColumnName();
			// For a cached reference entity whose name field is a real column, the exported column
			// becomes that entity's name, reached through a left join aliased as field name,
			// underscore and id table.
			if(refEntity != null && APIFrameworkUtil.isEntityDataCached(refEntity)) {
				Field nameField = refEntity.getFieldByName("name"); //No I18N
				if(nameField != null && ! nameField.isDummyColumn()) {
					tableName = nameField.getTableName();
					colName = nameField.getColumnName();
					Field idField = refEntity.getIdentifierField();
					String idTable = idField.getTableName();
					// A left join keeps rows whose reference is empty, and the report shows them
					// with the null replacement.
					Join j = new Join(currentField.getTableName(), idTable, new String [] {currentField.getColumnName()},new String [] {idField.getColumnName()}, currentField.getTableName(), currentField.getName()+"_"+idTable,Join.LEFT_JOIN);
					modifiedQuery.addJoin(j);
					// When the name lives in a different table from the id, the first join that
					// QueryConstructor finds between them is re-aliased from the id-table alias to
					// a name-table alias. If no join is found, no second join is added.
					if(!idTable.equals(tableName)) {
						List<Join> joins = QueryConstructor.getJoins(Arrays.asList(idTable,tableName));
						if(joins != null && !joins.isEmpty()) {
							Join newJoin = joins.get(0);
							j = new Join(newJoin.getBaseTableName(), newJoin.getReferencedTableName(), newJoin.getBaseTableColumns(), newJoin.getReferencedTableColumns(), currentField.getName()+"_"+idTable, currentField.getName()+"_"+tableName, Join.LEFT_JOIN);
							modifiedQuery.addJoin(j);
						}
					}
					tableName = currentField.getName()+"_"+tableName; 
				}
			}
			
			// Columns with no resolvable field are dropped and take no index.
			if(currentField != null) {
				String displayName = currentField.getDisplayValue();
				Column col = Column.getColumn(tableName, colName,displayName);
				modifiedQuery.addSelectColumn(col);
				if(currentField.getFieldType() == FieldType.DATE  || currentField.getFieldType() == FieldType.DATETIME) {
					dateColumnIndexes.add(columnIndex);
				}
				columnIndex++;
			}
		}
		return dateColumnIndexes;
	}

	private static String getResponseForExport(String entityName,SelectQuery query, Long userId,Vector<Integer> dateColumnIndexes,JSONObject exportJson) throws Exception {
		// For entity "request" this gives "Requestexport".
		String title = entityName.substring(0,1).toUpperCase()+entityName.substring(1)+EXPORT;
		String format = "PDF"; //No I18N
		boolean noHeader = false;
		if(exportJson != null) {
			if(exportJson.has(FORMAT)) {
				// An unknown format raises SDPAPIException 4001 naming the format key.
				format = exportJson.getString(FORMAT).toUpperCase();
				if(! EXPORT_FORMATS.contains(format)) {
					throw new SDPAPIException(4001,FORMAT);
				}
			}
			// isNull is also true for an absent key, so a missing title or no_header keeps its
			// default.
			if(!exportJson.isNull(TITLE)) {
				title = exportJson.getString(TITLE);
			}
			if(!exportJson.isNull(NO_HEADER)) {
				noHeader = exportJson.getBoolean(NO_HEADER);
			}
		}
		String queryStr = RelationalAPI.getInstance().getSelectSQL(query);
		Properties exportProp = new Properties();
		exportProp.setProperty(SQL_QUERY, queryStr);
		exportProp.put(DATE_COLUMN_INDEXES, dateColumnIndexes);  
		exportProp.put(IS_INTERNAL_QUERY, Boolean.TRUE);
		exportProp.put(FROM_LISTVIEW_EXPORT, Boolean.TRUE);
		exportProp.setProperty(REPORT_FILE, ReportUtil.getInstance().getReportFileName(format));
		exportProp.setProperty(REPORT_TYPE, format);
		exportProp.setProperty(EXPORT_ALL_PAGES, "true"); // NO I18N
		// Null cells are shown as "-" in the report.
		exportProp.setProperty(REPLACE_NULL_AS, "-"); // NO I18N
		exportProp.put(NO_HEADER, noHeader);
		if(ReportUtil.getInstance().isOrgLogoEnabled()) {
			exportProp.setProperty(LOGO,ServiceDeskUtil.getInstance().getCompanyLogo("getPath")); //NO I18N
		}
		CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
		// The report is built in memory, and the file name below is derived only afterwards.
		ByteArrayOutputStream reportStream =  crd.generateSQLReport(null, title, true, exportProp,null, false);
		// The title may come from the request, so strip path and reserved characters from the file name
		String exportedFile=title.replaceAll("[\\\\/:*?\"<>|]", "_")+"."+format; //NO I18N
		String isFileProtectionReq = ReportUtil.getInstance().isFileProtectionRequired();
		// With protection on, the report is zipped with the user's password and the file is named
		// after the current time in milliseconds with ".zip", dropping the title-based name.
		if(isFileProtectionReq.equals("true")) {
			String password = ReportUtil.getInstance().getPasswordForUserId(userId);
			reportStream = ReportUtil.getInstance().zipTheStream(reportStream, password,format);
			exportedFile = System.currentTimeMillis()+".zip";
		}
		ReportUtil.getInstance().writeStreamToFile(reportStream,exportedFile);

		return exportedFile;
	}

	/**
	 *  Method to convert svg to png
	 * @param svg - svg file in bytearray 
	 * @param imageWidth - image width required in png
	 * @param headerData - data to be added in the image
	 * @return png image in bytearray
	 * @throws Exception 
	 */
	public static byte[] convertToPng(byte[] svg,Float imageWidth, JSONObject headerData) throws Exception {
		// The SVG is parsed into a DOM so that the header group can be inserted before it is
		// rasterized.
		Document doc = SecurityUtil.getDocumentBuilder().parse(new ByteArrayInputStream(svg));
		Element root = doc.getDocumentElement();
		String svgNS = "http://www.w3.org/2000/svg"; //NO I18N

		Element header = doc.createElementNS(svgNS, "g"); //NO I18N
		// Creating elements to show extra data
		Element titleBg = doc.createElementNS(svgNS, "rect"); //NO I18N
		// A grey band as wide as the image and 60 units tall sits behind the two text rows at y 20
		// and 40.
		titleBg.setAttribute("width",imageWidth.toString()); //NO I18N
		titleBg.setAttribute("height","60"); //NO I18N
		titleBg.setAttribute("fill","#eaeaea");  //NO I18N

		Element titleNode = doc.createElementNS(svgNS, "text"); //NO I18N
		titleNode.setAttribute("x","10"); //NO I18N
		titleNode.setAttribute("y","20"); //NO I18N
		// For entity "Request", entityid 12 and title "X", this gives "Request: #12  X".
		// headerData must also hold date, exportedBy and styleSheet, since getString throws when a
		// key is absent.
		String titleString = headerData.getString("entity")+": #"+headerData.get("entityid")+"  "+headerData.getString("title");  //NO I18N
		Text titleText = doc.createTextNode(titleString);
		titleNode.appendChild(titleText);

		Element timeNode = doc.createElementNS(svgNS, "text"); //NO I18N
		timeNode.setAttribute("x","10"); //NO I18N
		timeNode.setAttribute("y","40"); //NO I18N
		String timeString = SDPAPIUtil.getI18NString("sdp.pdf.exported.at")+": "+headerData.getString("date");  //NO I18N
		Text timeText = doc.createTextNode(timeString);
		timeNode.appendChild(timeText);

		Element managedByNode = doc.createElementNS(svgNS, "text"); //NO I18N
		// The right-hand texts end 20 units before the image width because their text anchor is
		// "end".
		managedByNode.setAttribute("x",Float.toString(imageWidth -20)); //NO I18N
		managedByNode.setAttribute("y","20"); //NO I18N
		managedByNode.setAttribute("text-anchor","end"); //NO I18N
		String managedByString = ""; // NO I18N
		Text managedBytext = doc.createTextNode(managedByString);
		managedByNode.appendChild(managedBytext);


		Element exportedByNode = doc.createElementNS(svgNS, "text"); //NO I18N
		exportedByNode.setAttribute("x",Float.toString(imageWidth -20)); //NO I18N
		exportedByNode.setAttribute("y","40"); //NO I18N
		exportedByNode.setAttribute("text-anchor","end"); //NO I18N
		String exportedByString = SDPAPIUtil.getI18NString("ae.cmdb.businessview.exportedby")+": "+headerData.getString("exportedBy"); //NO I18N
		Text exportedByText = doc.createTextNode(exportedByString);
		exportedByNode.appendChild(exportedByText);


		header.appendChild(titleBg);
		header.appendChild(titleNode);
		header.appendChild(timeNode);
		header.appendChild(managedByNode);
		header.appendChild(exportedByNode);

		Node firstChild = root.getFirstChild();
		// Inserted as the first child of the root, the header is painted before the rest of the
		// drawing.
		root.insertBefore(header, firstChild);

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		Source xmlSource = new DOMSource(doc);
		Result outputTarget = new StreamResult(outputStream);
		// The edited DOM is serialized back to bytes, because the transcoder reads its input from
		// a stream.
		TransformerFactory.newInstance().newTransformer().transform(xmlSource, outputTarget);

		TranscoderInput transcoderInput = new TranscoderInput(new ByteArrayInputStream(outputStream.toByteArray()));
		outputStream.close();
		TranscoderOutput transcoderOutput = new TranscoderOutput(new ByteArrayOutputStream());
		PNGTranscoder pngTranscoder = new PNGTranscoder();
		// The caller's stylesheet is applied during rendering, and transparent areas become white.
		pngTranscoder.addTranscodingHint(ImageTranscoder.KEY_ALTERNATE_STYLESHEET, headerData.getString("styleSheet")); //NO I18N
		pngTranscoder.addTranscodingHint(ImageTranscoder.KEY_BACKGROUND_COLOR, Color.white);
		pngTranscoder.transcode(transcoderInput,transcoderOutput);
		// The output stream here is the ByteArrayOutputStream created for transcoderOutput above.
		return ((ByteArrayOutputStream)transcoderOutput.getOutputStream()).toByteArray();
	}

	public static byte[] convertToPdf(byte[] image,Float imageWidth,Float imageHeight , JSONObject headerData)throws Exception {
		// The image goes through convertToPng first, so the PDF carries the same header band.
		Image pdfImage = Image.getInstance(convertToPng(image,imageWidth,headerData));
		pdfImage.scaleToFit(imageWidth, imageHeight);
		pdfImage.setDpi(300, 300);

		com.lowagie.text.Document document = new com.lowagie.text.Document();
		// The page adds 40 units to each side length, so an 800 by 600 image gets an 840 by 640
		// page.
		Rectangle size = new Rectangle(imageWidth+40, imageHeight+40);
		document.setPageSize(size);
		ByteArrayOutputStream pdfStream = new ByteArrayOutputStream();

		// The writer must be attached before open so that the added content reaches pdfStream.
		PdfWriter.getInstance(document, pdfStream);
		document.open();
		document.add(pdfImage);
		// close finishes writing the PDF into pdfStream, which must happen before its bytes are
		// read.
		document.close();
		byte [] resultByteArray=pdfStream.toByteArray();	
		pdfStream.close();
		return resultByteArray;
	}
	
}
