/*
 * Sums long values per series and category and remembers the order in which categories first
 * appear. parse turns the totals into a JSON array of series objects for a chart, and can fold
 * categories past a limit into one localized "Others" entry. Folding replaces the shared category
 * set, so getCategories reflects the last parse.
 */
package com.calvodex.servicedesk.reports.zchart;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiSeriesData
{
	private LinkedHashMap<String,LinkedHashMap<String,Long>> data=new LinkedHashMap<String, LinkedHashMap<String,Long>>();
	private Set<String> categories=new LinkedHashSet<>();

	public void add(String series,String category,Long value)
	{
		// A null result means the pair is new, so the value is inserted rather than added.
		Long tValue=this.get(series, category);
		if(tValue!=null)
		{
			data.get(series).put(category, (tValue+value));
		}else
		{
			if(data.containsKey(series))
			{
				data.get(series).put(category, value);
				categories.add(category);
			}else
			{
				LinkedHashMap<String,Long> map=new LinkedHashMap<>();
				map.put(category, value);
				categories.add(category);
				data.put(series, map);
			}
		}
	}

	public Long get(String series,String category)
	{
		if(data.containsKey(series) && data.get(series).containsKey(category))
		{
			return data.get(series).get(category);
		}
		return null;
	}

	public JSONArray parse(int limit,SDResourceBundle bundle)
	{            
		JSONArray chartData=new JSONArray();
		// Folding only happens when limit is non-negative and there are more than limit+1 distinct
		// categories. For example, limit 3 folds with 5 categories but not with 4.
		if(limit>-1L && data.values().stream().flatMap(m->m.keySet().stream()).distinct().count()>limit+1)
		{
			// Keep the first 'limit' categories and sum the rest of each series into an "Others" entry
			String others="";
			try
			{
				others=bundle.getString("sdp.inventory.assethome.others");
			}catch(Exception e)
			{
				others="Others";
			}
			// Keeps the first limit categories in first-seen order by replacing the field, so
			// later add calls update the trimmed set.
			categories=categories.stream().skip(0L).limit(limit).collect(Collectors.toCollection(LinkedHashSet::new));
			for(String series:data.keySet())
			{
				JSONArray dataArr=new JSONArray();
				Long summaryVal=0L;
				LinkedHashMap<String, Long> map=data.get(series);
				for(String category:map.keySet())
				{
					if(categories.contains(category))
					{
						dataArr.put(new JSONArray().put(category).put(map.get(category)));
					}else
					{
						summaryVal=summaryVal+map.get(category);
					}
				}
				// A series gets no "Others" pair when its folded values sum to zero or less.
				if(summaryVal > 0L){
					dataArr.put(new JSONArray().put(others).put(summaryVal));
				}
				// The [category, value] pairs are wrapped in one extra array under "data".
				chartData.put(new JSONObject().put("seriesname", series).put("data", new JSONArray().put(dataArr)));
			}
			categories.add(others);
		}else
		{
			for(String series:data.keySet())
			{
				JSONArray dataArr=new JSONArray();
				LinkedHashMap<String, Long> map=data.get(series);
				for(String category:map.keySet())
				{
					dataArr.put(new JSONArray().put(category).put(map.get(category)));
				}chartData.put(new JSONObject().put("seriesname", series).put("data", new JSONArray().put(dataArr)));
			}
		}
		return chartData;
	}

	public Set<String> getCategories()
	{
		return categories;
	}

}
