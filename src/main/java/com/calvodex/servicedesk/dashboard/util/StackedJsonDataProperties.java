package com.calvodex.servicedesk.dashboard.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StackedJsonDataProperties { //NO OUTPUTXMLENCODE
    private List<String> categoryNameList = null; //NO OUTPUTXMLENCODE
	private int categoryNameListLength = 0;
	private JSONArray categoryJsonArr= null; //NO OUTPUTXMLENCODE
    private Map<String,JSONObject> seriesDataMap = null; //NO OUTPUTXMLENCODE
    private final String labelKey,valueKey,linkKey,tooltextKey;
    private boolean linkingDataReq=true;
	private Map<String, String> colorCodeMap = null;
	
	public StackedJsonDataProperties(Map<String, String> colorCodeMap)
	{
		this.labelKey="label"; this.valueKey="value"; this.linkKey="link"; this.tooltextKey="toolText";
		this.colorCodeMap = colorCodeMap;
		this.categoryNameList = new ArrayList<String>();
		this.categoryJsonArr = new JSONArray();
		this.seriesDataMap = new LinkedHashMap<String,JSONObject>();
	}
	public void setLinkingDataReq(boolean linkingReq)
	{
		this.linkingDataReq=linkingReq;
	}
	/**
	 * Retrieve the colorcode from the map having seriesName as key.
	 * If it is not present and the series name starts with "not", #E80000 (Red) is used.
	 * Otherwise, if no "default" color is in the map yet, Green is used and stored as "default";
	 * else null is returned.
	 * @param seriesName
	 * @return color value
	 */
	private String getColorCode(final String seriesName){
		String color=null;
			color = colorCodeMap.get(seriesName);
			if(color == null){
				if(seriesName.toLowerCase().startsWith("not"))
				    color="#E80000";
				else if(!colorCodeMap.containsKey("default")){
					color = "#33FF33";//Default color(Green) for Other values
					colorCodeMap.put("default", color);
				}
			}
		return color;
	}
    /**
     * Client has to call this method for getting the data in the MSChart data object structure.
     * @param categoryName - Category name or level of the data.
     * @param categoryDisplayName - Category display name or level for the data.
     * @param dataSeriesName - Series name or label for the data.
     * @param dataSeriesDisplayName - Series display name, also used for the tool text.
     * @param value - The chart value.
     * @param link - The link data or null for no link.
     */
    public void putData(
            final String categoryName,
            final String categoryDisplayName,
            final String dataSeriesName,
            final String dataSeriesDisplayName,
            Number value,
            final String link) throws Exception  //NO OUTPUTXMLENCODE
    {
        int pos = categoryNameList.indexOf(categoryName);

        if(pos<0)
        {
            categoryNameList.add(categoryName);
            pos = categoryNameListLength;
            categoryNameListLength++;
            categoryJsonArr.put(new JSONObject().put(labelKey,categoryDisplayName));
        }
        JSONObject seriesDataJson = (seriesDataMap.get(dataSeriesName)); //NO OUTPUTXMLENCODE
        if(seriesDataJson==null)
        {
            seriesDataJson = new JSONObject();
            seriesDataMap.put(dataSeriesName,seriesDataJson);
            seriesDataJson.put("seriesname", dataSeriesDisplayName);
            String color = getColorCode(dataSeriesName);
            if(color != null){
            	seriesDataJson.put("color", color);	
            }		
            seriesDataJson.put("data", new JSONArray());
        }
        JSONObject valueJson = new JSONObject();
        valueJson.put(valueKey, value.toString());
        if(linkingDataReq && link!=null){
        	valueJson.put(linkKey, link);}
        if(!"".equals(dataSeriesDisplayName)){
        	valueJson.put(tooltextKey,new StringBuilder(dataSeriesDisplayName).append(" = ").append(value).toString());
        }
        valueJson.put("label", categoryDisplayName);
        seriesDataJson.getJSONArray("data").put(pos,valueJson);       
    }

    /**
     * This will generate the data in the MSChart data json structure. So that the same is passed in the chart data.
     * @return JSONObject - The chart data JSON.
     */
    public JSONObject getStackedBarDataJSON() throws Exception  //NO OUTPUTXMLENCODE
    {
        JSONObject finalJson = new JSONObject();
        finalJson.put("categories",new JSONArray().put(new JSONObject().put("category",categoryJsonArr)));        
        finalJson.put("dataset", new JSONArray(seriesDataMap.values()));
        return finalJson;
    }

}
