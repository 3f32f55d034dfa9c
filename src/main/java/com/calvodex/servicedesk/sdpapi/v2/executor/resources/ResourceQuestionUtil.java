/*
 * Serves a service catalog's resource sections and their questions as JSON, and saves both back.
 * Questions are checked, saved, updated and deleted through ServiceCatalogUtil and ResourcesUtil.
 * A section is written as a CatalogResource row together with its Resource_Question links. A
 * question's answer options come from one of three sources, chosen by its REFERENCED value: manual
 * Question_Options rows, software rows or product component rows. The per-section, per-template
 * and all-question listings load each question on its own and build its JSON through
 * getQuestionJsonArray, keeping the first element. Section lookups read data objects kept in
 * SDCacheUtil, and callers share one instance through getInstance.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.resources;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil.OPTIONTYPE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceQuestionUtil {
	/**
	 * Shared instance, created by the first getInstance call; the class keeps no other
	 * per-instance state, so any instance answers alike.
	 */
	private static ResourceQuestionUtil resQuestionUtil = null;
	private static Logger logger = Logger.getLogger(ResourceQuestionUtil.class.getName());
	
	/**
	 * Passed to AssetUtil.getEditedProductType in determineOptionType, and the resulting name is
	 * compared case-insensitively with a product type's name to spot software questions.
	 */
	public static final String SOFTWARE_PRODUCT_TYPE = "Software";
	
	public static final String OPTIONS = "options";
	/**
	 * Keys of each answer-option JSON object, used both when reading client input in saveQuestion
	 * and updateQuestion and when building option output.
	 */
	public static final String OPTION_ID = "id";
	public static final String OPTION_NAME = "name";
	public static final String OPTION_COST = "cost";
	
	
	
	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static ResourceQuestionUtil getInstance() throws Exception {
		if (resQuestionUtil == null) {
			resQuestionUtil = new ResourceQuestionUtil();
		}
		return resQuestionUtil;
	}
	
	/**
	 * Searches the Questions rows of the data object returned by getQuestionDO for one whose
	 * QUESTION equals the given text; true as soon as any row matches, false otherwise.
	 */
	public Boolean checkExistingQuestion(String question) throws Exception{
		Boolean isExisting = false;
		DataObject qnDO = ServiceCatalogUtil.getInstance().getQuestionDO();
		Criteria crit = new Criteria(Column.getColumn("Questions","QUESTION"),question,QueryConstants.EQUAL,false);
		
		Row q_r = qnDO.getRow("Questions",crit);
		if (q_r!= null){
			isExisting = true;
		}
		return isExisting;
	}
	

	/**
	 * How many resources of the catalog's templates ask the question (its Resource_Question rows).
	 */
	public Integer getResourceQuestionCount(Long questionId) throws Exception {
		DataObject resQnDO = DataAccessUtil.getInstance().get("Resource_Question", new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"), questionId, QueryConstants.EQUAL));
		return resQnDO.size("Resource_Question");
	}

	/**
	 * The templates' mappings of a resource section (its ResourceTemplateMapping rows).
	 */
	public DataObject getAssociatedTemplatesDO(Long resId) throws Exception {
		return DataAccessUtil.getInstance().get("ResourceTemplateMapping", new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"), resId, QueryConstants.EQUAL));
	}

	/**
	 * The ids of the templates that a resource section is mapped to.
	 */
	public ArrayList<Long> getAssociatedTemplates(Long resId) throws Exception {
		ArrayList<Long> templates = new ArrayList<Long>();
		// Casts each mapping's TEMPLATEID to Long; the list is empty when the section has no
		// mappings.
		Iterator itr = getAssociatedTemplatesDO(resId).getRows("ResourceTemplateMapping");
		while (itr.hasNext()) {
			templates.add((Long) ((Row) itr.next()).get("TEMPLATEID"));
		}
		return templates;
	}

	/**
	 * Every resource section's questions (the Resource_Question rows).
	 */
	public DataObject getResourceQuestionDO() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resource_Question"));
		query.addSelectColumn(Column.getColumn("Resource_Question", "*"));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * Names the questions that another section, shown in one of the templates, already asks: a template
	 * asks a question once. Sections whose mapping is removed (ISDELETED) or vacated (order -1) are not
	 * shown; the section's own mappings count only when it is being enabled in them (isEnable) or is shown
	 * there. Empty when nothing conflicts.
	 */
	public String checkQuestionConflictInAssociatedTemplates(ArrayList<Long> questions, Long resId, ArrayList<Long> templates, boolean isEnable) throws Exception {
		// Nothing to compare, so no conflict: returns the empty string without querying.
		if (questions.isEmpty() || templates.isEmpty()) {
			return "";
		}
		// Loads the mappings of all given templates in one IN query, so the per-template filtering
		// below runs in memory on this data object.
		DataObject mappingDO = DataAccessUtil.getInstance().get("ResourceTemplateMapping", new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templates.toArray(), QueryConstants.IN));
		// Loads every section's question links once, rather than once per mapping in the loop.
		DataObject resQnDO = getResourceQuestionDO();
		StringBuilder conflicts = new StringBuilder();
		for (Long templateId : templates) {
			// The section's own mapping in this template, if it has one.
			Iterator own = mappingDO.getRows("ResourceTemplateMapping", new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"), resId, QueryConstants.EQUAL)));
			// When not enabling, a template counts only if the section is mapped there and shown;
			// for example a mapping with RESOURCE_ORDER -1 skips the template. When enabling,
			// every given template is checked.
			if (!isEnable && (!own.hasNext() || !isShown((Row) own.next()))) {
				continue;
			}
			Iterator itr = mappingDO.getRows("ResourceTemplateMapping", new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
			while (itr.hasNext()) {
				Row mapping = (Row) itr.next();
				Long otherRes = (Long) mapping.get("RESOURCEID");
				// The section never conflicts with itself, and hidden sections are not shown
				// alongside it.
				if (otherRes.equals(resId) || !isShown(mapping)) {
					continue;
				}
				Iterator qns = resQnDO.getRows("Resource_Question", new Criteria(Column.getColumn("Resource_Question", "CatResID"), otherRes, QueryConstants.EQUAL));
				while (qns.hasNext()) {
					Long qnId = (Long) ((Row) qns.next()).get("QUESTIONID");
					if (questions.contains(qnId)) {
						// Joins entries with ", ", e.g. "question 5 in template 2 (resource 9),
						// question 7 in template 2 (resource 9)".
						conflicts.append(conflicts.length() == 0 ? "" : ", ").append("question " + qnId + " in template " + templateId + " (resource " + otherRes + ")");
					}
				}
			}
		}
		return conflicts.length() == 0 ? "" : "The questions are already asked by another resource of the template: " + conflicts;
	}

	/**
	 * Shown unless ISDELETED is Boolean TRUE or RESOURCE_ORDER is -1. A null ISDELETED counts as
	 * not deleted and a null order as shown; e.g. order 3 with ISDELETED null is shown.
	 */
	private boolean isShown(Row mapping) {
		Integer order = (Integer) mapping.get("RESOURCE_ORDER");
		return !Boolean.TRUE.equals(mapping.get("ISDELETED")) && (order == null || order != -1);
	}

	/**
	 * Builds a map from option key to cost and hands it, with the question fields, to
	 * ServiceCatalogUtil.saveQuestion, returning the id that call gives back.
	 */
	public Long saveQuestion(String question, String answerType, Integer referenceBy, boolean isCostEnabled, JSONArray answer_options, boolean isPII) throws Exception {
		Long qID = null;
		
		JSONObject option = new JSONObject();
		DataObject qDO = null;
		qDO = DataAccessUtil.getInstance().constructDataObject();
		Map<String,Double> options = new HashMap<String, Double> ();
		
		// Options are keyed by id when the question references a product type, and by name when
		// referenceBy is null or 0.
		String optVal = OPTION_ID;
		try {
			if(referenceBy == null || referenceBy == 0) {
				optVal = OPTION_NAME;
			}
			// Text questions have no options, so answer_options may then be null; any other type
			// reads every entry of the array.
			if(!answerType.equals("text")) {
				for(int i = 0; i < answer_options.length(); i++) {
					option = answer_options.getJSONObject(i);
					String optionToAdd = option.getString(optVal);
					// An option without a cost gets 0.0.
					Double cost = Double.valueOf(0.0);
					if(option.has(OPTION_COST)){
						cost = option.getDouble(OPTION_COST);
					}
					// On duplicate keys the first cost wins: [{name:"A",cost:2},{name:"A",cost:5}]
					// gives {A=2.0}. The HashMap does not keep the input order.
					if(!options.containsKey(optionToAdd)){
						options.put(optionToAdd,cost);
					}
				}
			}
			String referenceByStr = (referenceBy != null) ? referenceBy.toString() : null;
			qID = ServiceCatalogUtil.getInstance().saveQuestion(question,answerType,referenceByStr,isCostEnabled,options,isPII);
		} catch (Exception e) {
			e.printStackTrace();
			throw MessageUtil.getInstance().constructSDException("api.duplicate.question.msg");
		}
		return qID;
	}
	
	/**
	 * Like saveQuestion, but it reads options whatever the answer type, skips a null array, and
	 * passes the question id to ServiceCatalogUtil.updateQuestion.
	 */
	public Long updateQuestion(Long questionID, String question, String answerType, Integer referenceBy, boolean isCostEnabled, JSONArray answer_options, boolean isPII) throws Exception {
		Long qID = null;
		Map<String,Double> options = new HashMap<String, Double> ();
		logger.log(Level.FINE,"in updateQuestion :: question:"+question+" answerType:"+answerType+" referenceBy:"+referenceBy+" options:"+answer_options);
		try {
			String optVal = OPTION_ID;
			if(referenceBy == null || referenceBy == 0) {
				optVal = OPTION_NAME;
			}
			if(answer_options != null){
				for(int i = 0; i < answer_options.length(); i++) {
					JSONObject option = answer_options.getJSONObject(i);
					Double cost = Double.valueOf(0.0);
					if(option.has(OPTION_COST)){
						cost = option.getDouble(OPTION_COST);
					} 
					// Here a later duplicate overwrites an earlier one:
					// [{name:"A",cost:2},{name:"A",cost:5}] gives {A=5.0}.
					options.put(option.getString(optVal), cost);
				}
			}
			String referenceByStr = (referenceBy != null) ? referenceBy.toString() : null;
			qID = ServiceCatalogUtil.getInstance().updateQuestion(questionID,question,answerType,referenceByStr,isCostEnabled,options,isPII);
		} catch (Exception e) {
			e.printStackTrace();
			throw MessageUtil.getInstance().constructSDException("api.duplicate.question.msg");
		}
		return qID;
	}

	
	/**
	 * Deletes through ResourcesUtil, using a criteria on the Questions table to select the single
	 * question by its id.
	 */
	public void deleteQuestion(Long questionID) throws Exception
	{
		Criteria cr = null;
		cr = new Criteria(Column.getColumn("Questions","QUESTIONID"), questionID,QueryConstants.EQUAL);
		logger.log(Level.FINE,"deleting question with criteria" + cr);
		ResourcesUtil.getInstance().delete(cr);
	}
	
	/**
	 * Builds one question's JSON from its first Questions row. The option source is picked from
	 * REFERENCED: 0 means manual options, the software component type id means software, and
	 * anything else means products.
	 */
	public JSONObject getQuestionDetails(Long questionID) throws Exception
	{
		DataObject qDO = ServiceCatalogUtil.getInstance().getQuestionDOWithOptions(questionID);
		Row questionRow = qDO.getFirstRow("Questions");
		
		String question = (String) questionRow.get("QUESTION");
		String answerType = (String) questionRow.get("TYPE");
		Integer referenced = (Integer) questionRow.get("REFERENCED");
		// IS_COST_ENABLED is unboxed here, so the row must hold a value.
		boolean isCostEnabled = (boolean) questionRow.get("IS_COST_ENABLED");
		Boolean isPII = (Boolean) questionRow.get("IS_PII");
		
		JSONArray options = new JSONArray();
		JSONObject product_type = new JSONObject();
		
		if(!"text".equalsIgnoreCase(answerType)) {
			if(referenced.equals(0)) {
				options = getManualOptions(qDO, null, isCostEnabled);
			}
			else{
				HashMap allComponentTable = AssetUtil.getInstance().getAllComponentTypeAsMap();
				// The id is widened to long so the lookup key is boxed as a Long; a Long key never
				// equals an Integer key.
				String name = (String)allComponentTable.get((long)referenced);
				product_type.put(OPTION_ID, referenced);
				product_type.put(OPTION_NAME, name);
				// Compared as long values because the two ids are boxed as different types.
				if(referenced.longValue() == AssetUtil.getInstance().getSoftwareComponentTypeId().longValue()){
					options = getSoftwareOptions(qDO, null, isCostEnabled);
				}
				else{
					options = getProductOptions(qDO, null, isCostEnabled);
				}
			}
		}
		JSONObject questionJSON = new JSONObject();
		// The id is written as a string here, whereas getQuestionJsonArray writes it as a Long.
		questionJSON.put("id",questionID.toString());
		questionJSON.put("question", question);
		questionJSON.put("type",answerType);
		questionJSON.put("isPII", isPII);
		// The api key is computed from the stored type name, before the conversion on the next
		// line.
		questionJSON.put("api_key",WOTemplateUtil.getInstance().getResourceQuestionKey(answerType,questionID));
		answerType = convertServerToClientTypeName(answerType);
		// product_type is attached only to referenced pick lists, and the check runs on the client
		// name, so a stored "select" qualifies.
		if(answerType.equals("pick_list") && referenced.intValue() != 0) {
			questionJSON.put("product_type",product_type);
		}
		// Text questions get no answer_options key; every other type gets the array, which may be
		// empty.
		if(!answerType.equals("text")) {
			questionJSON.put("answer_options",options);
		}
		return questionJSON;
		
		
	}
	
	/**
	 * Returns an empty object when the section id is not found, and also when any step throws,
	 * since the exception is printed and the partly filled object is returned.
	 */
	public JSONObject getResourceQuestiondetails(Long resId , Boolean is_options_req)
	{
		JSONObject resJson = new JSONObject();
		try{
			Criteria resCrit = new Criteria (Column.getColumn("CatalogResource", "UID"), resId, QueryConstants.EQUAL);
			// Finds the section in the cached data object of all sections, not by a fresh query.
			DataObject resDO = getServiceResourcesDO();
			Row resRow = resDO.getRow("CatalogResource", resCrit);
			if (resRow == null ) {
				return resJson;
			}

			String title = (String)resRow.get("TITLE");
			String desc = (String)resRow.get("DESCRIPTION");
			Long servId = (Long)resRow.get("SERVICEID");

			JSONObject sertempJson = new JSONObject();
			sertempJson.put("id", servId);
			sertempJson.put("name", ServiceCatalogUtil.getInstance().getServiceTemplateName(servId));
			
			DataObject resQnDO = ServiceCatalogUtil.getInstance().getResourceQuestionsDO(resId);

			Iterator qtr = resQnDO.getRows("Resource_Question");
			JSONArray questionList = new JSONArray();
			while (qtr.hasNext()){
				Row q_r = (Row)qtr.next();
				Long qnId = (Long)q_r.get("QUESTIONID");
				Integer qnColumn = (Integer)q_r.get("QUESTION_COLUMN");
				Integer qnOrder = (Integer)q_r.get("QUESTION_ORDER");
				// Each linked question is loaded with its options separately. Its data object
				// holds that one question, so element 0 of the built array is its JSON.
				DataObject qnDO = ServiceCatalogUtil.getInstance().getQuestionDOWithOptions(qnId);
				JSONArray questionList1 = getQuestionJsonArray(qnDO,is_options_req);
				JSONObject constructedQn = (JSONObject)questionList1.get(0);
				// Adds the link's placement within the section to the question JSON.
				constructedQn.put("question_order", qnOrder);
				constructedQn.put("question_column", qnColumn);
				questionList.put(constructedQn);
			}

			resJson.put("id", resId);
			resJson.put("title",title);
			resJson.put("description", desc);
			resJson.put("questions", questionList);
			resJson.put("service_template", sertempJson);

		}
		catch(Exception e){
			e.printStackTrace();
		}
		return resJson;
	}
	
	/**
	 * Loads each question's options with a separate ServiceCatalogUtil call per question; returns
	 * an empty array when there are no questions.
	 */
	public JSONArray getAllQuestionsList(Boolean is_options_req) throws Exception
	{
		
		JSONArray questionList = new JSONArray();
		DataObject qDO = ServiceCatalogUtil.getInstance().getQuestionDO();
		if(!qDO.isEmpty()){
			
			Iterator it = qDO.getRows("Questions");
			while (it.hasNext())
			{
				Row r = (Row)it.next();
				
				Long qID = (Long)r.get("QUESTIONID");
				DataObject qdDO = ServiceCatalogUtil.getInstance().getQuestionDOWithOptions(qID);
				JSONArray questionList1 = getQuestionJsonArray(qdDO,is_options_req);
				
				questionList.put(questionList1.get(0));
			}
		}
		return questionList;
	}
	
	/**
	 * Builds one JSON object per Questions row of qDO. Each row's id is passed to the option
	 * helpers so they pick only that question's option rows, which lets qDO hold several
	 * questions.
	 */
	public JSONArray getQuestionJsonArray(DataObject qDO, Boolean is_options_req) throws Exception{
		JSONArray questionList = new JSONArray();
		Iterator iter = qDO.getRows("Questions");

		while(iter.hasNext())
		{
			Row optRow = (Row) iter.next();
			Long qnId = (Long) optRow.get("QUESTIONID");
			String answerType = (String) optRow.get("TYPE");
			Integer referenced = (Integer) optRow.get("REFERENCED");
			String question = (String) optRow.get("QUESTION");
			// IS_COST_ENABLED is unboxed, so a null value would throw.
			boolean isCostEnabled = (Boolean) optRow.get("IS_COST_ENABLED");
			Boolean isPIField = (Boolean) optRow.get("IS_PII");
			String api_key = WOTemplateUtil.getInstance().getResourceQuestionKey(answerType,qnId);
			// The api key uses the stored type name; later checks use the client name, so "select"
			// is tested as "pick_list".
			answerType = convertServerToClientTypeName(answerType);

			JSONObject questionJSON = new JSONObject();
			questionJSON.put("id",qnId);
			questionJSON.put("question",question);
			questionJSON.put("type",answerType);
			questionJSON.put("is_cost_enabled",isCostEnabled);
			questionJSON.put("isPII",isPIField);
			questionJSON.put("api_key", api_key);
			
			JSONArray options = new JSONArray();
			// Referenced checkbox and pick-list questions carry their product type's id and name;
			// the name is null when the id is not in the component type map.
			if(referenced != 0 && (answerType.equalsIgnoreCase("checkbox") || answerType.equalsIgnoreCase("pick_list"))){
				JSONObject product_type = new JSONObject();
				HashMap allComponentTable = AssetUtil.getInstance().getAllComponentTypeAsMap();
				String component_type = (String)allComponentTable.get((long)referenced);
				product_type.put(OPTION_ID, referenced);
				product_type.put(OPTION_NAME, component_type);
				questionJSON.put("product_type",product_type);
			}

			// Options are added only on request and never for text questions.
			if (is_options_req && !answerType.equals("text")) {
				if (referenced.intValue() == 0) {
					options = getManualOptions(qDO, qnId, isCostEnabled);
				} else if (referenced.longValue() == AssetUtil.getInstance().getSoftwareComponentTypeId().longValue()) {
					options = getSoftwareOptions(qDO, qnId, isCostEnabled);
				} else {
					options = getProductOptions(qDO, qnId, isCostEnabled);
				}

				questionJSON.put("answer_options", options);
			}
			questionList.put(questionJSON);
		}
		return questionList;	
	}
	
	/**
	 * Get manual answer option details for question id
	 * @param qnId
	 * @return [{"id":optionId,"name":optionName}]
	 */
	private JSONArray getManualOptions(DataObject qDO, Long qnId, boolean isCostEnabled) throws Exception{
		// With a null qnId the criteria stays null, so every Question_Options row in qDO is
		// returned, as getQuestionDetails needs for a one-question data object.
		Criteria crit = null;
		JSONArray opts = new JSONArray();
		if (qnId != null) {
			crit = new Criteria(Column.getColumn("Question_Options", "QUESTIONID"), qnId, QueryConstants.EQUAL);
		}
		// Sorts the data object's Question_Options rows ascending by option text, so the rows stay
		// in that order for anything that later reads qDO.
		qDO.sortRows("Question_Options", new SortColumn[]{new SortColumn(new Column("Question_Options", "OPTIONS"), true)});
		Iterator iter = qDO.getRows("Question_Options", crit);
		while(iter.hasNext()){
			Row optRow = (Row) iter.next();
			JSONObject option = new JSONObject();
			String opt = (String)optRow.get("OPTIONS");
			Long optId = (Long)optRow.get("UID");
			option.put(OPTION_ID, optId);
			option.put(OPTION_NAME, opt);
			if (isCostEnabled){
				// The cost is sent as a string with two decimals.
				option.put(OPTION_COST, ServiceDeskUtil.getDouble2DecStr((Double)optRow.get("OPTIONSCOST")));
			}
			opts.put(option);
		}
		return opts;
	}
	
	/**
	 * Get product answer option details for question id
	 * @param qnId
	 * @return [{"id":productId,"name":componentName,"description":comments}]
	 */
	private JSONArray getProductOptions(DataObject qDO, Long qnId, boolean isCostEnabled) throws Exception{
		
		Criteria crit = null;
		JSONArray answer_options = new JSONArray();
		if (qnId != null) {
			crit = new Criteria(Column.getColumn("Question_Component_Options", "QUESTIONID"), qnId, QueryConstants.EQUAL);
		}
		// A null criteria selects every component option row in qDO.
		Iterator iter = qDO.getRows("Question_Component_Options",crit);
		
		ArrayList optionsList = new ArrayList();
		while(iter.hasNext()){
			Row optRow = (Row) iter.next();
			// Finds the ComponentDefinition row linked to this option row within the same data
			// object; it supplies the name, cost and description.
			Row compRow = qDO.getRow("ComponentDefinition",optRow);
			JSONObject option = new JSONObject();
			option.put(OPTION_ID, (Long) optRow.get("PRODUCTID"));
			option.put(OPTION_NAME, (String) compRow.get("COMPONENTNAME"));
			if (isCostEnabled)
			{
				option.put(OPTION_COST, ServiceDeskUtil.getDouble2DecStr((Double) compRow.get("COST")));
			}
			option.put("description", (String) compRow.get("COMMENTS"));
			optionsList.add(option);
		}
		// Sorting happens on the built JSON, by name and case-insensitively, because the names
		// come from the linked rows rather than the option table.
		Collections.sort(optionsList,OPTIONS_NAME_ASC);
		Iterator itr= optionsList.iterator();
		while(itr.hasNext()){
			JSONObject option=(JSONObject)itr.next();
			answer_options.put(option);
		}
		return answer_options;
	}
	
	/**
	 * Get software answer option details for question id
	 * @param qnId
	 * @param isCostEnabled
	 * @return [{"id":softwareId,"name":softwareName,"description":description}]
	 */
	private JSONArray getSoftwareOptions(DataObject qDO, Long qnId, boolean isCostEnabled) throws Exception{
		Criteria crit = null;
		ArrayList softwareList=new ArrayList();

		JSONArray options = new JSONArray();
		if (qnId != null) {
			crit = new Criteria(Column.getColumn("Question_Software_Options", "QUESTIONID"), qnId, QueryConstants.EQUAL);
		}
		
		Iterator iter = qDO.getRows("Question_Software_Options",crit);
		while(iter.hasNext()){
			Row optRow = (Row) iter.next();
			// The linked SoftwareList row in the same data object supplies the name, cost and
			// description.
			Row softwareRow = qDO.getRow("SoftwareList",optRow);
			JSONObject option = new JSONObject();
			option.put(OPTION_ID, (Long) optRow.get("SOFTWAREID"));
			option.put(OPTION_NAME, (String) softwareRow.get("SOFTWARENAME"));
			if (isCostEnabled){
				option.put(OPTION_COST, ServiceDeskUtil.getDouble2DecStr((Double) softwareRow.get("COST")));
			}
			option.put("description", (String) softwareRow.get("DESCRIPTION"));
			softwareList.add(option);
		}
		// Sorted case-insensitively by name through OPTIONS_NAME_ASC.
		Collections.sort(softwareList,OPTIONS_NAME_ASC);
		Iterator itr= softwareList.iterator();
		while(itr.hasNext()){
			JSONObject option=(JSONObject)itr.next();
			options.put(option);
		}
		return options;
	}
	
	/**
	 * True only when the Questions data object from getQuestionDO has a row with this id; an empty
	 * data object gives false without a lookup.
	 */
	public Boolean checkQuestionIDExists(Long questionID)throws Exception {
		Boolean isExisting = false;
		Criteria crit = new Criteria(Column.getColumn("Questions","QUESTIONID"),questionID,QueryConstants.EQUAL);
		DataObject QDO = ServiceCatalogUtil.getInstance().getQuestionDO();
		if (!QDO.isEmpty()) {
			Row r = QDO.getRow("Questions",crit);
			if (r!= null) {
				isExisting = true;
			}
		}
		return isExisting;
	}
	
	/**
	 * Three cases. An id of -1 gives {"id":-1} with the id kept as a Long. A known id gives its id
	 * as a string and its name. A null or unknown id gives an empty object.
	 */
	public JSONObject getComponentDetailsAsJSON(Long compTypeID) throws Exception{
		JSONObject compTypeDetails = new JSONObject();
		if (compTypeID != null && compTypeID==-1){
			compTypeDetails.put("id", compTypeID);
		} else{
			if (compTypeID != null) {
				
				compTypeDetails = new JSONObject();

				HashMap allComponentTable = AssetUtil.getInstance().getAllComponentTypeAsMap();
				if (allComponentTable.containsKey(compTypeID)) {
					compTypeDetails.put("id", compTypeID.toString());
					compTypeDetails.put("name", allComponentTable.get(compTypeID));
				}
				
			}
		}
		return compTypeDetails;
	}
	
	/**
	 * Returns the id of the component type with this name, inserting a new type when none exists.
	 * Synchronized, so calls on the shared instance cannot run the lookup and insert at the same
	 * time.
	 */
	public synchronized Long getComponentTypeId(String componentType) throws Exception{
		Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"),componentType , QueryConstants.EQUAL);
		Long componentTypeId = (Long)DBUtilities.getInstance().getResultObject("ComponentType", c, "COMPONENTTYPEID");
		if(componentTypeId == null) {
			DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
			Row row = new Row("ComponentType");
			row.set("COMPONENTTYPENAME", componentType);
			// A new type is placed in the IT category with the Asset resource type.
			row.set("RESOURCECATEGORYID", AssetUtil.getInstance().getCategoryId("IT"));
			row.set("RESOURCETYPEID",AssetUtil.getInstance().getResourceTypeId("Asset"));
			dObject.addRow(row);
			dObject = ResourcesUtil.getInstance().add(dObject);
			// The generated id is read back from the data object returned by add.
			componentTypeId = (Long)dObject.getFirstRow("ComponentType").get("COMPONENTTYPEID");
		}
		return componentTypeId;
	}
	
	/**
	 * Creates a CatalogResource row, or updates it when resourceID names an existing one. It then
	 * aligns the section's question links with the "questions" array and returns the section's
	 * UID.
	 */
	public Long addServiceResource(Long serviceID,JSONObject resourceJson,Long resourceID) throws Exception
	{
		// The opt getters fall back to "" for strings, false for booleans and 0 for longs, so an
		// update without "fixed" or "optional" sets them to false.
		String title = resourceJson.optString("title");
		String description = resourceJson.optString("description");
		Boolean fixed = resourceJson.optBoolean("fixed");
		Boolean optional = resourceJson.optBoolean("optional");
		JSONArray questionsArray = resourceJson.optJSONArray("questions");
		Long resCol = resourceJson.optLong("resource_column");
		Long resOrder = resourceJson.optLong("resource_order");

		logger.log(Level.FINE,"in addServiceResource");
		ArrayList questionsIds = new ArrayList();
		DataObject resDO = null;
		Row resRow = null;
		boolean doQuestionsReorder = false;
		// The default position applies only when both keys are missing: column 1, at the order
		// returned by checkResourcesCount. If only one key is given, the other stays 0.
		if (!resourceJson.has("resource_column") && !resourceJson.has("resource_order")) {
			resCol = 1L;
			resOrder = ServiceCatalogUtil.getInstance().checkResourcesCount(serviceID);
		}

		// Only a new row receives a position; updating an existing section leaves its column and
		// order unchanged.
		if (resourceID == null) {
			resDO = DataAccessUtil.getInstance().constructDataObject();
			resRow = new Row("CatalogResource");
			resRow.set("RESOURCE_COLUMN", resCol);
			resRow.set("RESOURCE_ORDER", resOrder);
		}
		else {
			resDO = DataAccessUtil.getInstance().get("CatalogResource", new Criteria(Column.getColumn("CatalogResource", "UID"), resourceID,QueryConstants.EQUAL));
			if(resDO.containsTable("CatalogResource")){
				resRow = resDO.getRow("CatalogResource");
			}
			else{
				// An unknown id turns into an insert, and resourceID is cleared so every later
				// branch treats the section as new.
				logger.log(Level.WARNING,"Resource data not found for the given ID. adding new row");
				resRow = new Row("CatalogResource");
				resourceID = null;
				resRow.set("RESOURCE_COLUMN", resCol);
				resRow.set("RESOURCE_ORDER", resOrder);
			}
		}
		resRow.set("SERVICEID", serviceID);
		// On update, the title and description change only when their keys are present; a new row
		// always gets them, possibly "".
		if (resourceID == null || resourceJson.has("title")) {
			resRow.set("TITLE", title);
		}
		if (resourceID == null || resourceJson.has("description")) {
			resRow.set("DESCRIPTION", description);
		}
		resRow.set("FIXED", fixed);
		resRow.set("IS_OPTIONAL", optional);
		
		for(int i = 0; questionsArray != null && i < questionsArray.length(); i++) {
			Long qnId = questionsArray.getLong(i);
			questionsIds.add(qnId);
		}
		// Links are changed only for a non-empty array, so an absent or empty "questions" removes
		// nothing.
		if(questionsIds != null && questionsIds.size() != 0)
		{
			logger.log(Level.INFO,"questionsIds: "+questionsIds);
			ArrayList question2Add = new ArrayList();
			ArrayList question2delete = new ArrayList();
			// New links go after the existing column-1 questions. With three such questions,
			// additions get orders 4, 5 and so on.
			Long ques_Order = 1L;
			DataObject qDO = null;
			Criteria cr = new Criteria(Column.getColumn("Resource_Question", "CatResID"), resourceID, QueryConstants.EQUAL);
			if(resourceID == null)
			{
				question2Add = questionsIds;
			}
			else
			{
				// Compares stored links with the requested ids. For stored [1,2,3] and requested
				// [2,4], question 4 is added and questions 1 and 3 are deleted.
				ArrayList existingQuestions = new ArrayList();
				qDO = DataAccessUtil.getInstance().get("Resource_Question",cr);
				if(qDO.containsTable("Resource_Question")){
					Iterator qiter = qDO.getRows("Resource_Question");
					while(qiter.hasNext()){
						Row qRow = (Row) qiter.next();
						if(((Integer)qRow.get("QUESTION_COLUMN")) == 1){
							ques_Order++;
						}
						existingQuestions.add((Long)qRow.get("QUESTIONID"));
					}
				}
				question2Add = (ArrayList) questionsIds.clone();
				question2Add.removeAll(existingQuestions);
				question2delete = (ArrayList) existingQuestions.clone();
				question2delete.removeAll(questionsIds);
			}
			logger.log(Level.FINE,"ques_Order: "+ques_Order);
			logger.log(Level.FINE,"questions to be added are : "+question2Add);
			Iterator iter = question2Add.iterator();
			int res = 0;
			while(iter.hasNext()) {
				Long ques_col = null;
				Long ques_order = null;
				Long question = (Long)iter.next();
				Row resQ = new Row("Resource_Question");
				if(resourceID == null) {
					// A new section's UID is taken from resRow, which goes into the same data
					// object below, so the section and its links are written by one add call.
					resQ.set("CatResID",resRow.get("UID"));
				}
				else {
					resQ.set("CatResID",resourceID);
				}
				// Every new link is placed in column 1.
				resQ.set("QUESTION_COLUMN",1L);
				resQ.set("QUESTION_ORDER",ques_Order++);
				resQ.set("QUESTIONID",question);
				resDO.addRow(resQ);
				logger.log(Level.FINE,"adding new question "+resQ);
				res++;
			}
			// Removed links are deleted at once through ResourcesUtil, before the section row is
			// written. Rules tied to those questions are then handled through WOTemplateUtil.
			if(question2delete.size() > 0) {
				logger.log(Level.FINE,"questions to be deleted are : "+question2delete);
				cr = cr.and(new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"), question2delete.toArray(new Long[]{}), QueryConstants.IN));
				logger.log(Level.FINE,"deleting questions with criteria "+cr);
				ResourcesUtil.getInstance().delete(cr);
				WOTemplateUtil.getInstance().handleRulesForRemovedQuestions(serviceID, resourceID, question2delete);
				doQuestionsReorder = true;
			}
		}
		// resRow is added to the data object only for a new section; an existing one is written
		// through updateRow and update.
		if (resourceID == null) {
			resDO.addRow(resRow);
			logger.log(Level.FINEST,"going to add resource "+resDO);
			resDO = ResourcesUtil.getInstance().add(resDO);
			ServiceDeskUtil.getInstance().populateSystemLog("ServiceCatalog", "Resource", "Resource '" + title + "' added in serviceid " + serviceID,"",2, 1);
		}
		else {
			resDO.updateRow(resRow);
			logger.log(Level.FINEST,"going to update resource"+resDO);
			resDO = ResourcesUtil.getInstance().update(resDO);
			ServiceDeskUtil.getInstance().populateSystemLog("ServiceCatalog", "Resource", "Resource '" + title + "' updated in serviceid " + serviceID,"",2, 2);
		}
		logger.log(Level.FINER,"addServiceResource >> resDO  after add/update "+resDO);
		// The question order is rebuilt only after deletions, and only once the update has been
		// written.
		if(doQuestionsReorder){
			logger.log(Level.FINE,"To do reOrder Questions");
			ServiceCatalogUtil.getInstance().reorderQuestionsIndex(resourceID);
		}
		// Reads UID from the data object returned by add or update, which gives the generated id
		// for a new section.
		Long resID = (Long)resDO.getValue("CatalogResource", "UID", (Criteria) null);
		return resID;
	}
	
	/**
	 * Maps every question id to its text and then returns only the requested one; an unknown id
	 * gives an empty object.
	 */
	public JSONObject getQuestionsasJson(Long qnId) throws Exception {
		HashMap qnIdMap = new HashMap();
		JSONObject qnJson = new JSONObject();
		
		DataObject qnDO = ServiceCatalogUtil.getInstance().getQuestionDO();
		
		Iterator qnItr = qnDO.getRows("Questions");
		
		while(qnItr.hasNext()) {
			Row qnRow = (Row)qnItr.next();
			Long id = (Long)qnRow.get("QUESTIONID");
			String name = (String)qnRow.get("QUESTION");
			qnIdMap.put(id, name);
		}
		if(qnIdMap.containsKey(qnId)){
			qnJson.put("id", qnId);
			qnJson.put("name", qnIdMap.get(qnId));
		}		
		return qnJson;
	}
	
	/**
	 * Translates the client name "pick_list" to the stored "select"; other names pass through
	 * unchanged. typeName must not be null, since equals is called on it.
	 */
	public String convertClientToServerTypeName(String typeName) {
		if(typeName.equals("pick_list")) {
			return "select";
		}
		return typeName;
	}
	
	/**
	 * Reverse of convertClientToServerTypeName: the stored "select" becomes "pick_list", and other
	 * names pass through.
	 */
	public String convertServerToClientTypeName(String typeName) {
		if(typeName.equals("select")) {
			return "pick_list";
		}
		return typeName;
	}
	
	/**
	 * True only when the section id exists and belongs to the given service template. A null data
	 * object from a failed cache load gives false.
	 */
	public Boolean isServiceTemplateResource(Long resId, Long servId) throws Exception {
		Boolean isValidResId = false;
		DataObject resDo = getServiceResourcesDO();
		Criteria c = new Criteria(Column.getColumn("CatalogResource", "UID"), resId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("CatalogResource", "SERVICEID"), servId, QueryConstants.EQUAL));
		if (resDo != null) {
			Row r = resDo.getRow("CatalogResource", c);
			if (r != null) {
				isValidResId = true;
			}
		}
		return isValidResId;
	}
	
	public DataObject getServiceResourcesDO(){
		DataObject resDO = null;
		try
		{
			// All sections are cached under one key. On a miss they are loaded with a single query
			// and stored with the CatalogResource table name.
			Object qObj = SDCacheUtil.getFromCache("SERVICE_CATALOG_RESOURCE_ALL");
			if(qObj != null)
			{
				resDO = (DataObject)qObj;
			}
			else
			{
				ArrayList resTablesList = new ArrayList();
				resTablesList.add("CatalogResource");

				SelectQuery resSql = (SelectQuery) new SelectQueryImpl(Table.getTable("CatalogResource"));
				resSql.addSelectColumn(Column.getColumn("CatalogResource", "*"));
				resDO = DataAccessUtil.getInstance().get(resSql);

				SDCacheUtil.addToCache("SERVICE_CATALOG_RESOURCE_ALL", resDO, resTablesList);
			}
		}
		catch(Exception e){
			// Load failures are printed and null is returned, so callers must handle a null data
			// object.
			e.printStackTrace();
		}
		return resDO;
	}
	
	public DataObject getCataLogResourcesQuestionsDO(Long serviceID) throws Exception {
		DataObject tempResDO = null;
		// An LRU cache keyed by service id holds each template's sections together with their
		// question links.
		Object obj = SDCacheUtil.getFromLRUCache("CATALOG_RESOURCE_QUESTIONS_TEMPID",serviceID);
		if(obj != null)
		{
			tempResDO = (DataObject)obj;
		}
		if (tempResDO == null) 
		{
			ArrayList tablesList = new ArrayList(2);
			tablesList.add("CatalogResource");
			tablesList.add("Resource_Question");
			SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("CatalogResource"));
			// A left join keeps sections that have no questions, so they appear with an empty
			// question list.
			Join resQuestion = new Join("CatalogResource", "Resource_Question", new String[] { "UID" }, new String[] { "CatResID" }, Join.LEFT_JOIN);
			sql.addJoin(resQuestion);
			sql.addSelectColumn(Column.getColumn("Resource_Question", "*"));
			sql.addSelectColumn(Column.getColumn("Resource_Question", "CatResID"));
			sql.setCriteria(new Criteria(Column.getColumn("CatalogResource", "SERVICEID"), serviceID, QueryConstants.EQUAL));
			sql.addSelectColumn(Column.getColumn("CatalogResource", "*"));			

			List list = new ArrayList(2);
			// Sorted by section column and order, then question column and order; the template
			// listing follows this row order.
			list.add(new SortColumn(Column.getColumn("CatalogResource", "RESOURCE_COLUMN"), true));
			list.add(new SortColumn(Column.getColumn("CatalogResource", "RESOURCE_ORDER"), true));
			list.add(new SortColumn(Column.getColumn("Resource_Question", "QUESTION_COLUMN"), true));
			list.add(new SortColumn(Column.getColumn("Resource_Question", "QUESTION_ORDER"), true));
			sql.addSortColumns(list);
			logger.log(Level.FINE,"getCataLogResourceQuestionSQL sql : \n" + sql);
			tempResDO = DataAccessUtil.getInstance().get(sql);
			SDCacheUtil.addToLRUCache("CATALOG_RESOURCE_QUESTIONS_TEMPID",serviceID, tempResDO,tablesList);
		}
		return tempResDO;
	}
	
	/**
	 * Builds one JSON per section of the template, with its questions and their answer options. A
	 * cache or query failure is thrown, while failures while building are printed and the entries
	 * built so far are returned.
	 */
	public JSONArray getServiceTemplateResourceQuestionDetails(Long tempId) throws Exception
	{
		JSONArray tempResources = new JSONArray();
		DataObject tempResDO = getCataLogResourcesQuestionsDO(tempId);
		try {
			if (tempResDO != null) {

				Iterator resItr = tempResDO.getRows("CatalogResource");

				while(resItr.hasNext()) {
					JSONObject resObj = new JSONObject();

					Row resRow = (Row)resItr.next();

					Long resId = (Long)resRow.get("UID");
					String title = (String)resRow.get("TITLE");
					String description = (String)resRow.get("DESCRIPTION");
					Integer res_column = (Integer)resRow.get("RESOURCE_COLUMN");
					Integer res_order = (Integer)resRow.get("RESOURCE_ORDER");
					// Filters the joined question links down to this section's rows.
					Criteria crit = new Criteria(Column.getColumn("Resource_Question","CatResID"),resId,QueryConstants.EQUAL);
					Boolean isExpandable = (Boolean)resRow.get("IS_EXPENDABLE");
					
					Iterator qtr = tempResDO.getRows("Resource_Question",crit);
					JSONArray questionList = new JSONArray();
					
					while(qtr.hasNext()) {
						Row q_r = (Row)qtr.next();
						Long qnId = (Long)q_r.get("QUESTIONID");
						Integer qnCol = (Integer)q_r.get("QUESTION_COLUMN");
						Integer qnOrder = (Integer)q_r.get("QUESTION_ORDER");
						DataObject qnDO = ServiceCatalogUtil.getInstance().getQuestionDOWithOptions(qnId);
						// Options are always requested for template listings.
						JSONArray questionList1 = getQuestionJsonArray(qnDO, true);
						JSONObject qn = (JSONObject) questionList1.get(0);
						qn.put("question_column", qnCol);
						qn.put("question_order", qnOrder);
						questionList.put(qn);
					}
					resObj.put("id", resId);
					resObj.put("title", title);
					resObj.put("description", description);
					resObj.put("isExpandable", isExpandable);
					resObj.put("resource_column",res_column);
					resObj.put("resource_order", res_order);
					resObj.put("questions", questionList);
					tempResources.put(resObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tempResources;
	}
	
	/**
	 * Null or 0 means MANUAL, and -1 means PRODUCT. Any other id means SOFTWARE when its type name
	 * matches the software product type name ignoring case, and PRODUCT otherwise.
	 */
	private OPTIONTYPE determineOptionType(Integer referenced) throws Exception {
		OPTIONTYPE optionType = OPTIONTYPE.MANUAL;
		
		if(referenced != null && !referenced.equals(0)) { 
			optionType = OPTIONTYPE.PRODUCT;
			if(!referenced.equals(-1)){
				AssetUtil assetUtil = AssetUtil.getInstance();
				String productTypeName = (String) assetUtil.getAllComponentTypeAsMap().get((long)referenced);
				boolean isSoftware = assetUtil.getEditedProductType(SOFTWARE_PRODUCT_TYPE).equalsIgnoreCase(productTypeName);
				if(isSoftware) {
					optionType = OPTIONTYPE.SOFTWARE;
				}
			}
		}
		return optionType;
	}
	
	/**
	 * Returns one page of a question's options. The option table and columns come from the
	 * question's option type, and listInfo is updated with the row count and whether more rows
	 * remain.
	 */
	public JSONArray getQuestionOptions(Long questionId, ListInfo listInfo) throws Exception {
		
		DataObject questionDao = ServiceCatalogUtil.getInstance().getQuestionDOWithOptions(questionId);
		
		Integer referenced = (Integer) questionDao.getFirstValue("Questions", "REFERENCED");
	    OPTIONTYPE optionType = determineOptionType(referenced); 
		logger.log(Level.FINE, "getQuestionOptions:: Option Type = {0}, listInfo = {1}",new Object[] {optionType, listInfo});
		
		if (listInfo == null) {
			// Without listInfo the defaults of a new ListInfo decide the page.
			listInfo = new ListInfo();
		}	
		
		int startIndex = listInfo.getStartIndex();
		int rowCount = listInfo.getRowCount();
		
		// search condition
		Criteria searchCrit = null;
		Join join = null;
		List<ListInfo.SearchInput> searchFields = listInfo.getSearchInput();
		if (searchFields != null)
        {
            for (int i = 0; i < searchFields.size(); i++)
            {
                ListInfo.SearchInput search = searchFields.get(i);
                String field = search.getFieldName();
                
                // Only the first "name" search field is used. Its value is wrapped in "*"
                // wildcards for a case-insensitive LIKE, e.g. "ad" matches "Adobe".
                if (field.equals(OPTION_NAME))
				{
					if (optionType==OPTIONTYPE.MANUAL) {
						searchCrit = new Criteria(Column.getColumn(optionType.optionTable, optionType.nameColumn), "*"+search.getFieldValue()+"*",QueryConstants.LIKE, false);
					} else {
						// For product and software options the name lives in the referenced table,
						// so it is searched there through a left join from the option table.
						searchCrit = new Criteria(Column.getColumn(optionType.refTable, optionType.nameColumn), "*"+search.getFieldValue()+"*",QueryConstants.LIKE, false);
						join = new Join(optionType.optionTable, optionType.refTable, new String[] {optionType.idColumn}, new String[] {optionType.refPKColumn}, Join.LEFT_JOIN);
					}
                    break;
				}
				
				
			}
        }

		logger.log(Level.FINE, "getQuestionOptions:: searchCrit = {0}",searchCrit);
		JSONArray optionArray = new JSONArray();
		int counter = 1;		
		
		Iterator<Row> optionsItr = questionDao.getRows(optionType.optionTable, searchCrit, join);
		// skip the rows till Starting Index
		while(counter < startIndex && optionsItr.hasNext()) {
			optionsItr.next();
			counter++;
		}
		
		// get requested number of records
		counter = 1;
		while(optionsItr.hasNext() && (counter <= rowCount)){
			Row optionRow = optionsItr.next();
			JSONObject option = generateOption(optionRow, questionDao, optionType, true);
			optionArray.put(option);
			counter++;
		}
		// counter ends one past the number of rows read
		listInfo.setRowCount(counter-1);
		// There are more rows when any row is left after the page.
		listInfo.setHasMoreRows(optionsItr.hasNext());
		
		return optionArray;

	}
	
	/**
	 * Builds one option's JSON. For non-manual types the name and cost come from the referenced
	 * row with the same id in questionDao; a manual option uses its own row.
	 */
	private JSONObject generateOption(Row optionRow,DataObject questionDao,OPTIONTYPE optionType, boolean isBulkGet) throws DataAccessException {
		Row questionRow = questionDao.getFirstRow("Questions");
		Boolean hasCost = (Boolean)questionRow.get("IS_COST_ENABLED");
		
		Long optionId = (Long)optionRow.get(optionType.idColumn);
		Row refEntityRow = optionRow;
		if (optionType != OPTIONTYPE.MANUAL) {
			Criteria refEntityCrit = new Criteria(Column.getColumn(optionType.refTable, optionType.refPKColumn), optionId, QueryConstants.EQUAL);
			refEntityRow = questionDao.getRow(optionType.refTable, refEntityCrit);
		}
		String optionName = (String)refEntityRow.get(optionType.nameColumn);
		Double cost = (Double)refEntityRow.get(optionType.costColumn);
		JSONObject optionJson = new JSONObject().put(OPTION_ID, optionId.toString()).put(OPTION_NAME, optionName);
		// Cost is added only for cost-enabled questions, as a two-decimal string.
		if (hasCost) {
			optionJson.put(OPTION_COST, ServiceDeskUtil.getDouble2DecStr(cost));
		}
		return optionJson;
	}
	
	//question option comparator
		public static final Comparator<JSONObject> OPTIONS_NAME_ASC = new Comparator<JSONObject>() {
			// Orders null options first, then options whose name is missing or not a string, then
			// the rest by name ignoring case. For example [{"name":"b"}, null, {"name":"A"}] sorts
			// to null, A, b.
			public int compare(JSONObject option1, JSONObject option2) {
				int ret_zero_value = 0;

				if((option1 == null) && (option2 == null)){
					return ret_zero_value;
				}
				else if((option1 == null) ^ (option2 == null)){
					return (option1 == null) ? -1 : 1;
				}

				String name1 = null;
				String name2 = null;

				try {
					// A missing key or a non-string value throws, is caught, and leaves the name
					// null.
					name1 = (String)option1.get(OPTION_NAME);
				}catch (Exception e) {
				}
				try {
					name2 = (String)option2.get(OPTION_NAME);
				}catch (Exception e) {
				}

				if((name1 == null) && (name2 == null)){
					return ret_zero_value;
				}
				else if((name1 == null) ^ (name2 == null)){
					return (name1 == null) ? -1 : 1;
				}
				return name1.compareToIgnoreCase(name2);

			}
		};
	
}
