/*
 * Adds an associated_templates_count to each resource section in a list. initListRendering runs
 * one grouped query counting ResourceTemplateMapping rows per listed resource id and stores the
 * result as a transient value on the API request. transformEntityJSON reads that map per entity,
 * so the count appears only if initListRendering ran earlier in the same request. Each question
 * association is also passed through the resource_question_association transformer.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ResourceSectionTransformer extends DefaultEntityTransformer{
	public ResourceSectionTransformer(Entity entity) {
		super(entity);
	}

	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) {
		// Only the keys of resultObj are used; they are the resource ids to count templates for.
		List<Map.Entry<Long, Object[]>> resultList = new ArrayList<>(resultObj.entrySet());
		ArrayList<Long> resourceList = new ArrayList<Long>();
		for(int i=0; i< resultList.size(); i++){
			Long entityId = resultList.get(i).getKey();
			resourceList.add(entityId);
		}
		try {
			HashMap resourceMap = new HashMap();
			SelectQueryImpl sql = new SelectQueryImpl( Table.getTable( "ResourceTemplateMapping" ) );
			Column rescolumn = Column.getColumn( "ResourceTemplateMapping", "RESOURCEID" );
			sql.addSelectColumn( rescolumn );
			sql.addSelectColumn( Column.getColumn( "ResourceTemplateMapping", "TEMPLATEID" ).count() );
			sql.addGroupByColumn( rescolumn );
			// 8: in
			sql.setCriteria( new Criteria( Column.getColumn( "ResourceTemplateMapping", "RESOURCEID" ), resourceList.toArray(), QueryConstants.IN ) );
			sql.setRange( new Range( 1, -1 ) );
			CVTableModelImpl sqlImpl = ( CVTableModelImpl )HdSelectQueryUtil.getInstance().getTableModel( sql );
			// Rows with a null resource id or count are skipped, and both values are parsed to
			// Long through toString. Resources with no mappings produce no row and get no entry.
			for ( int i = 0; i < sqlImpl.getTotalRecordsCount(); i++ ){
				if ( sqlImpl.getValueAt( i, 0 ) != null && sqlImpl.getValueAt( i, 1 ) != null ){
					Long resId = new Long( sqlImpl.getValueAt( i, 0 ).toString());
					Long count = new Long( sqlImpl.getValueAt( i, 1 ).toString());
					resourceMap.put( resId, count );
				}
			}
			APIContext.getAPIRequest().setTransientValue( "resource_associated_templates_count", resourceMap );
		}
		catch ( Exception e ){
			e.printStackTrace();
		}
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		// Each question association as its own entity shows it (its question's field_key).
		org.json.JSONArray associations = entityJSON.optJSONArray("question_associations");
		// Each association is transformed in place, which requires its elements to be
		// EntityBeanObject instances.
		for (int i = 0; associations != null && i < associations.length(); i++) {
			Entity.getByName("resource_question_association").getTransformer().transformEntityJSON((EntityBeanObject) associations.get(i), listInfo, additionalInfo, navInfo);
		}
		if ( listInfo != null ){
			List<String>    requiredFields = listInfo.getRequiredFields();
			// The count is shown when required fields are absent or empty, or when they include
			// associated_templates_count.
			boolean         showTemplatesCnt = requiredFields == null || (requiredFields.size() == 0 || listInfo.getRequiredFields().contains( "associated_templates_count" ));
			if ( showTemplatesCnt ){
				HashMap resourceMap = ( HashMap )APIContext.getAPIRequest().getTransientValue( "resource_associated_templates_count" );
				Long resId = entityJSON.optLong( "id" );

				// Without a stored map nothing is added, so the field is absent rather than zero.
				if ( resourceMap != null ){
					// A resource missing from the map reports 0, while one with three mapping rows
					// reports 3.
					Long templateCount = new Long( "0" );
					if ( resourceMap.containsKey( resId ) ){
						templateCount = ( Long )resourceMap.get( resId );
					}
					JSONObject templatesCount = new JSONObject();
					templatesCount.put( "associated_templates_count", templateCount );
					entityJSON.merge( templatesCount );
				}
			}
		}
	}
}
