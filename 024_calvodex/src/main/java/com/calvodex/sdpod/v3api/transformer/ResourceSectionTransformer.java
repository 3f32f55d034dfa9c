/*
 * Adds an associated_templates_count to each resource section in list responses. initListRendering
 * runs one grouped count query over all listed resource ids and stores a map from resource id to
 * count as a transient value on the current API request. transformEntityJSON then reads that map
 * for each record. The two methods share state only through that transient value, so counts appear
 * only after initListRendering has stored the map for the same request.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DButilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ResourceSectionTransformer extends DefaultEntityTransformer{

	public ResourceSectionTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) {
		List<Map.Entry<Long, Object[]>> resultList = new ArrayList<Map.Entry<Long, Object[]>>(resultObj.entrySet());
		ArrayList<Long> resourceList = new ArrayList<Long>();
		// Every entry in iteration order is added to the id list.
		for(int i=0;i < resultList.size();i++) {
			Long entityId = resultList.get(i).getKey();
			resourceList.add(entityId);
		}
		try {
			
			HashMap resourceMap = new HashMap();			
			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("ResourceTemplateMapping"));
			Column rescolumn = Column.getColumn("ResourceTemplateMapping","RESOURCEID");
			sql.addSelectColumn(rescolumn);
			sql.addSelectColumn(Column.getColumn("ResourceTemplateMapping","TEMPLATEID").count());
			sql.addGroupByColumn(rescolumn );
			// Only ids from this result set are counted; a resource without mapping rows produces
			// no row and gets no map entry.
			sql.setCriteria(new Criteria(Column.getColumn("ResourceTemplateMapping","RESOURCEID"), resourceList.toArray(), 8));
			List<Object[]> result = DButilities.getInstance().executeAndGetValueFromDB(sql, false);
			for (int i = 0; i<result.size();i++)
			{
				Long resId=(Long)result.get(i)[0];
				// The count column arrives as an Integer and is widened, so map values are Long,
				// matching the cast in transformEntityJSON.
				Long count=  ((Integer)result.get(i)[1]).longValue();
				resourceMap.put(resId,count);
			}
			
			APIContext.getAPIRequest().setTransientValue("resource_associated_templates_count", resourceMap);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo,Map additionalInfo, NavigationInfo navInfo) throws Exception {
		
		if(listInfo != null) {
			List<String> requiredFields = listInfo.getRequiredFields();
			// The count is added when the request names no fields at all or explicitly asks for
			// associated_templates_count.
			boolean showTemplatesCnt = (requiredFields == null || requiredFields.size() == 0) || listInfo.getRequiredFields().contains("associated_templates_count");
			if(showTemplatesCnt) {
				HashMap resourceMap=(HashMap)(APIContext.getAPIRequest().getTransientValue("resource_associated_templates_count"));
				Long resId =(Long)entityJSON.optLong("id");
				
				if (resourceMap != null) {
					// A resource missing from the map had no mapping rows and reports 0. Example:
					// with map {12→3}, record 12 gets 3 and record 15 gets 0.
					Long templateCount = new Long("0");
					if (resourceMap.containsKey(resId)) {
						templateCount = (Long) resourceMap.get(resId);
					}
					JSONObject templatesCount = new JSONObject();
					templatesCount.put("associated_templates_count", templateCount);	
					entityJSON.merge(templatesCount);
				}				
			}
		}
		
	}

	
}
