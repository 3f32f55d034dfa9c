package com.adventnet.servicedesk.common;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ProblemAndChangeUtil {

    private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());

    /**
     * Natural Date ordering for the history map; a null date throws.
     */
    public class DateComparator implements Comparator<Date> {
        @Override
        public int compare(Date date1, Date date2) {
            return date1.compareTo(date2);
        }
    }

    /**
     * Builds the history of one problem or change. Each returned element is a two-element list: a
     * map with USER_NAME, USER_ID, DATE, OPERATION and DESCRIPTION, then a list of diff rows. A
     * diff row usually holds a label, the previous value, the current value and the column name,
     * though several columns add more or fewer entries.
     */
    public  ArrayList getHistory(String problemID, String Module, HttpServletRequest request, Long userID) throws Exception {
		String mainTable = "Problem";
		String hisTable = "ProblemHistory";
		String hisDiffTable = "ProblemHistoryDiff";
        String colName = "PROBLEMID";
		
		// Any value other than exactly "Change" reads the Problem tables. Module must still not be
		// null, because later checks call Module.equals.
		if("Change".equals(Module)) {
			mainTable = "ChangeDetails";
			hisTable = "ChangeHistory";
			hisDiffTable = "ChangeHistoryDiff";
            colName = "CHANGEID";
		}
		
        SDResourceBundle bnd = new SDResourceBundle(request);
        SelectQueryImpl selectQueryImpl = new SelectQueryImpl(Table.getTable(mainTable));
        selectQueryImpl.addSelectColumn(Column.getColumn(mainTable, "*"));
        addHistoryToSQL(selectQueryImpl, mainTable,hisTable,colName);
        addHistoryDiffToSQL(selectQueryImpl,hisTable,hisDiffTable,"HISTORYID");
        // problemID must be a numeric string, or new Long throws before any query runs.
        selectQueryImpl.setCriteria(new Criteria(Column.getColumn(mainTable, "" +colName), new Long(problemID), 0));
        
		if("Change".equals(Module)) { 
			// Only Change adds this sort. The order of the returned entries still comes from the
			// TreeMap keys.
			SortColumn sc = new SortColumn(Column.getColumn("ChangeHistory", "OPERATIONTIME"), true);
		    selectQueryImpl.addSortColumn(sc);
		}

        DataObject notesDO = DataAccessUtil.getInstance().get(selectQueryImpl);

        HashMap udfValues = getUDFFieldNames(Module);

        Hashtable priorities = WorkOrderUtil.getInstance().priorityDefinition(null, true);
        Hashtable stages = SDUtil.stageDefinition(null, true);
        Hashtable status = WorkOrderUtil.getInstance().statusDefinition(null, true);
        Hashtable newStages = new Hashtable();
        Map cmcocrMap = new HashMap();
        if ("Change".equals(Module)) {
            // For Change, WFSTAGEID and WFSTATUSID resolve through the change workflow
            // definitions. Outside Change, WFSTATUSID resolves against the request status table
            // and newStages stays empty.
            newStages = new Hashtable(ChangeAdminUtil.getInstance().getAllStageDefinition());
            status = new Hashtable(ChangeAdminUtil.getInstance().getAllStatusDefinition());
            // Display names are loaded only for Change. For other modules the map stays empty, and
            // the person labels below fall back to resource bundle strings.
            cmcocrMap = ChangeManagementUtil.getInstance().getCMCOCRDisplayNames();
        }
        Hashtable urgencies = SDUtil.urgencyDefinition(null, true);
        HdServiceDeskUtil.getInstance().getAllUser();
        Hashtable categories = WorkOrderUtil.getInstance().categoryDefinition(null, true);
        Hashtable subcategories = WorkOrderUtil.getInstance().subCategoryDefinition(null, true);
		Hashtable items = WorkOrderUtil.getInstance().itemDefinition(null, true);
        ReadOnlyMap<Long, String> changeTypes = ChangeAdminUtil.getInstance().getAllChangeTypeDefinition();
        Hashtable technicianNames = HdServiceDeskUtil.getInstance().getAllUser(true);
        Hashtable<Long, String> impactDefinition = SDUtil.impactDefinition(null, true);
        Hashtable serviceDefinition = SDUtil.serviceDefinition(null, true);

        Hashtable queue= QueueUtil.getInstance().getAllQueues();
        HashMap site= (HashMap) ServiceDeskUtil.getInstance().getAllSite();
        ReadOnlyMap risks = ChangeAdminUtil.getInstance().getAllRiskDetails();
        HashMap roleids = ChangeAdminUtil.getInstance().getAllChangeRoles(true);
        ReadOnlyMap<Long, String> reasonsDisplayMap = ChangeAdminUtil.getInstance().getAllReasonForChangeDetails();
        
ArrayList list = new ArrayList();
        // Keyed by operation time, so the returned list comes out in date order. Two history rows
        // with the same OPERATIONTIME share one key, and only the one put last is kept.
        TreeMap map = new TreeMap(new DateComparator());

        if(notesDO.containsTable(hisTable)) {
            for (Iterator hItr = notesDO.getRows(hisTable); hItr.hasNext(); ) {
                ArrayList histEntry =  new ArrayList();
                HashMap histDetails =  new HashMap();
                Row hisRow = (Row)hItr.next();
                histDetails.put("USER_NAME", SDUtil.getUserName((Long) hisRow.get("OPERATIONOWNERID"), " "));
                histDetails.put("USER_ID", hisRow.get("OPERATIONOWNERID"));
                histDetails.put("DATE",(Long) hisRow.get("OPERATIONTIME"));
                // OPERATIONTIME must be set, since the Date is built from the unboxed value.
                Date hisDate = new Date((Long) hisRow.get("OPERATIONTIME"));
                histDetails.put("OPERATION",hisRow.get("OPERATION"));
                histDetails.put("DESCRIPTION",hisRow.get("DESCRIPTION"));
                String operation = (String) hisRow.get("OPERATION");
                ArrayList histDiffDetails = new ArrayList();
                // Diff rows are filtered from the DataObject already fetched, so no extra query
                // runs per history row.
                Criteria diffCrit = new Criteria(Column.getColumn(hisDiffTable, "HISTORYID"), hisRow.get("HISTORYID"), 0);
                for (Iterator dItr = notesDO.getRows(hisDiffTable, diffCrit); dItr.hasNext(); ) {
                    Row dRow = (Row)dItr.next();
                    ArrayList diffDetails = new ArrayList();
                    String colName1 = (String) dRow.get("COLUMNNAME");
                    String preVal = (String) dRow.get("PREV_VALUE");
                    		// A stored literal "NULL" marks a missing value and becomes empty, so
                    		// the branches below show their none or unassigned text. Branches that
                    		// read PREV_VALUE or CURRENT_VALUE from the row again still see the
                    		// literal.
                    		if("NULL".equals(preVal)) {
                    				preVal = "";
                    			}
                    String currentVal = (String) dRow.get("CURRENT_VALUE");
                    	if("NULL".equals(currentVal)) {
                    		currentVal = "";
                    	}
                    	
                    
                    if("CATEGORYID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.requests.common.category"));
                            if(preVal.equals("")){
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add((String) categories.get(new Long(preVal)));}
                            if(currentVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none"));
                            } else {
                                diffDetails.add((String) categories.get(new Long(currentVal)));
                                }
                        } 
		    if("STAGEID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.change.old.status"));
                            if(preVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add((String) stages.get(new Long(preVal)));
			    }
                            if(currentVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add((String) stages.get(new Long(currentVal)));
			    }
                        }
		    // newStages is filled only for Change, so this lookup returns null in any other
		    // module.
		    if("WFSTAGEID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.admin.change.stage"));
                            if(preVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none"));}
                            else {
                                diffDetails.add((String) newStages.get(new Long(preVal)));
			    }
                            if(currentVal.equals(""))
					        {
                                diffDetails.add(bnd.getString("sdp.common.none"));}
                            else
					{
                                diffDetails.add((String) newStages.get(new Long(currentVal)));}
                        } 
		    if("SERVICEID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.itil.common.serviceaffected"));
                            // Unlike most columns, an empty side shows as an empty string rather
                            // than none.
                            if(preVal.equals("")) {
                                diffDetails.add("");
                            } else {
                                diffDetails.add((String) serviceDefinition.get(new Long(preVal)));
                                }
                            if(currentVal.equals("")) {
                                diffDetails.add("");
                            } else {
                                diffDetails.add((String) serviceDefinition.get(new Long(currentVal)));
				}
			}
		    // An empty side shows as an empty string; a set side is resolved to the asset name.
		    if("ASSETID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.header.asset"));
                            if(preVal.equals("") || preVal.equals("NULL")) {
		    			diffDetails.add("");
				} else {
				diffDetails.add(AssetUtil.getInstance().getAssetName(new Long(preVal)));
                            }
                            if(currentVal.equals("") || currentVal.equals("NULL")) {
		    			diffDetails.add("");
				} else {
                               diffDetails.add(AssetUtil.getInstance().getAssetName(new Long(currentVal)));
			    }
                        } 
		if("CHANGETYPEID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.itil.common.changetype"));
                            if(preVal.equals("")) {
				diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                        	diffDetails.add((String)changeTypes.get(new Long(preVal)));
	 		    }
                            if(currentVal.equals("")) {
				diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add((String) changeTypes.get(new Long(currentVal)));
			    }
                        } 
		if("IMPACTID".equals(colName1)) {
                diffDetails.add(bnd.getString("sdp.problem.impact"));
                if(preVal.equals(""))
                    diffDetails.add(bnd.getString("sdp.common.none"));
                else
                    diffDetails.add(impactDefinition.get(new Long(preVal)));
                if(currentVal.equals(""))
                    diffDetails.add(bnd.getString("sdp.common.none"));
                else
                    diffDetails.add(impactDefinition.get(new Long(currentVal)));
            }  
		else if("SUBCATEGORYID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.common.subcategory"));
                            if(preVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(subcategories.get(new Long(preVal)));}
                            if(currentVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(subcategories.get(new Long(currentVal)));}
                        } else if("ITEMID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.common.item"));
                            if(preVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(items.get(new Long(preVal)));}
                            if(currentVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(items.get(new Long(currentVal))); }
                        } else if("WFSTATUSID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.itil.common.status"));
                            if(preVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(status.get(new Long(preVal)));
			    }
                            if(currentVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(status.get(new Long(currentVal)));}
                        } 
		else if("PRIORITYID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.requests.common.priority"));
                            if(preVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(priorities.get(new Long(preVal)));}
                            if(currentVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(priorities.get(new Long(currentVal)));}
                        }  
		else if("URGENCYID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.itil.common.urgency"));
                            if(preVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(urgencies.get(new Long(preVal)));}
                            if(currentVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none")); }
                            else {
                                diffDetails.add(urgencies.get(new Long(currentVal)));}
                        } 
		    else if("Technician".equals(colName1) || "OWNERID".equals(colName1) || "TECHNICIANID".equals(colName1)|| "INITIATORID".equals(colName1)||"ORIGINATORID".equals(colName1) || "CHANGEMANAGERID".equals(colName1)) {
                            // Person columns pick their label by column and module. In Change,
                            // INITIATORID uses the configured display name when one exists and the
                            // requester label otherwise; outside Change it reads as requested by.
                            if("INITIATORID".equals(colName1))
			    			{
				 	    		if(Module.equals("Change"))
				 	    		{
				 	    			if(cmcocrMap.isEmpty())
				 	    			{
                                    diffDetails.add(bnd.getString("sdp.change.rfc.changerequester"));
					 	    		}
					 	    		else
					 	    		{
				 	    				diffDetails.add(cmcocrMap.get("INITIATOR"));
					 	    		}
                                }
				 	    		else
				 	    		{
                                    diffDetails.add(bnd.getString("sdp.change.details.requestedby"));
                                }
				 	    	}
				 	    	else if("ORIGINATORID".equals(colName1))
				 	    	{
				 	    		diffDetails.add(bnd.getString("sdp.itil.common.reportedby"));
				 	    	}
				 	    	else if("CHANGEMANAGERID".equals(colName1))
				 	    	{
				 	    		if(cmcocrMap.isEmpty())
				 	    		{
				 	    			diffDetails.add(bnd.getString("sdp.admin.changemanager"));
				 	    		}
				 	    		else
				 	    		{
				 	    			diffDetails.add(cmcocrMap.get("CHANGEMANAGER"));
				 	    		}
				 	    	}
								else if(Module.equals("Change") && "TECHNICIANID".equals(colName1))
							{
                                if(cmcocrMap.isEmpty()) {
                                    diffDetails.add(bnd.getString("sdp.change.rfc.changeowner"));
                                } else {
                                    diffDetails.add(cmcocrMap.get("TECHNICIAN"));}
							}
                            else
			 	    		{
                                diffDetails.add(bnd.getString("sdp.requests.common.technician"));
							}
                            // Both "None" and empty mean nobody was assigned.
                            if(preVal.equals("") || preVal.equals("None")) {
                                diffDetails.add(bnd.getString("sdp.common.unAssign")); }
                            else { 
                                diffDetails.add(technicianNames.get(new Long(preVal)));}
                            if(currentVal.equals("") || currentVal.equals("None"))
					{diffDetails.add(bnd.getString("sdp.common.unAssign")); }
                            else { 
					diffDetails.add(technicianNames.get(new Long(currentVal)));
					}
                        }
						else if(colName1.indexOf("ROLEID")!= -1)
						{
                            // Role columns carry the role id after the first underscore. For
                            // example, "ROLEID_12" gives ix 6 and id 12.
                            int ix = colName1.indexOf("_");
													Long id = new Long(colName1.substring(ix + 1));
													// Label and values are added only when a role goes
													// from no users to some, or from some users to none.
													// When both sides hold users, the row gets nothing
													// but the column name.
													if(preVal.equals("") || preVal.equals("None"))
													{
														diffDetails.add(roleids.get(id));
														StringBuilder usersList = new StringBuilder();
														// Each non-blank id is looked up and followed by a
														// comma, so "3,7" gives two names with a trailing
														// comma.
														StringTokenizer strTz = new StringTokenizer(currentVal,",");
						while(strTz.hasMoreTokens()) {
                            String userId = strTz.nextToken();
							if(userId!=null && !userId.trim().equals(""))
														        usersList.append(technicianNames.get(new Long(userId))+",");
						}
                                                diffDetails.add("");
						diffDetails.add(usersList.toString());
                            }
			    					else if(currentVal.equals("") || currentVal.equals("None")) {
							diffDetails.add(roleids.get(id));
                            StringBuilder usersList = new StringBuilder();
                            StringTokenizer strTz = new StringTokenizer(preVal,",");
						while(strTz.hasMoreTokens()) {
                            String userId = strTz.nextToken();
							if(userId!=null && !userId.trim().equals(""))
														        usersList.append(technicianNames.get(new Long(userId))+",");
						}
						diffDetails.add(usersList.toString());
						diffDetails.add("");
					}
                        }
						else if("CAB_MEMBER".equals(colName1)) {
                            // A blank label is followed by the member name in the previous-value
                            // position and the action text in the current-value position. Any
                            // operation other than ADD or UPDATE is shown as removal from the CAB.
                            diffDetails.add(" ");
							diffDetails.add(technicianNames.get(new Long(currentVal)));
							if("ADD".equals(operation)) {
                                diffDetails.add(bnd.getString("sdp.itil.propview.addedtoCAB"));
                            }
							else if("UPDATE".equals(operation)) {
                                diffDetails.add(bnd.getString("sdp.change.history.send.for.approval"));
                            }
								else {
                                diffDetails.add(bnd.getString("sdp.itil.propview.removedCAB"));
                            }
						}
						else if ("REPORTEDTIME".equals(colName1) || "DUEBYTIME".equals(colName1)|| "SCHEDULEDSTARTTIME".equals(colName1) || "SCHEDULEDENDTIME".equals(colName1)|| "CLOSEDTIME".equals(colName1)||"COMPLETEDTIME".equals(colName1)||"CREATEDTIME".equals(colName1) || colName1.indexOf("UDF_DATE")>=0 || "DT_STARTTIME".equals(colName1) || "DT_ENDTIME".equals(colName1) || "CHANGE_REVIEW_DATE".equals(colName1)) {
                            if("REPORTEDTIME".equals(colName1)) {
                                diffDetails.add(bnd.getString("sdp.change.details.reporteddate"));
                            }else if ("DUEBYTIME".equals(colName1)) {
                                diffDetails.add(bnd.getString("sdp.change.details.duebydate"));
                            } else if ("SCHEDULEDSTARTTIME".equals(colName1)) {
                                diffDetails.add(bnd.getString("sdp.common.scheduledstarttime"));
                            } else if ("SCHEDULEDENDTIME".equals(colName1)) {
                                diffDetails.add(bnd.getString("sdp.change.scheduledendtime"));
                            }                            
                            else if ("CLOSEDTIME".equals(colName1)) {
                                diffDetails.add(bnd.getString("sdp.problem.details.closeddate"));
                            } else if ("COMPLETEDTIME".equals(colName1)) {
                                diffDetails.add(bnd.getString("sdp.change.completedtime"));
                            } else if ("CREATEDTIME".equals(colName1)) {
                                diffDetails.add(bnd.getString("sdp.change.createdtime"));
                            }		
                            
			    			else if(colName1.equals("CHANGE_REVIEW_DATE"))
			    			{
			    				diffDetails.add(bnd.getString("sdp.change.review.edit.nextschedule.forhistory"));
			    			}
			    			else if("DT_STARTTIME".equals(colName1))
							{
			    				// Downtime start and end labels include the history row's
			    				// description in quotes when one is stored.
			    				if(hisRow.get("DESCRIPTION")!= null)
			    				{
			    					diffDetails.add(bnd.getString("sdp.changedetails.history.starttime.dt")+" \""+hisRow.get("DESCRIPTION").toString()+"\" ");
			    				}
			    				else
			    				{
			    					diffDetails.add(bnd.getString("sdp.admin.operatinghours.workingtime.starttime"));
			    				}
							}
			    			else if("DT_ENDTIME".equals(colName1))
							{
			    				if(hisRow.get("DESCRIPTION")!= null)
			    				{
			    					diffDetails.add(bnd.getString("sdp.changedetails.history.endtime.dt")+" \""+hisRow.get("DESCRIPTION").toString()+"\" ");
			    				}
			    				else
			    				{
			    					diffDetails.add(bnd.getString("sdp.admin.operatinghours.workingtime.endtime"));
			    				}
							}
                            else if ( colName1.indexOf("UDF_DATE")>=0 ) {
                                // A date additional field with no configured name gets a null
                                // label here. It is not skipped the way the branch below skips
                                // unnamed fields.
                                diffDetails.add(udfValues.get(colName1));
                            }
                            else {
                                diffDetails.add(colName1);
                            }
                            // Empty times become "0" so they parse as a Long, and the formatter
                            // receives 0 for a missing side.
                            if(preVal == null || preVal.equals(""))
                                preVal = "0";
                            if(currentVal == null || currentVal.equals(""))
                                currentVal = "0";
                            // Change times are formatted for the userID passed in. Problem times
                            // use the user HdServiceDeskUtil reports, with "N/A" as the fallback
                            // text.
                            if("Change".equalsIgnoreCase(Module)) {
                                diffDetails.add(ChangeManagementUtil.getInstance().getTimeAsString(userID, new Long(preVal)));
                                diffDetails.add(ChangeManagementUtil.getInstance().getTimeAsString(userID, new Long(currentVal)));
                            } else {
                                diffDetails.add(SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long(preVal), "N/A"));
                                diffDetails.add(SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long(currentVal), "N/A"));
                            }
                        }
                        else if (colName1.indexOf("UDF_")>=0) {
                            // additional fields without a known name are left out of the history
                            if(udfValues.get(colName1) == null) {
                                continue;
                            }
                            // Values are taken straight from the row, so a literal "NULL" is shown
                            // as it is; only null or empty becomes none.
                            diffDetails.add(udfValues.get(colName1));
                            String prevVal = (String) dRow.get("PREV_VALUE");
                            if(prevVal != null && !prevVal.equals("")) {
                                diffDetails.add(dRow.get("PREV_VALUE"));
                            } else {
                                diffDetails.add(bnd.getString("sdp.common.none"));
                            }

                            prevVal = (String) dRow.get("CURRENT_VALUE");
                            if(prevVal != null && !prevVal.equals("")) {
                                diffDetails.add(dRow.get("CURRENT_VALUE"));
                            } else {
                                diffDetails.add(bnd.getString("sdp.common.none"));
                            }
                        }
                        else if("SITEID".equals(colName1)){
                			diffDetails.add(bnd.getString("sdp.requests.common.site"));
                			if(preVal != null && !preVal.equals("")) {
                				diffDetails.add((String) site.get(new Long(preVal)));
                			} else {
                				diffDetails.add(bnd.getString("sdp.common.none"));
                            }
                			if(currentVal != null && !currentVal.equals("")) {
                				diffDetails.add((String) site.get(new Long(currentVal)));
                			} else {
                				diffDetails.add(bnd.getString("sdp.common.none"));
                            }
                		}
                		else if("GROUPID".equals(colName1)){
                			diffDetails.add(bnd.getString("sdp.common.queue"));
                			if(preVal != null && !preVal.equals("")) {
                				diffDetails.add((String) queue.get(new Long(preVal)));
                			} else {
                				diffDetails.add(bnd.getString("sdp.common.none"));
                            }
                			if(currentVal != null && !currentVal.equals("")) {
                				diffDetails.add((String) queue.get(new Long(currentVal)));
                			} else {
                				diffDetails.add(bnd.getString("sdp.common.none"));
                            }
                		} else if("RISKID".equals(colName1)) {
                    diffDetails.add(bnd.getString("sdp.admin.change.risk"));
					if(preVal.equals("")) {
                        diffDetails.add(bnd.getString("sdp.common.none"));
					} else {
                        diffDetails.add((String) risks.get(new Long(preVal)));
					}
                    if(currentVal.equals("")) {
                        diffDetails.add(bnd.getString("sdp.common.none"));                    
					} else {
                        diffDetails.add((String) risks.get(new Long(currentVal)));
					}
				}
				else if ("REASONFORCHANGEID".equals(colName1)) {
					diffDetails.add(bnd.getString("sdp.change.changedetails.reasonforchange"));
					if (preVal.equals("")) {
						diffDetails.add(bnd.getString("sdp.common.none"));
					} else {
						diffDetails.add((String) reasonsDisplayMap.get(new Long(preVal)));
					}
					if (currentVal.equals("")) {
						diffDetails.add(bnd.getString("sdp.common.none"));
					} else {
						diffDetails.add((String) reasonsDisplayMap.get(new Long(currentVal)));
					}
				}
				else if ("ISEMERGENCY".equals(colName1)) {
					diffDetails.add(bnd.getString("sdp.change.rfc.emergency"));
					if (preVal.equals("")) {
						diffDetails.add(bnd.getString("sdp.common.none"));
					} else {
						diffDetails.add(preVal);
					}
					if (currentVal.equals("")) {
						diffDetails.add(bnd.getString("sdp.common.none"));
					} else {
						diffDetails.add(currentVal);
					}
				}
				else if ("ISRETROSPECTIVE".equals(colName1)) {
					diffDetails.add(bnd.getString("sdp.change.rfc.retrospective"));
					if (preVal.equals("")) {
						diffDetails.add(bnd.getString("sdp.common.none"));
					} else {
						diffDetails.add(preVal);
					}
					if (currentVal.equals("")) {
						diffDetails.add(bnd.getString("sdp.common.none"));
					} else {
						diffDetails.add(currentVal);
					}
				}
				else if ("WFID".equals(colName1)) {
					diffDetails.add(bnd.getString("sdp.changeform.choose.workflow"));
					if (preVal.equals("")) {
						diffDetails.add(bnd.getString("sdp.common.none"));
					} else {
						diffDetails.add(ChangeAdminUtil.getInstance().getWorkFlowName(preVal));
					}
					if (currentVal.equals("")) {
						diffDetails.add(bnd.getString("sdp.common.none"));
					} else {
						diffDetails.add(ChangeAdminUtil.getInstance().getWorkFlowName(currentVal));
				    }
                } 
		else if ("TEMPLATEID".equals(colName1)) {
                            diffDetails.add(bnd.getString("sdp.changeform.choose.template"));
                            if(preVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none"));
                            } else {
                                diffDetails.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(preVal)));
                            }
                            if(currentVal.equals("")) {
                                diffDetails.add(bnd.getString("sdp.common.none"));
                           } else {
                                diffDetails.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(currentVal)));
                                }
                        } else if ("PROJECTID".equals(colName1)) {
                            // If a new project is set, the row holds null and then {title, id}. If
                            // only an old one exists, it holds {title, id} and then null. With
                            // neither side set, only the column name is added.
                            diffDetails.add(null);// no label for the project column
				if(!currentVal.equals(""))
                                {
				// A value that fails to parse is only logged at FINE. Entries already added stay,
				// so the row can be shorter than usual.
				try{
                                diffDetails.add(null);// no previous project
					Object[] ob = new Object[2];
					Long currid = new Long(currentVal); 
					String proTitle = ProjectUtil.getInstance().getProjectTitle(currid);
					ob[0] = proTitle;
					ob[1] = currid;
					diffDetails.add(ob);
				}
				catch(Exception e){
					logger.log(Level.FINE," : Exception in converting long value of the string PROJECTID: " + currentVal);
				}
                               }
                                else if(!preVal.equals(""))
                                {
					try{
					Object[] ob = new Object[2];
					Long previd = new Long(preVal);
					String proTitle = ProjectUtil.getInstance().getProjectTitle(previd);
					ob[0] = proTitle;
					ob[1] = previd;
				        diffDetails.add(ob);	
					diffDetails.add(null);// no current project
 					}
					catch(Exception e){
						logger.log(Level.FINE," : Exception in converting long value of the string PROJECTID: " + preVal);
					}	
				}
                        } else if (colName1.startsWith("ATT_Change_")) {
					// The attribute name is the third underscore-separated part. For example,
					// "ATT_Change_ROLLOUTPLAN" gives "ROLLOUTPLAN", and an unlisted part falls
					// back to the general change label.
					String value =colName1.split("_")[2];
					if(value.equals("IMPACTDESC"))
					{
						diffDetails.add(bnd.getString("sdp.problem.impactanalysis"));
					}
					else if(value.equals("ROLLOUTPLAN"))
					{
						diffDetails.add(bnd.getString("sdp.change.rollout"));
					}
					else if(value.equals("BACKOUTPLAN"))
					{
						diffDetails.add(bnd.getString("sdp.change.backout"));
					}
					else if(value.equals("CHECKLIST"))
					{
						diffDetails.add(bnd.getString("sdp.change.checklist"));
					}
					else if(value.equals("REVIEW"))
					{
						diffDetails.add(bnd.getString("sdp.change.review"));
					}
					else
					{
						diffDetails.add(bnd.getString("sdp.home.dashboard.change"));
					}
					
					// Attribute rows always show none as the previous value, followed by the raw
					// current value.
					diffDetails.add(bnd.getString("sdp.common.none"));
					diffDetails.add(currentVal);
				}
				else if(colName1!=null && colName1.startsWith("SLA_ESC_NOTIF_")) {
					// Two blank placeholders put the notified technician's name in the
					// current-value position; currentVal must hold that user's id.
					diffDetails.add(" ");
					diffDetails.add(" ");
					diffDetails.add(technicianNames.get(new Long(currentVal)));
				}
				else 
				{
                    if (colName1.equals("TITLE")) {
                        diffDetails.add(bnd.getString("sdp.common.title"));
					}
					else if(colName1.equals("DESCRIPTION") || colName1.equals("FULL_DESCRIPTION"))
				    {
                        diffDetails.add(bnd.getString("sdp.common.description"));
					}
					else if(colName1.equals("RESOLUTION"))
					{
						diffDetails.add(bnd.getString("sdp.change.resolutiontab"));
					}
					else if(colName1.equals("IMPACTDESC"))
					{
						diffDetails.add(bnd.getString("sdp.problem.impactanalysis"));
					}
					else if(colName1.equals("ROOTCAUSE"))
					{
                        diffDetails.add(bnd.getString("sdp.problem.rootcause"));
					}
					else if(colName1.equals("SYMPTOMS"))
					{
                        diffDetails.add(bnd.getString("sdp.problem.symptoms"));
					}
					else if(colName1.equals("WORKAROUND"))
					{
                        diffDetails.add(bnd.getString("sdp.problem.workaround"));
					}
					else if(colName1.equals("ROLLOUTPLAN"))
					{
						diffDetails.add(bnd.getString("sdp.change.rollout")); 
					}
					else if(colName1.equals("BACKOUTPLAN"))
					{
						diffDetails.add(bnd.getString("sdp.change.backout"));
					}
					else if(colName1.equals("CHECKLIST"))
					{
						diffDetails.add(bnd.getString("sdp.change.checklist"));
					}
					else if(colName1.equals("REVIEW"))
					{
						diffDetails.add(bnd.getString("sdp.change.review"));
					}
                        else if ( colName1.equals("Note") )
                    {
                        diffDetails.add(bnd.getString("sdp.common.note"));
                    } else if("DT_DESC_DEL".equals(colName1)) {
                        if ("DELETE".equals(operation)) {
                            diffDetails.add(bnd.getString("sdp.changedetails.history.removed.dt"));
                        }
                    } else if (colName1.equals("DT_DESC")) {
                        if (hisRow.get("DESCRIPTION") != null) {
                            diffDetails.add(bnd.getString("sdp.change.downtime") + " \""+hisRow.get("DESCRIPTION").toString() +"\" ");
                        } else {
                            diffDetails.add(bnd.getString("sdp.change.downtime")); 
                        }
					} else if ("SLAID".equals(colName1)) {
						diffDetails.add(bnd.getString("sdp.change.sla.title"));
                        if(preVal.equals("")) {
                            diffDetails.add(bnd.getString("sdp.common.none"));
						} else {
                            diffDetails.add(ChangeSLAUtil.getInstance().getName(new Long(preVal)));
						}
                        if(currentVal.equals("")) {
                            diffDetails.add(bnd.getString("sdp.common.none"));    
						} else {
                            diffDetails.add(ChangeSLAUtil.getInstance().getName(new Long(currentVal)));    
						}
                    } else if ("ISOVERDUE".equals(colName1)) {
						diffDetails.add(bnd.getString("sdp.change.listview.slaoverdue"));
                        if(preVal != null && !preVal.equals("")) {
                            diffDetails.add(preVal);
						} else {
                            diffDetails.add(bnd.getString("sdp.common.none"));
						}
                        if(currentVal != null && !currentVal.equals("")) {
                            diffDetails.add(currentVal);
						} else {
                            diffDetails.add(bnd.getString("sdp.common.none"));
                        }
                    } else {
					// any other column is shown by its raw name
                        diffDetails.add(colName1);
				}
                        // Read from the row again, so a literal "NULL" passes through. The current
                        // value is added exactly as stored, even when empty.
                        String prevVal = (String) dRow.get("PREV_VALUE");
                        if(prevVal == null || prevVal.equals("")) {
                            prevVal = bnd.getString("sdp.common.none");}
                        diffDetails.add(prevVal);
                        diffDetails.add(dRow.get("CURRENT_VALUE"));
                    }
                        // Every diff row that is not skipped ends with the raw column name, after
                        // whatever label and values the branches above added.
                        diffDetails.add(colName1);
                    histDiffDetails.add(diffDetails);
                }
                histEntry.add(histDetails);
                histEntry.add(histDiffDetails);
                map.put(hisDate,histEntry);
            }
        }
        // Runs before the map's values are copied, so entries it puts into the map appear in date
        // order with the rest.
        if(Module.equals("Change")){
		 	addChangeCABHistory(map, problemID);
		 }
		 list = new ArrayList(map.values());
        return list;
    }	
}
