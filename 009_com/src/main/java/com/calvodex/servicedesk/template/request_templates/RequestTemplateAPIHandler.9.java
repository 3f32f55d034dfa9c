package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.framework.APIReferEntityInterface;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateAPIHandler {

  private static Logger logger = Logger.getLogger(RequestTemplateAPIHandler.class.getName());

  private static APIReferEntityInterface referEntityUtil = null;

  private static HashMap<String, String> layoutFieldTypeMap = null;

  /**
   * The key and value iterators of one TreeMap run in the same key order, so the pairs stay
   * aligned. Output is sorted by id as text, so "10" comes before "2".
   */
  public JSONArray convertTreeMapToJSONArray(TreeMap<String, String> map)
      throws Exception
  {
    JSONArray jsonArr = new JSONArray();
    Set set = map.keySet();
    Collection col = map.values();
    Iterator it = set.iterator();
    Iterator it2 = col.iterator();
    while (it.hasNext()) {
      JSONObject jsonObj = new JSONObject();
      String id = (String)it.next();
      String value = (String)it2.next();
      jsonObj.put("id", id);
      jsonObj.put("name", value);
      jsonArr.put(jsonObj);
    }
    return jsonArr;
  }

  /**
   * Returns false and records an error with [attr_name, json_attribute] when the attribute has no
   * known type, or the value is JSON null or an empty string. A type name outside the five handled
   * here is accepted.
   */
  public Boolean checkFieldType(RequestTemplateForm reqTempForm, Object field, String attr_name, String json_attribute) throws Exception {
    Boolean isValid = Boolean.valueOf(true);
    ArrayList paramList = new ArrayList();
    String type = (String)layoutFieldTypeMap.get(attr_name);
    if ((type != null) && (isValid.booleanValue()) && (field != JSONObject.NULL) && (!field.equals("")))
    {
      if (attr_name.equals("approvers")) {
      }

      if (type.equals("String"))
        isValid = Boolean.valueOf(field instanceof String);
      else if (type.equals("Integer"))
        isValid = Boolean.valueOf(field instanceof Integer);
      else if (type.equals("JSONObject"))
        isValid = Boolean.valueOf(field instanceof JSONObject);
      else if (type.equals("JSONArray"))
        isValid = Boolean.valueOf(field instanceof JSONArray);
      else if (type.equals("Boolean"))
        isValid = Boolean.valueOf(field instanceof Boolean);
    }
    else
    {
      isValid = Boolean.valueOf(false);
    }
    if (!isValid.booleanValue()) {
      paramList.add(attr_name);
      paramList.add(json_attribute);
      reqTempForm.setResponseObj("invalid.field.type.msg", "error", paramList, null);
    }
    return isValid;
  }

  /**
   * Stops at the first missing key and reports only that one. Presence alone counts, so an
   * explicit JSON null passes.
   */
  public Boolean checkMandatoryFields(RequestTemplateForm reqTempForm, ArrayList mandatoryFields, JSONObject jsonObject, String json_attribute) throws Exception
  {
    ArrayList paramList = new ArrayList();
    Iterator itr = mandatoryFields.iterator();
    while (itr.hasNext()) {
      String key = (String)itr.next();
      if (!jsonObject.has(key)) {
        paramList.add(key);
        paramList.add(json_attribute);
        reqTempForm.setResponseObj("api.validation.mandatory.notfound", "error", paramList, null);
        return Boolean.valueOf(false);
      }
    }
    return Boolean.valueOf(true);
  }

  /**
   * Writes an "order" value into every field of the given array in place and returns the same
   * array. Row and col must be numeric text, or parsing throws.
   */
  public JSONArray insertOrderinJSON(JSONArray segmentArray)
      throws Exception
  {
    HashMap secrow_fieldrow = new HashMap();
    int segment_row = 1; int max_row = 1; 
    int field_row = 1; int field_col = 1;
    // This first pass must finish before any order is computed. Segments can appear in any array
    // order, and a field's order needs the row counts of all lower segment rows.
    for (int seg = 0; seg < segmentArray.length(); seg++) {
      JSONObject segment = segmentArray.getJSONObject(seg);
      JSONObject segment_position = segment.getJSONObject("position");
      JSONArray segment_fields = segment.getJSONArray("fields");
      segment_row = new Integer(segment_position.getString("row")).intValue();
      // The count starts at 1, so a segment with no fields still reserves one row. Two segments
      // with the same row share one map key, and the later one wins.
      max_row = 1;
      field_row = 1;
      for (int fie = 0; fie < segment_fields.length(); fie++) {
        JSONObject field = segment_fields.getJSONObject(fie);
        JSONObject field_position = field.getJSONObject("position");
        field_row = new Integer(field_position.getString("row")).intValue();
        if (field_row > max_row) max_row = field_row;
      }
      secrow_fieldrow.put(Integer.valueOf(segment_row), Integer.valueOf(max_row));
    }

    for (int seg = 0; seg < segmentArray.length(); seg++) {
      JSONObject segment = segmentArray.getJSONObject(seg);
      JSONObject segment_position = segment.getJSONObject("position");
      JSONArray segment_fields = segment.getJSONArray("fields");
      segment_row = new Integer(segment_position.getString("row")).intValue();
      for (int fie = 0; fie < segment_fields.length(); fie++) {
        JSONObject field = segment_fields.getJSONObject(fie);
        JSONObject field_position = field.getJSONObject("position");
        field_row = new Integer(field_position.getString("row")).intValue();
        field_col = new Integer(field_position.getString("col")).intValue();
        int order = getFieldOrder(segment_row, secrow_fieldrow, field_row, field_col);
        field.put("order", order);
      }

    }

    return segmentArray;
  }

	/**
	 * Computes a field's position in a two-column layout, counting from 0 across rows. Column 2 is
	 * the right slot and any other column counts as the left one. For example, row 1 col 1 gives
	 * 0, row 1 col 2 gives 1, and row 3 col 2 gives 5.
	 */
	private int getFieldOrder(int segment_row, HashMap secrow_fieldrow,int field_row, int field_col) throws Exception {
		int order = 0;
		if (field_col == 2) {
			order = (field_row * field_col) - 1;
		} else {
			order = (field_row * 2) - 2;
		}
		// Each earlier segment row adds two slots per row it holds. If segment 1 has 3 rows, a
		// field at row 1 col 2 of segment 2 gets 1 + 3*2 = 7.
		if(segment_row > 1){
			int prev_sec_rows=0;
			for(int i=1; i<segment_row; i++){
				// A segment row with no entry in the map unboxes null and throws. The catch counts
				// that row as zero rows instead of failing the whole ordering.
				try{
					prev_sec_rows +=((Integer)secrow_fieldrow.get(new Integer(i))).intValue();
				}catch(Exception e){
					logger.log(Level.FINE,"Ignoring exception");
				}
			}
			order += (prev_sec_rows*2);
		}
		return order;

	}
	/**
	 * Returns the entries that could not be resolved, so an empty list means every reference was
	 * valid. Resolved ids are written back into the input objects.
	 */
	private List validateReferEntityValue(String attrName,JSONObject inputJson,Object type){
		Long idValue=null;
		List praramList = new ArrayList();
		JSONObject json = new JSONObject();
		try {
			Object refEnt = inputJson.get(attrName);
			Object orgID = null;
			if(refEnt instanceof JSONArray){
				JSONArray refEntArr=inputJson.getJSONArray(attrName);
				for (int i = 0; i < refEntArr.length(); i++){
					orgID = null;
					json = refEntArr.getJSONObject(i);
					idValue = validReferEntityObject(json,type.toString());
					if (idValue == null)
						praramList.add(json);
					else
						json.put("id",idValue);
						
				}
			}
			else{
				json = (JSONObject)refEnt;
				idValue = validReferEntityObject(json,type.toString());
				if (idValue==null)
					praramList.add(inputJson.toString());
				else
					json.put("id",idValue);
			}
		} catch (Exception e) {
			logger.log(Level.FINE,"API Attribute Validation failed for attribute  ---> "+attrName);
			e.printStackTrace();
			// If parsing failed before any element was read, this adds an empty object.
			praramList.add(json);
		}
		
		return praramList;
	}
	
	
  /**
   * Returns the id, or null when it cannot be resolved. An explicit id, whether a number or
   * numeric text, counts only if the display lookup returns an object with an id. Otherwise the
   * entity is looked up from the other attributes.
   */
  public Long validReferEntityObject(JSONObject inputJson,String type) throws Exception {
    if (inputJson.has("id")) {
      Long idValue = new Long(inputJson.get("id") + "");
      Object[] args = { idValue, Boolean.FALSE };
      JSONObject displayJson = referEntityUtil.getReferEntityDisplayJson(type, args);
      if ((displayJson != null) && (displayJson.has("id"))) {
        return idValue;
      }
    } else {
      Object[] args = { inputJson };
      Long idValue = referEntityUtil.getReferEntityID(type, args);
      if ((!"null".equals(idValue + "")) && (!"".equals(idValue + ""))) {
        return idValue;
      }
    }
    return null;
  }
  
	/**
	 * Builds a template DataObject for preview and does not persist it. It mutates the incoming
	 * JSON: it sets the preview flag, replaces service_category by its id or drops it, and parses
	 * the layouts text into an array.
	 */
	public DataObject getDummyDataObject(JSONObject reqTemplates, String userType) throws Exception {
		RequestTemplateForm reqTempForm = null;
		String id = reqTemplates.optString("id", null);
		reqTemplates.put("is_for_preview", "true");
		Boolean isCatalog = Boolean.valueOf(reqTemplates.getBoolean("is_service_template"));
		if (isCatalog) {
			JSONObject sc_json = reqTemplates.getJSONObject("service_category");
			Long serviceID = sc_json.getLong("id");
			reqTemplates.remove("service_category");
			reqTemplates.put("service_category", serviceID);
		} else {
			reqTemplates.remove("service_category");
		}
		JSONArray layouts = new JSONArray(reqTemplates.getString("layouts"));
		reqTemplates.remove("layouts");
		reqTemplates.put("layouts", layouts);
		String templateName = reqTemplates.getString("name");
		reqTempForm = isCatalog.booleanValue() ? new ServiceTemplateForm() : new RequestTemplateForm();
		setFormValues(Boolean.valueOf(false), reqTemplates, reqTempForm, templateName);
		if (id != null) {
			reqTempForm.setTemplateId(new Long(id));
		}
		// Validation errors from setFormValues surface as an exception carrying the form's message
		// key and parameters.
		if (!isOperationSuccess(reqTempForm)) {
			StatusMessageForm respObj = reqTempForm.getResponseObj();
			List paramList = (List) respObj.getParamsList();
			throw MessageUtil.getInstance().constructSDException(respObj.getMessageKey(), paramList);
		}
		Boolean is_service_template = reqTempForm.getTemplateType();
		if (is_service_template.booleanValue()) {
			JSONArray layoutObj = reqTempForm.getLayoutDetails();
			int resIndex = getLayoutIndex(layoutObj, "resource_layout");
			if (resIndex != -1) {
				JSONObject resLayout = layoutObj.getJSONObject(resIndex);
				Integer res_view = Integer.valueOf(resLayout.getInt("resource_view"));
				((ServiceTemplateForm)reqTempForm).setResourceView(res_view);
			}
		}
		DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
		saveorUpdateTemplateDetails(reqTempForm, tempDO, is_service_template);

		saveLayoutDetails(reqTempForm, tempDO);
		saveTemplateDefaultValues(reqTempForm, tempDO);
		if ((!tempDO.isEmpty()) && (tempDO.containsTable("RequestTemplate_List"))
				&& (tempDO.containsTable("Form_Customizer"))) {
			Row list_row = tempDO.getRow("RequestTemplate_List");
			if ((list_row.get("PARENT_SERVICE") instanceof JSONObject)) {
				JSONObject json = (JSONObject) list_row.get("PARENT_SERVICE");
				list_row.set("PARENT_SERVICE", Long.valueOf(json.getLong("id")));
			}

			tempDO.updateRow(list_row);

			Row field_row = tempDO.getRow("RequestTemplate_Fields");
			if (field_row != null) {
				List cols = field_row.getColumns();
				for (int i = 0; i < cols.size(); i++) {
					String col = (String) cols.get(i);
					// Lookup columns may still hold {"id": ...} objects. Those with an id are
					// flattened to the Long id, and the rest are left as they are.
					if ((field_row.get(col) instanceof JSONObject)) {
						JSONObject json = (JSONObject) field_row.get(col);
						if (json.has("id")) {
							field_row.set(col, Long.valueOf(json.getLong("id")));
						}
					}
				}
				tempDO.updateRow(field_row);
			}
		}
		if ((reqTempForm.getTemplateId() != null) && (isCatalog.booleanValue())) {
			reqTempForm.getTemplateId();
			DataObject resDO = updateResourceDetails(reqTempForm);
			tempDO.merge(resDO);

			// Resource and question rows are ordered by column first, then by order within the
			// column.
			SortColumn[] list = { new SortColumn(Column.getColumn("CatalogResource", "RESOURCE_COLUMN"), true),
					new SortColumn(Column.getColumn("CatalogResource", "RESOURCE_ORDER"), true) };

			tempDO.sortRows("CatalogResource", list);

			list = new SortColumn[] {
					new SortColumn(Column.getColumn("Resource_Question", "QUESTION_COLUMN"), true),
					new SortColumn(Column.getColumn("Resource_Question", "QUESTION_ORDER"), true) };

			tempDO.sortRows("Resource_Question", list);
		}
		saveDescriptionVal(reqTempForm, tempDO, Boolean.valueOf(false));
		return tempDO;
	}
	
	private void updateTemplateSortOrder(Long old_parent_service, Long new_parent_service, Long templateId)
      throws Exception
  {
    // A parent of 0 means no parent.
    if ((old_parent_service != null) && (old_parent_service.longValue() == 0L)) {
      old_parent_service = null;
    }
    if ((new_parent_service != null) && (new_parent_service.longValue() == 0L)) {
      new_parent_service = null;
    }
    // The template moves only when the parent actually changes. Both null, or equal ids, leave the
    // order alone.
    if (((old_parent_service != null) || (new_parent_service != null)) && ((old_parent_service == null) || (!old_parent_service.equals(new_parent_service))) && ((new_parent_service == null) || (!new_parent_service.equals(old_parent_service))))
    {
      ServiceCatalogUtil.getInstance().moveTemplateToLastIndex(templateId, old_parent_service, new_parent_service, Boolean.FALSE, true);
    }
  }

  /**
   * Collects the column value of each matching row, nulls included, in row iteration order.
   */
  private Vector getResultVectorFromDO(DataObject doj, String tableName, String colName, Criteria criteria)
      throws Exception
  {
    Vector vtr = new Vector();
    Iterator it = doj.getRows(tableName, criteria);
    while (it.hasNext()) {
      Row row = (Row)it.next();
      Object key = row.get(colName);
      vtr.addElement(key);
    }
    logger.log(Level.FINE, " vtr " + vtr);
    return vtr;
  }

  private JSONArray includeDateFieldsLayout(JSONArray layout) throws Exception
  {
    // Only the technician layout receives the date section. Other layouts are returned untouched.
    int tech_index = getLayoutIndex(layout, "technician_layout");
    if (tech_index >= 0) {
      JSONArray sections = layout.getJSONObject(tech_index).getJSONArray("sections");
      int sec_size = sections.length();
      JSONObject dateLayout = constructDateLayout(sec_size);
      sections.put(dateLayout);
    }
    return layout;
  }

  /**
   * Places the six date fields two per row: created and responded on row 1, due-by and
   * first-response due on row 2, completed and resolved on row 3.
   */
  private JSONObject constructDateLayout(int sec_size) {
    JSONObject dateLayout = new JSONObject();
    String[] dateArr = { "CREATEDDATE", "RESPONDEDDATE", "DUEBYDATE", "FR_DUETIME", "COMPLETEDDATE", "RESOLVEDDATE" };
    JSONObject position = new JSONObject();
    JSONObject field = new JSONObject();
    JSONArray field_arr = new JSONArray();
    int row = 1;
    for (int index = 0; index < dateArr.length; index++) {
      field = new JSONObject();
      int col = index % 2 == 0 ? 1 : 2;
      position = new JSONObject();
      position.put("col", col);
      position.put("row", row);
      field.put("position", position);
      field.put("name", dateArr[index]);
      field_arr.put(field);
      if (col == 2)
        row++; 
    }
    position = new JSONObject();
    position.put("col", 1);
    // The section goes after the existing ones, which assumes the sections occupy rows 1 to
    // sec_size.
    position.put("row", sec_size + 1); 
    dateLayout.put("position", position);

    dateLayout.put("column_count", 2);
    dateLayout.put("name", "-1");
    dateLayout.put("collapsed_state", "expanded");
    dateLayout.put("fields", field_arr);

    return dateLayout;
  }

	public void saveDescriptionVal(RequestTemplateForm reqTempForm, DataObject tempDO, Boolean updateImageURL) throws Exception {

		if (tempDO.containsTable("RequestTemplate_Fields")) {
			Row templateFieldsRow = tempDO.getRow("RequestTemplate_Fields");
			JSONObject default_values = reqTempForm.getDefaultValues();
			JSONObject descObj = default_values.optJSONObject("description");
			if (descObj != null) {
				JSONArray inlineimagesArray = descObj.optJSONArray("inline_images");
				String content = descObj.optString("content");
				Object tempId = tempDO.getFirstValue("RequestTemplate_List", "TEMPLATEID");
				// Inline image URLs are rewritten only when requested, the template already has an
				// id, and images are listed. Otherwise the content is stored as given, or as an
				// empty string when missing.
				if ((tempId != null) && (updateImageURL.booleanValue()) && (inlineimagesArray != null) && (inlineimagesArray.length() > 0)) {
					String[] inlineimagesList = new String[inlineimagesArray.length()];
					for (int i = 0; i < inlineimagesArray.length(); i++) {
						inlineimagesList[i] = inlineimagesArray.optString(i);
					}
					String realPath = reqTempForm.getRealPath();
					String templateType = reqTempForm.getTemplateType().booleanValue() ? "ServiceTemplate" : "RequestTemplate";
					content = HdServiceDeskUtil.getInstance().updateImageURLInData(content, (Long) tempId, inlineimagesList, templateType, (String) null, realPath);
				}
				templateFieldsRow.set("DESCRIPTION", content);
				tempDO.updateRow(templateFieldsRow);
			}
		}
	}
	
  /**
   * Returns an empty array for a null id or when loading fails.
   */
  public JSONArray getTemplateTaskList(Long templateId) {
	  JSONArray tasks_list = new JSONArray();
    if (templateId != null) {	
		try {
			DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(templateId.toString());
			 if(templateTaskDO.containsTable("TaskTemplateDetails")){
					Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
					while(iter.hasNext()){
						Row ttRow = (Row)iter.next();
						JSONObject task_json = new JSONObject();
						task_json.put("id", (Long)ttRow.get("TEMPLATEID"));
						task_json.put("title", (String)ttRow.get("TITLE"));
						tasks_list.put(task_json);
					}
			 }
	    } catch (Exception e) {
	      e.printStackTrace();
		}
    }
    return tasks_list;
  }
  
	
	public void handleTemplateImages(RequestTemplateForm reqTempForm, Row templateRow, boolean isUpdate) throws Exception {
		String newImage = reqTempForm.getTemplateImage();
		Long templateId = (Long) templateRow.get("TEMPLATEID");
		String oldImage = (String) templateRow.get("IMAGE");
		if (oldImage != null) {
			String odlImageName = oldImage.substring(oldImage.lastIndexOf("/") + 1, oldImage.length());
			String newImageName = null;
			if (newImage != null) {
				newImageName = newImage.substring(newImage.lastIndexOf("/") + 1, newImage.length());
			}
			// Only the file names after the last slash are compared, so the same file under a
			// different path leaves IMAGE unchanged.
			if (odlImageName.equals(newImageName)) {
				return;
			}
			templateRow.set("IMAGE", null);
		}
		if (newImage != null) {
			// Paths containing "templateicons" are kept by file name only, without copying. Other
			// images are copied from the user's temporary upload folder into the custom icon
			// folder.
			if (newImage.contains("templateicons")) {
				templateRow.set("IMAGE", newImage.substring(newImage.lastIndexOf("/") + 1, newImage.length()));
			} else {
				String fileName = newImage.substring(newImage.lastIndexOf("/") + 1, newImage.length());
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				String tempLocation = ServiceDeskUtil.webContenPath + "inline" + File.separator + "template_image" + File.separator + userId.toString() + File.separator;
				String finalLocation = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "templateicons" + File.separator;
				File source = new File(tempLocation + fileName);
				File target = new File(finalLocation + fileName);
				// The copy happens before the delete, so a failed copy throws and keeps the
				// uploaded file. When no new image is given, IMAGE stays cleared.
				FileUtils.copyFile(source, target);
				templateRow.set("IMAGE", fileName);
				source.delete();
			}
		}
	}

	private String getTemplateInfoForErrorLogEntry(RequestTemplateForm reqTempForm, DataObject tempDO, String oldImage) throws Exception {
		StringBuffer templateInfo = new StringBuffer();
		templateInfo.append("Template Name: \"" + reqTempForm.getTempName() + "\"\n");
		templateInfo.append("Description: \"" + reqTempForm.getTempComments() + "\"\n");
		templateInfo.append("ShowToRequester: \"" + reqTempForm.getShowToRequester() + "\"\n");
		Row tempRow = tempDO.getRow("RequestTemplate_List");
		// The catalog flag must be set on the row, since a null value fails on unboxing.
		if (((Boolean) tempRow.get("IS_CATALOG_TEMPLATE")).booleanValue()) {
			if (((Boolean) tempRow.get("IS_COST_ENABLED")).booleanValue()) {
				templateInfo.append("CostEnabled: \"true\"\n");
				Row tempCostRow = tempDO.getRow("ServiceTemplate_Cost");
				templateInfo.append("ServiceCost: \"" + tempCostRow.get("TEMPLATECOST") + "\"\n");
				templateInfo.append("CostComments: \"" + tempCostRow.get("ADDITIONALCOMMENTS") + "\"\n");
			} else {
				templateInfo.append("CostEnabled: \"false\"\n");
			}
		}
		String newImage = (String) tempRow.get("IMAGE");
		// No image line is written when both images are null or unchanged.
		if ((oldImage != null) || (newImage != null)) {
			if (oldImage == null) {
				templateInfo.append("Template Image added: \"" + newImage + "\"\n");
			} else if (newImage == null) {
				templateInfo.append("Template Image removed: \"" + oldImage + "\"\n");
			} else if (!oldImage.equals(newImage)) {
				templateInfo.append("Template Image updated. Old image: \"" + oldImage + "\" New image: \"" + newImage + "\"\n");
			}
		}
		return templateInfo.toString();
	}
}
