package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.FilterReadOnlyQueries;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.reports.sdpswissql.FormulaEncoder;
import com.calvodex.servicedesk.reports.sdpswissql.OldSchemaReplacer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JROrigin;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JROriginExporterFilter;
import net.sf.jasperreports.engine.type.BandTypeEnum;

import org.apache.commons.io.IOUtils;

public class CoreReportDesigner {
    private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());
    private Long userId = null;
    private int noOfPagesForQ = 0;


    private LinkedList<Long> failedQueryReportId = null;
    private LinkedList<Long> succeedQueryReportId = null;


    /**
     * Generates a report from an SQL query.
     *
     * @return the helpdesk query when called for the API, otherwise the exported report as a ByteArrayOutputStream
     * @throws Exception
     */
    public Object generateSQLReport(final HttpServletRequest req, String reportTitle, final boolean recreate, final Properties prop, DefaultReportCustomizer rendererClass, final boolean fromCustomSchedule, boolean isApi, String query, Long reportId) throws Exception {
        Boolean isInternalQuery = prop.containsKey("is_internal_query") ? (Boolean)prop.get("is_internal_query") : Boolean.FALSE;
        Boolean is_from_flexi_export = prop.containsKey("is_from_flexi_export") ? (Boolean)prop.get("is_from_flexi_export") : Boolean.FALSE;
        if (prop.get("user_id")!=null) {
            userId = Long.parseLong(prop.get("user_id").toString());
        }
        long system_userID = ServiceDeskUtil.getInstance().getSystemUser();
        if (userId != system_userID && !isInternalQuery && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateQueryReport") &&!is_from_flexi_export) {
            logger.log(Level.INFO, "you do not have permission to generate query report");
            throw new Exception("you do not have permission to generate query report");
        }
        final long startTime = System.currentTimeMillis();
        final StringBuffer logBuffer = new StringBuffer();
        if (!isApi) {
            this.setReportName(reportTitle);
            this.setReportTitle(reportTitle);
        }
        if (prop.getProperty("reportId")!=null && reportId == null) {
            reportId = new Long(prop.getProperty("reportId"));
        }
        String renamejasper = "";
        if (prop.getProperty("EXPORT_ALL_PAGES")!=null) {
            renamejasper = "query_";
        }
        String jasper_file = null;
        if (!isApi) {
            
            logBuffer.append("ReportID : ").append(reportId);
            logBuffer.append("\n");
            logBuffer.append("Report started by userid").append(userId).append(" on ").append(getCurrentTimeStamp());
            logBuffer.append("\n");
            jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
            if (!new File(jasper_file + File.separator + userId).isDirectory()) {
                new File(jasper_file + File.separator + userId).mkdirs();
            }
            if (req != null && "print_preview".equals(req.getParameter("module"))) {
                jasper_file = jasper_file + File.separator + userId + File.separator + renamejasper + "temp.jasper";
            }
            else if (recreate && !(new File(jasper_file + File.separator + userId + File.separator + reportId+renamejasper+".jasper")).exists() || reportId==null) {
                jasper_file = jasper_file + File.separator + userId + File.separator + renamejasper + "temp.jasper";
            }
            else if (reportId == null) {
                jasper_file = jasper_file + File.separator + userId + File.separator + renamejasper + "temp.jasper";
            }
            else {
                jasper_file = jasper_file + File.separator + userId + File.separator + reportId + renamejasper +".jasper"; 
            }   
        }
        
        
    	ResultSet rs = null;
    	JRVirtualizer virtualizer = null;
		final HashMap map = new LinkedHashMap();
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			if (query==null) {
				if (req != null) {
					query = req.getParameter("query");
					if (query == null && prop.getProperty("SQL_QUERY") == null) {
						query = (String)ReportUtil.getInstance().getUserReportProperties(userId + "_qreport_query");
					}
                    if (query == null) {
                        query = ReportUtil.getInstance().getReportQuery(reportId);
                    }
				} else if (reportId != null) {
                    query = ReportUtil.getInstance().getReportQuery(reportId);
                }
                if (query == null) {
                    query = prop.getProperty("SQL_QUERY");
                    if (query == null && isApi) {
                        throw new SDPAPIException(4001);
                    }
                }
			}
			if (query != null) {
				query = query.trim();
				query = ReportUtil.getInstance().removeNonPrintableCharacters(query);
				if (query.endsWith(";")) {
					query = query.substring(0, query.length()-1);
				}
			}
			if (((query == null) || query.trim().equals("")) && reportId==null) {
				if (req!=null) {
					req.setAttribute("error", "Invalid query");
				}
				return null;
			}
			
            String oldQuery = query;
            String updatedQuery = null;
            loadSuccessAndFailedReportIds();

            Boolean isQueryChanged = false;
            try{
                if(!isInternalQuery && (reportId == null  || !(succeedQueryReportId.contains(reportId) || failedQueryReportId.contains(reportId)))) {
                    OldSchemaReplacer replacer = new OldSchemaReplacer(query).replace();
                    isQueryChanged = replacer.isReplaced;
                    if(isQueryChanged) {
                        updatedQuery = replacer.newQuery.replace("\n", " ");
                        query = updatedQuery;
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
                if(reportId != null){
                    addInFile(false,reportId,reportTitle,oldQuery,updatedQuery,null);
                }
                logger.log(Level.FINE,"Exception occured while replacing old table for the query: {0}",query);
            }

            String dbserver = ReportUtil.getInstance().getActiveDBServer();
            Locale loc = null;
            if (req!=null) {
                loc = ResourcesUtil.getInstance().getLocale(req);
            }
            else {
                loc = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId));
            }
            SDResourceBundle bnd = new SDResourceBundle(loc);
            String queryInLowerCase = query.toLowerCase();
            if((queryInLowerCase.contains("adminaudithistory")||queryInLowerCase.contains("adminaudithistorydiff")) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            	throw new Exception("You do not have enough privilege to query either AdminAuditHistory or AdminAuditHistoryDiff tables") ;
            }
			if(!isInternalQuery){
				ArrayList tableList = ReportUtil.getInstance().initReservedTableList();
				String lowerCaseQuery = query.toLowerCase();
				for (int j=0;j<tableList.size();j++){
					Object table = tableList.get(j);
                    if(table != null) {
                        String baseFromTable = (String) table;
                        if (lowerCaseQuery.contains(baseFromTable.toLowerCase())) {
                            logger.log(Level.SEVERE, "Restricted table '{0}' found in the query", tableList.get(j));
                            throw new Exception("Restricted table found in query: " + tableList.get(j));
                        }
                    }
				}
			}
			ReportUtil.getInstance().setUserReportProperties( userId+"_qreport_query", query);
			if (ServiceDeskUtil.getInstance().isMSPLicense()) {
				query = ReportUtil.getInstance().parseReportQuery(query);
			}
            query = ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.GENERATE_QUERY_REPORT,req == null);
            Properties sprop = null;
            if (!isInternalQuery) {
                query = ReportUtil.parseDateCriteriaColumns(query, null);
                sprop = ReportUtil.parseDateColumns(query);
                query = (String) sprop.get("SQL");
                query = query.replaceAll("##", ",");
                if ("mssql".equals(dbserver)) {
                    query = ReportUtil.getInstance().changeMSSQLCompatibleSQLQuery(query);
                }
                else if ("postgres".equals(dbserver)) {
                    ReportUtil.getInstance().isPOSTGRESQLFunctionsAlreadyCreated();
                }

                if (query.indexOf("<SITE_CRITERIA>") >= 0) {
                    query = query.replaceAll("<SITE_CRITERIA>",getSiteCriteria(query));
                }
            }
			String report_type = null;
			Connection conn = null;
        	Statement stmt = null;
			JasperPrint print = null;
			try {
				conn = DBUtilities.getInstance().getConnection("Generate SQL report");
				conn.setReadOnly(true);
				stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                if("postgres".equals(dbserver)){
                    stmt.execute("SET LOCAL sdp.helpdeskid = "+MDHThreadLocal.getHelpdesk());
                }
                else{
                    String dbVersion = DBUtilities.getInstance().getDbVersion();
                    Long sqlVersion = (long) 10;
                    if(dbVersion != null){
                        sqlVersion = Long.parseLong(dbVersion.substring(0,2));
                    }
                    try{
                        if(sqlVersion > 12){
                            stmt.execute("DECLARE @HELPDESKID INT = "+MDHThreadLocal.getHelpdesk()+" EXEC sys.sp_set_session_context @key = N'HELPDESKID', @value = @HELPDESKID;");
                        }
                        else{
                            stmt.execute("SET CONTEXT_INFO "+MDHThreadLocal.getHelpdesk());
                        }
                    }
                    catch (Exception ee){
                        ReportUtil.getInstance().createMSSQLFunctions();
                    }
                }
				String helpdeskQuery = null;
				try {
                    query = ReportUtil.getInstance().fillDate(query);
                    if(!isInternalQuery && !"postgres".equals(dbserver)){
                        String invalidQueryMessage = bnd.getString("sdp.reports.invalid.sqlquery");
                        if(!FilterReadOnlyQueries.isReadOnly(query)) {
                            throw new Exception(invalidQueryMessage);
                        }
                    }
                    helpdeskQuery = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query);
					Integer level = (Integer) ReportUtil.getInstance().getUserReportProperties(userId + "_report_complexity_level");
                    helpdeskQuery = FormulaEncoder.encode(helpdeskQuery);
					if (isApi) {
						return helpdeskQuery;
					}
					rs = ReportUtil.executeReportQuery(helpdeskQuery, stmt);
                    if(reportId != null && isQueryChanged){
                        addInFile(true,reportId,reportTitle,oldQuery,updatedQuery,helpdeskQuery);
                    }
				}
                catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage().contains("ERROR: canceling statement due to user request")) {
                        throw new ReportException(bnd.getString("sdp.reports.reportGenerationTimedOut"), 70004L);
                    }
                    logger.log(Level.FINE, "Exception occured for the query: {0}", helpdeskQuery);
                    if (reportId != null) {
                        addInFile(false, reportId, reportTitle, oldQuery, updatedQuery, helpdeskQuery);
                    }
                    if (req != null) {
                        req.setAttribute("error", e.getMessage());
                    }
                    throw e;
                }
                finally {
                    try {
                        if(!conn.isClosed()) {
                            conn.setReadOnly(false);
                        }
                    } catch (Exception e) {
                    e.printStackTrace();
                    }
                }
				Hashtable fld;
				if (rs.next()) {
					rs.beforeFirst();
				}
				map.put("title",reportTitle);

                logBuffer.append("Report Title : ").append(getReportTitle());
                logBuffer.append("\n");

                report_type = prop.getProperty("report_type");
                if (prop.getProperty("EXPORT_ALL_PAGES")!=null && !"PDF".equals(report_type)) {
                    map.put("IS_IGNORE_PAGINATION",new Boolean(true));
				}
				try {
					/**
					 * Regenerates the jasper file only if it does not exist or the recreate flag is set.
					 */
					if (!(new File(jasper_file)).exists() || recreate) {
						SetupReportPage srp = null;
						if (rendererClass == null) {
                            rendererClass = new DefaultReportCustomizer();
                        }
						srp = new SetupReportPage(rendererClass);
						srp.setServerURL(ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl());
						fld = ReportUtil.getInstance().getReportSettingVariables();
						try {
							int stext = Integer.parseInt(fld.get("stext_field_size").toString());
							int text = Integer.parseInt(fld.get("text_field_size").toString());
							int date = Integer.parseInt(fld.get("date_field_size").toString());
							int time = Integer.parseInt(fld.get("time_field_size").toString());
							int number = Integer.parseInt(fld.get("number_field_size").toString());

							String format = fld.get("date_format").toString();
							String replace_null_as = prop.getProperty("replace_null_as");
							if (replace_null_as == null) {
								replace_null_as = fld.get("replace_null_as").toString();
							}
							String created_on_msg = "Created on";
							String count = "Count";
							String sum = "Sum";
							String avg = "Avg";
							String min = "Min";
							String max = "Max";
							String report_summary = "Report Summary";
							try {
								created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
								count = bnd.getString("sdp.reports.default.summary_count");
								sum = bnd.getString("sdp.reports.default.summary_sum");
								avg = bnd.getString("sdp.reports.default.summary_avg");
								min = bnd.getString("sdp.reports.default.summary_min");
								max = bnd.getString("sdp.reports.default.summary_max");
								report_summary = bnd.getString("sdp.reports.default.summary_rs");
							}
							catch (Exception e){}
							srp.setCreatedOni18nMessage(created_on_msg);
							srp.setCounti18nMessage(count);
							srp.setAvgi18nMessage(avg);
							srp.setSumi18nMessage(sum);
							srp.setMini18nMessage(min);
							srp.setMaxi18nMessage(max);
							try {
								replace_null_as = bnd.getString(replace_null_as);
							}catch (Exception e){}
							srp.replaceNullValueAs(replace_null_as);
							String total_rec = "Total records";
							try {
							total_rec =	bnd.getString("sdp.reports.default.totalrecordsmsg");
							}catch (Exception e){}
							srp.setTotalRecordsi18nMessage(total_rec);
							srp.setFieldSize(stext,text,date,time,number);
							srp.setDateFormat(ServiceDeskUtil.getInstance().getTimeFormatForUser(userId));
							srp.setGroupDateFormat(ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
						}
						catch (Exception e){
							e.printStackTrace();
						}
						if (prop.getProperty("logo")!=null) {
                            srp.setLogo(prop.getProperty("logo"));
                        }
						ResultSetMetaData rsm = rs.getMetaData();
						Locale locale = null;
						if (req==null) {
							locale = ReportUtil.getInstance().getLocale(userId);
						}
						else {
							locale = ResourcesUtil.getInstance().getLocale(req);
						}
						if (sprop != null) {
                            srp.setDateColumnIndexes((Vector)sprop.get("DATE_FUNCTION_CI"));
                            Hashtable date_formats = ((Hashtable)sprop.get("DATE_FORMAT"));
                            if (date_formats != null) {
                                srp.setDateColumnFormat(date_formats);
                            }
                        }
                        else if (isInternalQuery) {
                            srp.setDateColumnIndexes((Vector)prop.get("date_column_indexes"));
                		}
						ColumnData group_column=null;
						ArrayList cnt=null, sum=null, avg=null, min=null, max=null;
						if(prop.getProperty("SQL_QUERY")== null){
							group_column = ReportUtil.getGroupColumn(query, rsm);
							}
						if (req!=null) {
							cnt = this.getSummaryColumn(req, "qcount", rsm);
							sum = this.getSummaryColumn(req, "qsum", rsm);
							avg = this.getSummaryColumn(req, "qavg", rsm);
							min = this.getSummaryColumn(req, "qmin", rsm);
							max = this.getSummaryColumn(req, "qmax", rsm);
						}
						if (cnt != null || sum != null || avg != null || min != null || max != null) {
							srp.removeEmptyColumn(false);
						}
						srp.addFields(rsm, group_column, locale.getLanguage());
						String address=bnd.getString("sdp.reports.customreport.generatedby") + " ";
                        address+= ReportUtil.getInstance().getUserName(userId);
						if (!fromCustomSchedule) {
							srp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address, false,locale);
						}
						if (group_column != null) {
							srp.addGroupColumn(group_column, ReportUtil.getInstance().getSQLColumnDetails(rsm, group_column),cnt, sum, avg, min, max);
							srp.addPageHeader(rsm, group_column, false);
						} else {
                            srp.addPageHeader(rsm, null, true);
                        }
						srp.addDetails(rsm, group_column);
						String noDataMessage= ReportUtil.getInstance().getNoDataMessage();
						srp.addNoDataMessage(noDataMessage);
						JasperDesign jd = srp.getDesign();
                        JasperCompileManager.compileReportToFile(jd, jasper_file);                    }
					virtualizer = getVirtualizer();
					map.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);
                    print = ReportStabilityUtil.getInstance().fillReport(userId,jasper_file, map, null,
							new CustomDataSource(rs));
				} catch (Exception e) {
					e.printStackTrace();
					if (req != null) {
                        req.setAttribute("error", e.getMessage());
                    }
					throw e;
				}
			}
			finally {
				DBUtilities.closeQuietly(rs);
				DBUtilities.closeQuietly(stmt);
				DBUtilities.closeQuietly(conn);
			}
			noOfPagesForQ = print.getPages().size();
			ReportUtil.getInstance().setUserReportProperties(userId + "_noOfPagesForQ",new Long(noOfPagesForQ));


            Boolean fromListViewExport = (prop.containsKey("from_listview_export"))? (Boolean)prop.get("from_listview_export") : Boolean.FALSE;

			
			JRExporter exporter = null;

            boolean isCSVXLS = false;
            if(print == null){
                throw new Exception("Unable to generate html file!!!");
            }
            exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);

            if("true".equals(ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString())){
                if (prop.getProperty("module")==null && isCSVXLS) {
                    JROriginExporterFilter ex = new JROriginExporterFilter();
                    ex.addOrigin(new JROrigin(BandTypeEnum.TITLE));
                    exporter.setParameter(JRExporterParameter.FILTER, ex);
                }
            }

			if (prop.getProperty("EXPORT_ALL_PAGES")==null && req!=null) {
                if(noOfPagesForQ>0){
                    exporter.setParameter(JRExporterParameter.PAGE_INDEX, new Integer(0));
                }
			}
			exporter.exportReport();
            if (req!=null && prop.getProperty("EXPORT_ALL_PAGES")==null && !"print_preview".equals(req.getParameter("module"))) {
				ReportUtil.getInstance().setUserReportProperties(userId + "_previewmap", map);
                ReportUtil.getInstance().writeJasperPrintIntoFile(print, userId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (req != null) {
                req.setAttribute("error", e.getMessage());
            }
			throw e;
		} finally {
			if (virtualizer!=null) {
				virtualizer.cleanup();
				map.remove(JRParameter.REPORT_VIRTUALIZER);
			}
            ReportStabilityUtil.getInstance().endReportOperation(userId);
            IOUtils.closeQuietly(byteArrayOutputStream);
		}
        long endTime = System.currentTimeMillis();
        logBuffer.append("Report finished at  ").append(getCurrentTimeStamp());
        logBuffer.append("\n");
        logBuffer.append("Time Taken (in secs)  : ").append((endTime - startTime) / 1000);
        logBuffer.append("\n");
        logBuffer.append("No of pages : ").append(noOfPagesForQ);
        logBuffer.append("\n");
        logBuffer.append("Report Type: ").append("Query Report");
        logBuffer.append("\n");
        logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));
        logger.log(Level.INFO, "Report Details are {0}", logBuffer);
        String log_query = ReportUtil.getInstance().fillDate(query);
        log_query = ReportUtil.getInstance().replaceEncryptionMethods(query);
        logger.log(Level.FINE, "Report Query: {0}"  , log_query);
        try {
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "", getTrimmedLogMessage(logBuffer), "", 2, 4);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.INFO, "Report Details are {0}", logBuffer);
        }
		return byteArrayOutputStream;
	}

}
