package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.CSVReader;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Objects;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JExcelApiExporter;
import net.sf.jasperreports.engine.export.JExcelApiExporterParameter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;

import org.apache.commons.io.IOUtils;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.json.JSONArray;
import org.json.JSONObject;

// This file shows only a portion of the ReportUtil class. This portion handles report export,
// CSV-to-JSON conversion, and notification mail for scheduled and private reports.
// Members used here but declared elsewhere in the class:
//   public Hashtable getReportSettingVariables() throws Exception
//   public boolean isModuleAllowed(Long moduleId) throws Exception
//   public boolean isReportAllowed(Long reportId) throws Exception
//   public ActionForward throwReportException(ActionMapping map, String message)
public class ReportUtil {

	private static Logger 		logger			= Logger.getLogger(ReportUtil.class.getName());

	public String csvToJSONConverter(String csvFilePath, Long reportId){
		String output_file_path = null;
		JSONArray inputArray = new JSONArray();
		File file=new File(csvFilePath);
		FileInputStream fr=null;
		// The helpdesk id comes from the thread-local, so this must run on a thread where the
		// helpdesk has been set.
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		try{
			fr=new FileInputStream(file);
			CSVReader reader;
			reader=new CSVReader(new InputStreamReader(fr),',', '"', true, true);
			Vector hdr = new Vector();
			String output_dir=SDDataManager.getInstance().getRootDir()+"integration"+File.separator+"custom_schedule_reports";
			if(!new File(output_dir).isDirectory()){
				new File(output_dir).mkdir();
			}
			try{
				// The first line is taken as the header row. Every later line becomes one JSON
				// object in the array.
				hdr.addAll(reader.getAllFieldsInLine());
			while(true){
				// EOFException extends IOException, so this catch must stay ahead of the
				// IOException one or the code will not compile; it is the only way out of the
				// loop.
				try {
					Vector data=reader.getAllFieldsInLine();
					//form here JSON Object for each Column
					JSONObject jsonObject = new JSONObject();
					for(int i=0;i<data.size();i++){
						String strData = (String) data.get(i);
						String head = (String)hdr.get(i);
						// Each cell is keyed by the header in the same column. If two headers
						// repeat, the later column's value replaces the earlier one in that row's
						// object.
						jsonObject.put(head,strData);
					}
					inputArray.put(jsonObject);
				} catch (EOFException e) {
					break;
				}
				catch (IOException ex) {
					logger.log(Level.SEVERE, "Some problem reading the report, possibly malformed data. Continuing...");
					ex.printStackTrace();
					// A line that fails to read is skipped and the loop moves to the next line, so
					// the JSON can hold fewer rows than the CSV.
					continue;
				}
			}
			}catch(Exception e){
				e.printStackTrace();
				reader.close();
			}
			// The file is named by report and helpdesk, so each helpdesk gets its own file for a
			// report. For example, report 42 in helpdesk 3 gives "42_3_csh.json" in
			// custom_schedule_reports.
			output_file_path = output_dir+File.separator+reportId.toString()+"_"+helpdeskId+"_csh.json";
			File output = new File(output_file_path);
			 FileWriter file1 = null;
			 file1 = new FileWriter(output);
			 file1.write(inputArray.toString());
			 file1.close();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
			fr.close();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		// This is null when the CSV could not be opened or the output directory could not be
		// resolved.
		return output_file_path;
	}

	public void sendMailNotification(HashMap reportConfig ,boolean isEdited, Long userId) throws Exception {
			HashMap reportDetails = new HashMap();
			// The keys OWNERID, REPORT_NAME and IS_PUBLIC must be present, or toString() throws
			// before any mail is considered.
			reportDetails.put("ownerid", Long.parseLong(reportConfig.get("OWNERID").toString()));
			reportDetails.put("report_name", reportConfig.get("REPORT_NAME").toString()) ;
			boolean isPublicReport=Boolean.parseBoolean(reportConfig.get("IS_PUBLIC").toString());
			// Only non-public reports go on to notify, and only when the edit/delete notification
			// is enabled. They are always sent as private-report mail.
			if(!isPublicReport){
				boolean isEnabled = NotificationFactory.getInstance().getNotificationDetails("Report_EditDelete_Notification")
						.getFirstRow("NotificationContent").getBoolean("ISENABLED");
				if(isEnabled){
					sendMailNotification(reportDetails,isEdited,Boolean.TRUE,userId);
				}
				else{
					logger.log(Level.INFO,"SDAdmin has configured as not to send mail. Hence Technician is not notified");
				}

			}
			else{
				logger.log(Level.INFO,"SDAdmin has configured as not to send mail. Hence Technician is not notified");
			}
	}

	public void sendMailNotification(HashMap reportdetails,boolean isEdited,boolean isPrivateReport,Long userId) {
		try{
			final Object message[] = {ServiceDeskUtil.getInstance().getUserName(userId)};
			Long ownerId = (Long)reportdetails.get("ownerid");
			// The owner is not mailed when the owner made the change. Objects.equals also covers a
			// null userId.
			if(!Objects.equals(userId, ownerId)) {
				String mailId = ServiceDeskUtil.getInstance().getUserEMailID(ownerId);
				if(mailId != null && mailId.length() != 0){
					SDResourceBundle bnd = new SDResourceBundle(ownerId);
					String mailSubject = null, mailMessage = null;
					String reportname = (String)reportdetails.get("report_name"); 
					String reportName = null;
					try{
						// Report names may be bundle keys. If the key has no translation, the raw
						// name is used.
						reportName = bnd.getString(reportname);
					}catch(Exception e){
						reportName = reportname;
						logger.log(Level.FINE,e.getMessage());
					}
					if(!isPrivateReport){
						String subject = (String)reportdetails.get("subject");
						String msg = (String)reportdetails.get("message");
						// The order of these values must match the placeholders in the schedule
						// message: owner, report name, subject, message, acting user.
						Object[] mesgCont = { ServiceDeskUtil.getInstance().getUserName(ownerId),
								reportName,
								subject,
								msg,
								ServiceDeskUtil.getInstance().getUserName(userId)
						};
						try{
							mailSubject = isEdited ? bnd.getString("reports.schedule.editbyadmin.subject",message) :
								bnd.getString("reports.schedule.deletebyadmin.subject",message);
							mailMessage = isEdited ? bnd.getString("reports.schedule.editbyadmin.message",mesgCont) :
								bnd.getString("reports.schedule.deletebyadmin.message",mesgCont);
							mailMessage = mailMessage+"\n\n"+bnd.getString("reports.schedule.automatedmail");
						}
						catch(Exception exp){
							// If any bundle key fails to resolve, a fixed English text is sent so
							// that the mail still goes out.
							StringBuilder messageBuilder = new StringBuilder();
							mailSubject=isEdited ? "Scheduled Report updated by "+message[0] : "Scheduled Report deleted by "+message[0];
							messageBuilder.append("Hi ").append(mesgCont[0]);
							messageBuilder=isEdited ? messageBuilder.append(",\n\nThe scheduled report with the following details was updated by your administrator ").append(mesgCont[4]) : messageBuilder.append(",\n\nThe scheduled report with the following details was deleted by your administrator ").append(mesgCont[4]);
							messageBuilder.append(".");
							messageBuilder.append("\n\nScheduled Report Name: ").append(mesgCont[1]).append("\nSubject: ").append(mesgCont[2]).append("\nMessage: ").append(mesgCont[3]).append("\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.");
							mailMessage = messageBuilder.toString();
						}
					}
					else{

						// The private message placeholders are owner, report name and acting user.
						// This branch uses the stored report name, not the translated one.
						Object[] mesgCont = { ServiceDeskUtil.getInstance().getUserName(ownerId),
								reportdetails.get("report_name"),
								ServiceDeskUtil.getInstance().getUserName(userId)
						};
						try{
							mailSubject = isEdited ? bnd.getString("reports.privateReport.editbyadmin.subject",message) :
								bnd.getString("reports.privateReport.deletebyadmin.subject",message);
							mailMessage = isEdited ? bnd.getString("reports.privateReport.editbyadmin.message",mesgCont) :
								bnd.getString("reports.privateReport.deletebyadmin.message",mesgCont);
							mailMessage = mailMessage+"\n\n"+bnd.getString("reports.schedule.automatedmail");
						}
						catch(Exception exp){
							StringBuilder messageBuilder = new StringBuilder();
							mailSubject=isEdited ? "Private Report updated by "+message[0] : "Private Report deleted by "+message[0];

							messageBuilder.append("Hi ").append(mesgCont[0]).append(",\n\nYour private report :").append(mesgCont[1]);

							mailMessage = isEdited ?messageBuilder.append("is updated by your administrator ").append(mesgCont[2]).append(".").append("\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.").toString():
								messageBuilder.append("is deleted by your administrator ").append(mesgCont[2]).append(".").append("\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.").toString();
						}

					}
					NotificationFactory.getInstance().sendMailNotification(mailId, mailSubject, mailMessage, null, "text/plain",
							null, null, null, null);
				}
				else{
					logger.log(Level.INFO, "User ( id : "+ownerId+" ) of  doesn't have any mailId hence technician is not notified");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public ActionForward checkAuthorisation(ActionMapping map, Long reportId, Long moduleId, String module) throws Exception {
		// A null id skips that check. A null return means access is granted; otherwise the error
		// forward is returned.
		if((reportId != null && !isReportAllowed(reportId)) || (moduleId != null && !isModuleAllowed(moduleId))){
			return throwReportException(map, module);
		}
		return null;
	}

	public String getEncodedImage(JFreeChart chart, int width, int height, ChartRenderingInfo info) throws IOException {
		if (chart == null) throw new IllegalArgumentException("Null 'chart' argument.");
		BufferedImage image = chart.createBufferedImage(width, height, info);
		byte[] bytes = ChartUtilities.encodeAsPNG(image);
		// This returns only the Base64 text of the PNG, without any data-URI prefix.
		String imageAsBase64 = Base64.getEncoder().encodeToString(bytes);
		return imageAsBase64;
	}

	public JRExporter getReportExporter(String type,ByteArrayOutputStream byteArrayOutputStream, JasperPrint print){

		JRExporter exporter=null;
		// Type names are matched case-sensitively here, unlike in getAttachmentType.
		if("PDF".equals(type)){
			exporter=new JRPdfExporter();
		}
		else if("XLS".equals(type)){
			exporter = new JExcelApiExporter();
			exporter.setParameter(JExcelApiExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
			// This keeps each sheet within the 65,536-row limit of the binary XLS format.
			exporter.setParameter(JExcelApiExporterParameter.MAXIMUM_ROWS_PER_SHEET, 65535);
		}
		else if("CSV".equals(type)){
			exporter = new JRCsvExporter();
			exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, "utf8");
		}
		else if("INLINEHTML".equals(type)||"HTML".equals(type)){
			exporter=new HtmlExporter();
			exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
			exporter.setParameter(JRHtmlExporterParameter.IS_WRAP_BREAK_WORD, Boolean.TRUE);
		}

		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, byteArrayOutputStream);
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		return exporter;
	}
	public void writeStreamToFile(ByteArrayOutputStream data, String filePath){
		OutputStream outputStream = null;
		try{
			outputStream = new BufferedOutputStream(new FileOutputStream(filePath));
			data.writeTo(outputStream);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The stream is closed even when the write fails. Errors are printed, not thrown.
			IOUtils.closeQuietly(outputStream);
		}
	}

	public String getAttachmentType(String fileType) throws Exception{

		String attachmentType = null;
		if("zip".equalsIgnoreCase(fileType)){
			attachmentType = "application/zip";
		}
		else if("PDF".equalsIgnoreCase(fileType)){
			attachmentType = "application/pdf"; 
		}
		else if("XLS".equalsIgnoreCase(fileType)){
			attachmentType = "application/excel";
		} 
		else if("CSV".equalsIgnoreCase(fileType)){
			attachmentType = "text/csv";
		}
		else if("HTML".equalsIgnoreCase(fileType)){
			attachmentType = "text/html";
		} else {
			// "INLINEHTML" and any other type not listed above end up here.
			throw new Exception("Content Type for given file type is not handled");
		}
		return attachmentType;
	}

	public String sendMailNotification(String toAddress, String title, String description, String contentType, 
			String reportTitle,ByteArrayOutputStream attachmentDataSource, String attachmentType) throws Exception{
		OutgoingMailBuilder builder = new OutgoingMailBuilder();
		OutgoingMail outgoingMail = builder.setToAddress(toAddress).setTitle(title).setDescription(description)
										.setContentType(contentType).setReportTitle(reportTitle).setAttachmentDataSource(attachmentDataSource)
										.setAttachmentDataSourceType(attachmentType).build();
		
		String responseMessage=NotificationFactory.getInstance().sendMail(outgoingMail);
		return responseMessage;
	}
	
	public int getColumnDisplayNameSize() throws Exception{
		// The setting must be stored as an Integer for this cast to unbox.
		int bytesize = (int)getReportSettingVariables().get("columnAliasLength");
			if(bytesize == 0) {
				// A stored length of 0 means unset. PostgreSQL limits identifiers to 63 bytes, and
				// other servers get 128.
				bytesize = "postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())? 63: 128;
			}
		return bytesize;
	}

}
