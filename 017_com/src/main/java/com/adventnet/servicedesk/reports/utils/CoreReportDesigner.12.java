package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Turns stored report/view filter rows into query Criteria and Join objects; openTag and closeTag
 * let text matches also hit values stored wrapped in a div.
 */
public class CoreReportDesigner {

	private Long userId = null;
	private String openTag = "<div>";
	private String closeTag = "</div>";

	/**
	 *
	 * @param cd Criteria details
	 * @param col Column
	 * @param isCustomView Boolean
	 * @param isOldCustomView Boolean
	 * @param isReport Boolean
	 * @throws java.lang.Exception
	 */
	private Criteria getCriteria(CriteriaDetails cd, Column col, boolean isCustomView, boolean isOldCustomView, boolean isReport) throws Exception {
		String cri_name = cd.criteriaID;
		if(cri_name == null){
			throw new Exception("Unknown operator name specified.");

		}
		cri_name = cri_name.trim();
		// The operator id must be numeric text; its type ("String", "Number", "Date", "Boolean")
		// picks the branch, and any other type throws below.
		String type = getCriteriaType(new Long(cri_name));
		Criteria cri = null;
		ArrayList tmp = null;
		// A value equal to this word, bare or in double quotes, selects rows with no value;
		// reports use "null", views use "none".
		String noneString = "none";
		if(isReport){
			noneString = "null";
		}
		if ("String".equals(type)) {
			if ("1".equals(cri_name)) { //is
				tmp = parseString(cd.value);
				int len = tmp.size();
				if(len == 1){
					// With one value the raw input is trimmed and lower-cased before the check, so
					// "None" also matches; the multi-value loop compares tokens exactly.
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, 0);
					}
					else{
						cri = new Criteria(col, tmp.get(0), 0,false);
					}
				}
				else{
					for (int i = 0; i < len; i++) {
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString)){
							if (cri == null) {
								cri = new Criteria(col, null, 0);
							} else {
								cri = cri.or(new Criteria(col, null, 0));
							}
						}
						else{
							if (cri == null) {
								cri = new Criteria(col, tmp.get(i), 0,false);
							} else {
								cri = cri.or(new Criteria(col, tmp.get(i), 0,false));
							}
						}
					}
				}
				
			} else if ("2".equals(cri_name)) { //is not
				tmp = parseString(cd.value);
				int len = tmp.size();
				if(len == 1){
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, 1,false);
					}
					else{
						cri = new Criteria(col, tmp.get(0), 1,false);
						// An "is not" on one value also keeps rows whose column is null, so empty
						// values count as different.
						cri = cri.or(new Criteria(col,null,0,false));
					}
				}
				else{
					boolean noneAdded = false;
					for (int i = 0; i < len; i++) {
						if(tmp.get(i).equals( ("\""+noneString+"\"")) || tmp.get(i).equals(noneString)){
							noneAdded = true;
							if (cri == null) {
								cri = new Criteria(col, null, 1,false);
							} else {
								// Exclusions are ANDed so a row must differ from every listed
								// value.
								cri = cri.and(new Criteria(col, null, 1,false));
							}
						}
						else{
							if (cri == null) {
								cri = new Criteria(col, tmp.get(i), 1);
							} else {
								cri = cri.and(new Criteria(col, tmp.get(i), 1));
							}
						}
					}
					// Without a none token, null rows are ORed back in; with one, the ANDed
					// not-null term already excludes them.
					if(!noneAdded){
						cri = cri.or(new Criteria(col, null, 0));
					}
				}
			} else if ("3".equals(cri_name)) { //contains
				tmp = parseString(cd.value);
				if(tmp != null && tmp.size() == 1){
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, 2);
					}
					else{
						cri = new Criteria(col, "*"+tmp.get(0)+"*", 2,false);
					}
				}
				else if (tmp != null) {
					int len = tmp.size();
					for (int i = 0; i < len; i++) {
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString)){
							if (cri == null) {
								cri = new Criteria(col, null, 2);
							} else {
								cri = cri.or(new Criteria(col, null, 2));
							}
						}
						else{
							if (cri == null) {
								cri = new Criteria(col, "*" + tmp.get(i) + "*", 2,false);
							} else {
								cri = cri.or(new Criteria(col, "*" + tmp.get(i) + "*", 2,false));
							}
						}
					}
				}
			} else if ("4".equals(cri_name)) { //does not contain
				tmp = parseString(cd.value);
				if(tmp != null && tmp.size() == 1){
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, 3);
					}
					else{
						cri = new Criteria(col, "*"+tmp.get(0)+"*", 3,false);
						cri = cri.or(new Criteria(col,null,0));
					}
				}
				else if (tmp != null) {
					int len = tmp.size();
					boolean noneAdded = false;
					for (int i = 0; i < len; i++) {
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString)){
							noneAdded = true;
							if (cri == null) {
								cri = new Criteria(col, null, 3);
							} else {
								cri = cri.and(new Criteria(col, null, 3));
							}
						}
						else{
							if (cri == null) {
								cri = new Criteria(col, "*" + tmp.get(i) + "*", 3,false);
							} else {
								cri = cri.and(new Criteria(col, "*" + tmp.get(i) + "*", 3,false));
							}
						}
					}
					if(!noneAdded){
						cri = cri.or(new Criteria(col, null, 0));
					}
				}
			} else if("5".equals(cri_name)) { //start with
				tmp = parseString(cd.value);
				if(tmp != null && tmp.size() == 1){
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, 2,false);
					}
					else{
						cri = new Criteria(col,tmp.get(0)+"*", 2,false);
						// A second pattern with openTag in front also matches values stored inside
						// a div; for "abc" the patterns are abc* and <div>abc*.
						cri = cri.or(new Criteria(col,openTag+tmp.get(0)+"*", 2,false));
					}
				}
				else if (tmp != null) {
					int len = tmp.size();
					for (int i = 0; i < len; i++) {
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString)){
							if (cri == null) {
								cri = new Criteria(col, null, 2);
							} else {
								cri = cri.or(new Criteria(col, null, 2));
							}
						}
						else{
							if (cri == null) {
								cri = new Criteria(col, tmp.get(i)+ "*", 2,false);
								cri = cri.or(new Criteria(col, openTag+tmp.get(i) + "*", 2,false));
							} else {
								cri = cri.or(new Criteria(col, tmp.get(i)+ "*", 2,false));
								cri = cri.or(new Criteria(col, openTag+tmp.get(i) + "*", 2,false));
							}
						}
					}
				}
			} else if("6".equals(cri_name)) { //end with
				tmp = parseString(cd.value);
				if(tmp != null && tmp.size() == 1){
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, 2,false);
					}
					else{
						cri = new Criteria(col,"*"+tmp.get(0), 2,false);
						// Same for end-with: for "abc" the patterns are *abc and *abc</div>.
						cri = cri.or(new Criteria(col,"*"+tmp.get(0)+closeTag, 2,false));
					}
				}
				else if (tmp != null) {
					int len = tmp.size();
					for (int i = 0; i < len; i++) {
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString)){
							if (cri == null) {
								cri = new Criteria(col, null, 2,false);
							} else {
								cri = cri.or(new Criteria(col, null, 2,false));
							}
						}
						else{
							if (cri == null) {
								cri = new Criteria(col, "*"+tmp.get(i), 2,false);
								cri = cri.or(new Criteria(col,"*"+tmp.get(i)+closeTag, 2,false));
							} else {
								cri = cri.or(new Criteria(col, "*"+tmp.get(i), 2,false));
								cri = cri.or(new Criteria(col,"*"+tmp.get(i)+closeTag, 2,false));
							}
						}
					}
				}
			}
		} else if ("Number".equals(type)) {
			if ("7".equals(cri_name)) {        //is
				tmp = parseString(cd.value);
				if (tmp != null && tmp.size() == 1) {
					if(cd.value.indexOf(":") >= 0){
						// A value with ":" is turned into milliseconds and one with "MB" into
						// bytes, and the converted text is written back into cd.value for the
						// caller. The multi-value branch below skips this conversion.
						cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
					}else if(cd.value.indexOf("MB") >= 0){
						cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();								
					}
					
					if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, 0);
					}
					else{
						cri = new Criteria(col, cd.value, 0);
					}
				} else if (tmp != null) {
					int len = tmp.size();
					for (int i = 0; i < len; i++) {
						if(cri == null){
							cri = new Criteria(col, tmp.get(i), 0,false);
						}
						else{
							cri = cri.or(new Criteria(col,tmp.get(i), 0,false));
						}
					}
				}
			} else if ("8".equals(cri_name)) {        //is not
				tmp = parseString(cd.value);
				if (tmp != null && tmp.size() == 1) {
					if(cd.value.indexOf(":") >= 0){
						cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
					}else if(cd.value.indexOf("MB") >= 0){
						cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();								
					}
					
					if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, 1);
					}
					else{
						cri = new Criteria(col, cd.value, 1);
					}
				} else if (tmp != null) {
					int len = tmp.size();
					for (int i = 0; i < len; i++) {
						if(cri == null){
							cri = new Criteria(col, tmp.get(i), 1);
						}
						else{
							cri = cri.or(new Criteria(col,tmp.get(i), 1));
						}
					}
				}
				cri = cri.or(new Criteria(col,null, 0));
				
				
			} else if("contains".equals(cri_name)) {
				tmp = parseString(cd.value);
				cri = new Criteria(col,"*"+tmp.get(0)+"*",2);
				for(int i=1; i<tmp.size(); i++) {
					cri = cri.or(col,"*"+tmp.get(i)+"*",2);
				}
			} else if("not contains".equals(cri_name)) {
				tmp = parseString(cd.value);
				cri = new Criteria(col,"*"+tmp.get(0)+"*",3);
				for(int i=1; i<tmp.size(); i++) {
					cri = cri.or(col,"*"+tmp.get(i)+"*",3);
				}
			} else if("start with".equals(cri_name)) { 
				tmp = parseString(cd.value);
				cri = new Criteria(col,"'"+tmp.get(0)+"*'",2);
				for(int i=1; i<tmp.size(); i++) {
					cri = cri.or(col,"'"+tmp.get(i)+"*'",2);
				}
			} else if("end with".equals(cri_name)) {
				tmp = parseString(cd.value);
				cri = new Criteria(col,"'*"+tmp.get(0)+"'",2);
				for(int i=1; i<tmp.size(); i++) {
					cri = cri.or(col,"'*"+tmp.get(i)+"'",2);
				}
			} 
			else if ("9".equals(cri_name)) {
				if(cd.value.indexOf(":") >= 0 ){
					cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
				}else if(cd.value.indexOf("MB") >= 0){
					cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();								
				}
				cri = new Criteria(col, cd.value, 7);
			} else if ("10".equals(cri_name)) {
				if(cd.value.indexOf(":") >= 0 ){
					cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
				}else if(cd.value.indexOf("MB") >= 0){
					cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();								
				}
				cri = new Criteria(col, cd.value, 6);
			} else if ("12".equals(cri_name)) {
				if(cd.value.indexOf(":") >= 0 ){
					cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
				}else if(cd.value.indexOf("MB") >= 0){
					cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();								
				}
				cri = new Criteria(col, cd.value, 5);
			} else if ("13".equals(cri_name)) {
				if(cd.value.indexOf(":") >= 0 ){
					cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
				}else if(cd.value.indexOf("MB") >= 0){
					cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();								
				}
				cri = new Criteria(col, cd.value, 4);
			}

		} else if ("Date".equals(type)) {
			if ("20".equals(cri_name)) {            //is
				
				if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
					cri = new Criteria(col, null, 0);
				}
				else{
					// The day's [start, end] in the user's time zone makes "is" a range match on
					// that day.
					Long[] temp = parseDate(cd.value,isCustomView,isOldCustomView);
					cri = new Criteria(col, temp[0], 4);
					cri = cri.and(col, temp[1], 6);
					// Stored 0 and null mean no date, so they are excluded from a match.
					Criteria scri = new Criteria(col,new Long(0),1);
					scri = scri.and(col,null,1);
					cri = cri.and(scri);
					// cd.value is replaced with the start millis so later use of cd sees the
					// resolved date.
					cd.value = temp[0].toString();
				}
				
			} else if ("21".equals(cri_name)) {    // is not
				
				if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
					cri = new Criteria(col, null, 1);
				}
				else{
					Long[] temp = parseDate(cd.value,isCustomView,isOldCustomView);
					cri = new Criteria(col, temp[0], 7);
					// "is not" is the complement: before the start, after the end, or no value.
					cri = cri.or(col, temp[1], 5);
					Criteria scri = new Criteria(col,null,0);
					cri = cri.or(scri);
					cd.value = temp[0].toString();
				}
			} else if ("22".equals(cri_name)) {
				if(cd.value != null && (!cd.value.trim().equals(""))){
					cd.value = parseDate(cd.value,isCustomView,isOldCustomView)[0].toString();
				cri = new Criteria(col, cd.value, 7);
					Criteria scri = new Criteria(col,new Long(0),1);
					scri = scri.and(col,null,1);
					// These two operators also exclude -1, which 23 and 25 do not.
					scri = scri.and(col,new Long(-1),1);
				cri = cri.and(scri);
			}
			} else if ("24".equals(cri_name)) {
				if(cd.value != null && (!cd.value.trim().equals(""))){
					cd.value = parseDate(cd.value,isCustomView,isOldCustomView)[1].toString();
				cri = new Criteria(col, cd.value, 6);
					Criteria scri = new Criteria(col,new Long(0),1);
					scri = scri.and(col,null,1);
					scri = scri.and(col,new Long(-1),1);
				cri = cri.and(scri);
			}
			} else if ("23".equals(cri_name)) {
				if(cd.value != null && (!cd.value.trim().equals(""))){
					cd.value = parseDate(cd.value,isCustomView,isOldCustomView)[1].toString();
				cri = new Criteria(col, cd.value, 5);
					Criteria scri = new Criteria(col,new Long(0),1);
					scri = scri.and(col,null,1);
				cri = cri.and(scri);
			}
			} else if ("25".equals(cri_name)) {
				if(cd.value != null && (!cd.value.trim().equals(""))){
					cd.value = parseDate(cd.value,isCustomView,isOldCustomView)[0].toString();
				cri = new Criteria(col, cd.value, 4);
					Criteria scri = new Criteria(col,new Long(0),1);
					scri = scri.and(col,null,1);
				cri = cri.and(scri);
			}
			} else if ("between".equals(cri_name)) {
				// The value must hold both bounds separated by " to "; they are passed on as text,
				// not parsed.
				String[] temp = cd.value.split(" to ");
				cri = new Criteria(col, temp[0], 4);
				cri = cri.and(col, temp[1], 6);
			}
		} else if ("Boolean".equals(type)) {
			// An empty Boolean value yields no criterion (null) rather than an error.
			if(cd.value == null || (cd.value.trim().equals(""))){
				return cri;
			}
			if ("18".equals(cri_name)) {
				// Only exact "yes"/"no", optionally quoted, are recognised; other values leave cri
				// null.
				if("yes".equals(cd.value) || ("\"yes\"").equals(cd.value)) {
					cri = new Criteria(col, Boolean.TRUE, 0);
				} else if("no".equals(cd.value) || ("\"no\"").equals(cd.value)) {
					cri = new Criteria(col, Boolean.FALSE, 0);
				} else if(noneString.equals(cd.value)  || (("\""+noneString+"\"")).equals(cd.value)){
					cri = new Criteria(col, null, 0);
				}
			} else if ("19".equals(cri_name)) {
				if("yes".equals(cd.value) || ("\"yes\"").equals(cd.value)) {
					cri = new Criteria(col, Boolean.TRUE, 1);
					cri = cri.or(new Criteria(col, null, 0));		// include the rows with null values in the result
				} else if("no".equals(cd.value) || ("\"no\"").equals(cd.value)) {
					cri = new Criteria(col, Boolean.FALSE, 1);
					cri = cri.or(new Criteria(col, null, 0));		// include the rows with null values in the result
				} else if(noneString.equals(cd.value) || (("\""+noneString+"\"")).equals(cd.value)){
					cri = new Criteria(col, null, 1);
				}
			}

		} else {
			throw new Exception("Unknown type !!!");
		}
		
		return cri;
	}

	// Converts a yyyy-MM-dd date to milliseconds; returns "-1" for an empty value and the input itself if it cannot be parsed.
	private String getLongValue(String dateString) throws Exception {
		String longValue = "-1";
		try {
			if(dateString == null || dateString.trim().equals("")){
				return longValue;
			}
			return TimeZoneUtil.getMilliSecondsPersonalized(dateString, "yyyy-MM-dd", ServiceDeskUtil.getInstance().getUserId()).toString();
		}
		catch(Exception e){
			longValue = dateString;
			System.out.println("Error : " + e.getMessage());
			return longValue;
		}
	}

     private Long[] parseDate(String baseDate, boolean isCustomView,boolean isOldCustomView) throws Exception
	{
		// An empty input becomes "-1" here, so parseDate then works from -1 ms instead of failing.
		baseDate = getLongValue(baseDate);
		long millis = Long.parseLong(baseDate);
		// Also stores the user id in the field as a side effect.
		userId = ServiceDeskUtil.getInstance().getUserId();
		Calendar base = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
		base.setTimeInMillis(millis);

        Calendar from = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
		// clear() zeroes every field, so any time field not copied below stays at midnight.
		from.clear();
		from.set(Calendar.YEAR, base.get(Calendar.YEAR));
		from.set(Calendar.MONTH, base.get(Calendar.MONTH));
		from.set(Calendar.DATE, base.get(Calendar.DATE));
		// New custom views keep the time of day; old views and reports widen to the whole day.
		if(isCustomView && !isOldCustomView)
		{
			// HOUR is the 12-hour field, so AM_PM must be copied with it. Milliseconds are not
			// copied, so from and to come out equal; for 2:30:15.400 PM both are 14:30:15.000.
			from.set(Calendar.HOUR, base.get(Calendar.HOUR));
			from.set(Calendar.MINUTE, base.get(Calendar.MINUTE));
			from.set(Calendar.SECOND, base.get(Calendar.SECOND));
			from.set(Calendar.AM_PM, base.get(Calendar.AM_PM));
		}
		Calendar to = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
		to.clear();
		to.set(Calendar.YEAR, base.get(Calendar.YEAR));
		to.set(Calendar.MONTH, base.get(Calendar.MONTH));
		to.set(Calendar.DATE, base.get(Calendar.DATE));
		if(isCustomView && !isOldCustomView)
		{
			to.set(Calendar.HOUR, base.get(Calendar.HOUR));
			to.set(Calendar.MINUTE, base.get(Calendar.MINUTE));
			to.set(Calendar.SECOND, base.get(Calendar.SECOND));
			to.set(Calendar.AM_PM, base.get(Calendar.AM_PM));
		}
		else
		{
			// With AM_PM cleared, HOUR 23 rolls to 23:00, giving an end of 23:59:59.999,
			// 86,399,999 ms after the start on a normal day.
			to.set(Calendar.HOUR, 23);
			to.set(Calendar.MINUTE, 59);
			to.set(Calendar.SECOND, 59);
			to.set(Calendar.MILLISECOND, 999);
		}
		Long[] l = new Long[2];
		l[0] = new Long(from.getTime().getTime());
		l[1] = new Long(to.getTime().getTime());
		return l;
	}
	

	private Join getJoin(Vector joinTables, int index) throws Exception{
		return getJoin(joinTables, index, false);
	}

	private Join getJoin(Vector joinTables, int index, boolean isFromAPI) throws Exception{
            return getJoin(joinTables, index, isFromAPI, new ArrayList());  
    }

    /**
     * The row's CRITERIA has the form "base.col=ref.col"; for "wo.ID=req.WOID" the base alias is
     * "wo", basecols {"ID"} and refcols {"WOID"}.
     */
    private Join getJoin(Vector joinTables, int index, boolean isFromAPI, ArrayList joinRequireSMList) throws Exception{
		Row td = (Row) joinTables.get(index);
		String[] tmp_cri = td.get("CRITERIA").toString().split("=");
		// A multi-value table from the API is joined only when its sub-module is in
		// joinRequireSMList.
		if (isFromAPI && (Boolean)td.get("ISMULTIVALUE") && !joinRequireSMList.contains((Long)td.get("SUBMODULE_ID"))) {
			// multi-value tables are joined only when their sub-module is required
			return null; 
		}
		// A criteria without "=" gives no join.
		if(tmp_cri.length == 1){
			return null;
		}
		Table ref = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());
		String[] refcols = {tmp_cri[1].substring(tmp_cri[1].indexOf('.') + 1)};
		String joinType = td.get("JOIN_TYPE").toString();
		String base_alias = (tmp_cri[0].substring(0, tmp_cri[0].indexOf('.'))).trim();
		int len = joinTables.size();
		// td is reused to find the base table by alias; if no row has that alias, the last row in
		// the list is used as base.
		for (int i = 0; i < len; i++) {
			td = (Row) joinTables.get(i);
			if (td.get("TABLE_ALIAS").toString().trim().equals(base_alias)) {
				break;
			}
		}
		Table base = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());
		String[] basecols = {tmp_cri[0].substring(tmp_cri[0].indexOf('.') + 1)};

		return new Join(base, ref, basecols, refcols, getJoinType(joinType));
	}
	
	/**
	 * Returns null, not an empty list, when the parameter is missing or "-1"; the value is a
	 * 1-based JDBC column index.
	 */
	private ArrayList getSummaryColumn(HttpServletRequest req, String summaryName, ResultSetMetaData rsm) throws Exception{
		ArrayList cols = null;
		String col = req.getParameter(summaryName);
		if(col != null && !col.equals("-1")){
			int column_index = Integer.parseInt(col);
			cols = new ArrayList(1);
			ColumnData cd = new ColumnData();
			cd.COLUMN_INDEX = column_index;
			cd.COLUMN_NAME = rsm.getColumnName(column_index);
			cd.DISPLAY_NAME = rsm.getColumnLabel(column_index);
			cd.DATA_TYPE = rsm.getColumnClassName(column_index);
			cols.add(cd);
		}
		return cols;
	}


}
