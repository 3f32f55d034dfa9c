package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.InstanceRelationshipRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler for association instance records, each row linking one source and one destination
 * instance. Most methods depend on whether the request came through the source or the destination
 * side.
 */
public class InstanceRelationshipHandler extends DynamicEntityHandler {
    // constants
    private static final Logger LOGGER = Logger.getLogger(InstanceRelationshipHandler.class.getName());

    public InstanceRelationshipHandler(Entity entity) {
        super(entity);
    }

    /**
     {@inheritDoc}
     This method modifies the criteria for reference entity allowed values by applying association relationship rules.
     The method checks source/destination field cardinality and adjusts the criteria accordingly. Unless the operation
     is an update, it invokes `applyCardinalityCriteriaForAllowedValues`

     @param baseCrit The base criteria to be modified.
     @param referEnt The referenced entity.
     @param id The ID of the referencing entity.
     @param referringField The field that references the entity.
     @param referEntData The data of the referenced entity.
     @param currentValueInDB The old value of the referencing field.
     @param joins The list of joins to be applied.
     @param apiRequest The APIRequest object containing request information.
     @return A modified criteria applied with desired join clause and with addition criteria for cardinality.
     @throws Exception If an error occurs during the operation.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField,
                                                                 Object referEntData, Object currentValueInDB, ArrayList<Join> joins,
                                                                 APIRequest apiRequest) throws Exception {
        String sourceFieldName = AssociationUtil.getInstance().getSourceFieldName(entity);
        String destinationFieldName = AssociationUtil.getInstance().getDestinationFieldName(entity);
        String sourceColumnName = AssociationUtil.getInstance().getSourceColumnName(entity);
        String destinationColumnName = AssociationUtil.getInstance().getDestinationColumnName(entity);

        // Only the source and destination fields are filtered. Any other referring field gets
        // baseCrit back unchanged.
        if ((sourceFieldName.equals(referringField.getName())) || destinationFieldName.equals(referringField.getName())) {

            if (apiRequest.navigationInfo.getParentId() != null && "association".equals(SDModuleUtil.getModuleDetails(apiRequest.navigationInfo.getParentEntity().getName()).getCategoryName())) {  //When an association entity is a parent filtering of source and destination allowed values based upon the source and destination parent should not be performed.
                return baseCrit;
            }

            // The parent id of this navigation info is used as the parent instance in every
            // criterion below, whichever side it sits on.
            NavigationInfo info = AssociationUtil.getInstance().getAssociationEntityReferringNavInfo(apiRequest.navigationInfo);
        	Long sourceInstanceId = info.getParentId();
            ModuleRelationship moduleRelationshipbean = AssociationUtil.getInstance().getModuleRelationshipBeanFromNavInfo(info);

            Boolean fromSource = AssociationUtil.getInstance().isSource(moduleRelationshipbean, info.getRefField());

            String columnName = fromSource ? sourceColumnName : destinationColumnName;
            
            Rule rule = null;
            Criteria referEntityCriteria = null;
            
            DefaultEntityHandler refEntHandler = (DefaultEntityHandler)referEnt.getHandlerInstance();

            // Source criteria narrow the source field only when the request comes from the
            // destination side, unless supportBothSourceAndDestinationCriteria returns true. The
            // destination branch mirrors this.
            if (sourceFieldName.equals(referringField.getName()) && moduleRelationshipbean.getSourceCriteria() != null && moduleRelationshipbean.getSourceCriteria() != JSONObject.NULL) {
                if (fromSource == false || supportBothSourceAndDestinationCriteria()) {
                    JSONArray ruleObj = moduleRelationshipbean.getSourceCriteria();
                    rule = RuleParser.getRule(ruleObj, new EntityRuleValidator(referEnt, null));
                    // A rule that parses to null adds no criterion.
                    if (rule != null) {
                        referEntityCriteria = refEntHandler.getCriteria(rule, null);
                    }
                }
            } else if (destinationFieldName.equals(referringField.getName()) && moduleRelationshipbean.getDestinationCriteria() != null && moduleRelationshipbean.getDestinationCriteria() != JSONObject.NULL
                    && (fromSource == true || supportBothSourceAndDestinationCriteria())) {
                JSONArray ruleObj = moduleRelationshipbean.getDestinationCriteria();
                rule = RuleParser.getRule(ruleObj, new EntityRuleValidator(referEnt, null));
                if (rule != null) {
                    referEntityCriteria = refEntHandler.getCriteria(rule, null);
                }
            }

            Criteria entityCriteria = null;
            // This applies only when both modules keep their identifiers in the same table and the
            // parent's column name equals the referenced identifier column.
            if(Entity.getByName(moduleRelationshipbean.getSourceModule().getString("name")).getIdentifierField().getTableName().equals(Entity.getByName(moduleRelationshipbean.getDestinationModule().getString("name")).getIdentifierField().getTableName()) && columnName.equals(referEnt.getIdentifierField().getColumnName()))
            {
                // exclude the source instance itself when both modules share the same table
                Criteria criteria = new Criteria(Column.getColumn(referEnt.getIdentifierField().getTableName(), referEnt.getIdentifierField().getColumnName()), sourceInstanceId, QueryConstants.NOT_EQUAL);
                entityCriteria = SDPAPIUtil.mergeCriteria(entityCriteria, criteria);
            }
        	
            Criteria selfAssociationCri=null;
            
            // If either module is the other's parent or child module, the parent instance is kept
            // out of the opposite-side field, so an instance cannot be linked to itself through
            // the hierarchy.
            List<Long>sourceHierarchyModules = AssociationUtil.getInstance().getParentAndChildModules(moduleRelationshipbean.getSourceModuleID());
            List<Long>destinationHierarchyModules = AssociationUtil.getInstance().getParentAndChildModules(moduleRelationshipbean.getDestinationModuleID());
            
            
            if(sourceHierarchyModules.contains(moduleRelationshipbean.getDestinationModuleID()) || destinationHierarchyModules.contains(moduleRelationshipbean.getSourceModuleID()))
            {
            	if((fromSource == true && destinationFieldName.equals(referringField.getName())) || (fromSource == false && sourceFieldName.equals(referringField.getName())))
            	{
            		selfAssociationCri = new Criteria(Column.getColumn(referEnt.getIdentifierField().getTableName(), referEnt.getIdentifierField().getColumnName()), sourceInstanceId, QueryConstants.NOT_EQUAL);
            	}
            }
            
            // For an update no cardinality criterion is built, so none of the cardinality joins is
            // added to joins either.
            Criteria cardinalityCri = apiRequest.operation.equals(EntityOperation.UPDATE) ? null : applyCardinalityCriteriaForAllowedValues(moduleRelationshipbean, sourceInstanceId, referEnt, referringField, columnName, joins);

            baseCrit = SDPAPIUtil.mergeCriteria(baseCrit, cardinalityCri);
            
            baseCrit = SDPAPIUtil.mergeCriteria(baseCrit, entityCriteria);

            // Only the rule-derived criterion is merged with the extra flag set to true. The
            // others use the two-argument form.
            baseCrit = SDPAPIUtil.mergeCriteria(baseCrit, referEntityCriteria, true);
            
            baseCrit = SDPAPIUtil.mergeCriteria(baseCrit, selfAssociationCri);
            
            // This join is added for every source or destination lookup, including updates, where
            // no cardinality join is added.
            AssociationUtil.getInstance().addJoinsForUDFTable(referEnt, joins);
        }
        return baseCrit;
    }

    //this method uses referringColumn as source or destination based on the get allowed value different module can also get allowed values
    protected Criteria applyCardinalityCriteriaForAllowedValues(ModuleRelationship moduleRelationshipBean, Long sourceInstanceId, Entity refEnt, Field referringField, String referringColumn, ArrayList<Join> joins) throws Exception {
        String cardinality = moduleRelationshipBean.getCardinality();
        String tableName = moduleRelationshipBean.getTableName();
        Boolean isSelfAssociation=moduleRelationshipBean.getSourceModuleID().equals(moduleRelationshipBean.getDestinationModuleID());
        String sourceColumnName = AssociationUtil.getInstance().getSourceColumnName(entity);
        String destinationColumnName = AssociationUtil.getInstance().getDestinationColumnName(entity);
        String identifierColumnName= AssociationUtil.getInstance().getIdentifierColumnName(entity);

        // Cardinality is stored from the source's view. When the parent sits in the destination
        // column it is inverted, so each branch below reads it from the parent's side.
        if (destinationColumnName.equals(referringColumn)) {
            cardinality = AssociationUtil.getInstance().getInverseCardinality(cardinality);
        }
        ForeignKeyDefinition fkDef = null;
        // A failed lookup is only logged. fkDef then stays null, and no relationship-id filter is
        // added anywhere below, so rows of every relationship sharing this table are counted.
        try {
            fkDef = QueryConstructor.getSuitableFK("ModuleRelationship",tableName);
        }
        catch (DataAccessException e)
        {
            LOGGER.info(e.getMessage());
        }
        // One-to-one: if the parent already has a row in this table, the returned criterion
        // compares the referenced identifier with null in place of a join. Otherwise candidates
        // are matched against this table through the opposite column, so ones already linked can
        // be told apart.
        if ("one_to_one".equals(cardinality)) {
            String destColName = destinationColumnName.equals(referringColumn) ? sourceColumnName : destinationColumnName;

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, identifierColumnName));

            Criteria cardinalityCri = new Criteria(Column.getColumn(tableName, referringColumn), sourceInstanceId, QueryConstants.EQUAL);

            // In a self association the parent may sit in either column, so both columns are
            // checked for it.
            if(isSelfAssociation)
            	cardinalityCri = SDPAPIUtil.mergeCriteria(cardinalityCri, new Criteria(Column.getColumn(tableName, destColName), sourceInstanceId, QueryConstants.EQUAL),false);
            if (fkDef != null) {
                // The first column of the foreign key is taken as the column holding the
                // relationship id.
                String moduleRelCol = (String) fkDef.getFkColumns().get(0);
                Criteria moduleRelCri = new Criteria(Column.getColumn(tableName, moduleRelCol), moduleRelationshipBean.getId(), QueryConstants.EQUAL);
                cardinalityCri = SDPAPIUtil.mergeCriteria(cardinalityCri, moduleRelCri);
            }
            selectQuery.setCriteria(cardinalityCri);

            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                return new Criteria(Column.getColumn(refEnt.getIdentifierField().getTableName(), refEnt.getIdentifierField().getColumnName()), null, QueryConstants.EQUAL);
            } else {
                Column baseColumn = Column.getColumn(refEnt.getIdentifierField().getTableName(), refEnt.getIdentifierField().getColumnName());
                Column destColumn = Column.getColumn(tableName, destColName);
                Criteria criteria = new Criteria(baseColumn, destColumn, QueryConstants.EQUAL);
                if (isSelfAssociation) {
                    Column srcColumn = Column.getColumn(tableName, referringColumn);
                    criteria = SDPAPIUtil.mergeCriteria(criteria, new Criteria(baseColumn, srcColumn, QueryConstants.EQUAL), false);
                }
                if (fkDef != null) {
                    String moduleRelCol = (String) fkDef.getFkColumns().get(0);
                    Criteria moduleRelCri = new Criteria(Column.getColumn(tableName, moduleRelCol), moduleRelationshipBean.getId(), QueryConstants.EQUAL);
                    criteria = SDPAPIUtil.mergeCriteria(criteria, moduleRelCri);
                }
                // The join is appended to the caller's list. The returned criterion on this
                // table's identifier depends on that join being in the query.
                Join associationJoin = new Join(refEnt.getIdentifierField().getTableName(), tableName, criteria, Join.LEFT_JOIN);
                joins.add(associationJoin);
                return new Criteria(Column.getColumn(tableName, identifierColumnName), null, QueryConstants.EQUAL);
            }
        } else if ("one_to_many".equals(cardinality)) {
            // One-to-many: when the field being filled is the parent's own column, there is no
            // limit and null is returned. Otherwise candidates are checked against the other
            // column, because each of them may be linked only once.
            if (referringColumn.equals(referringField.getColumnName())) {
                return null;
            } else {
                String destColName = destinationColumnName.equals(referringColumn) ? sourceColumnName : destinationColumnName;
                Column baseColumn = Column.getColumn(refEnt.getIdentifierField().getTableName(), refEnt.getIdentifierField().getColumnName());
                Column destColumn = Column.getColumn(tableName, destColName);
                Criteria criteria = new Criteria(baseColumn, destColumn, QueryConstants.EQUAL);
                if (isSelfAssociation) {
                    Column srcColumn = Column.getColumn(tableName, referringColumn);
                    Criteria selfAssociationCri = new Criteria(baseColumn, srcColumn, QueryConstants.EQUAL);
                    // In a self association a candidate can also appear in the parent's column of
                    // a row whose other column holds this parent. That row is included as well.
                    selfAssociationCri = SDPAPIUtil.mergeCriteria(selfAssociationCri, new Criteria(destColumn, sourceInstanceId, QueryConstants.EQUAL), true);
                    criteria = SDPAPIUtil.mergeCriteria(criteria, selfAssociationCri, false);
                }
                if (fkDef != null) {
                    String moduleRelCol = (String) fkDef.getFkColumns().get(0);
                    Criteria moduleRelCol1 = new Criteria(Column.getColumn(tableName, moduleRelCol), moduleRelationshipBean.getId(), QueryConstants.EQUAL);
                    criteria = SDPAPIUtil.mergeCriteria(criteria, moduleRelCol1);
                }
                Join associationJoin = new Join(refEnt.getIdentifierField().getTableName(), tableName, criteria, Join.LEFT_JOIN);
                joins.add(associationJoin);
                return new Criteria(Column.getColumn(tableName, identifierColumnName), null, QueryConstants.EQUAL);
            }
        } else if ("many_to_one".equals(cardinality)) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, identifierColumnName));

            Criteria cardinalityCri = new Criteria(Column.getColumn(tableName, referringColumn), sourceInstanceId, QueryConstants.EQUAL);
                if (fkDef != null) {
                    String moduleRelCol = (String) fkDef.getFkColumns().get(0);
                    Criteria moduleRelCri = new Criteria(Column.getColumn(tableName, moduleRelCol), moduleRelationshipBean.getId(), QueryConstants.EQUAL);
                    cardinalityCri = SDPAPIUtil.mergeCriteria(cardinalityCri, moduleRelCri);
                }
            selectQuery.setCriteria(cardinalityCri);

            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty())//sourceInstanceId already associated with some other record
            {
                return new Criteria(Column.getColumn(refEnt.getIdentifierField().getTableName(), refEnt.getIdentifierField().getColumnName()), null, QueryConstants.EQUAL);
            } else {
                // Without a self association nothing limits the candidates once the parent is
                // still free, so null is returned and no join is added.
                if (isSelfAssociation) {
                    Column baseColumn = Column.getColumn(refEnt.getIdentifierField().getTableName(), refEnt.getIdentifierField().getColumnName());
                    Column destColumn = Column.getColumn(tableName,referringColumn);
                    Criteria criteria = new Criteria(baseColumn, destColumn, QueryConstants.EQUAL);
                    criteria=SDPAPIUtil.mergeCriteria(criteria, new Criteria(Column.getColumn(tableName,destinationColumnName.equals(referringColumn) ? sourceColumnName : destinationColumnName), sourceInstanceId,QueryConstants.EQUAL),true);
                    Join associationJoin = new Join(refEnt.getIdentifierField().getTableName(), tableName, criteria, Join.LEFT_JOIN);
                    joins.add(associationJoin);
                    return new Criteria(Column.getColumn(tableName, identifierColumnName), null, QueryConstants.EQUAL);
                }
                return null;
            }
        }
        else { //many to many
            String colName = referringField.getColumnName();
            // Many-to-many: only the parent's own column being filled needs no limit. Otherwise
            // only candidates already linked to this same parent are singled out, through
            // sourceCri.
            if ((referringColumn.equals(colName)))
                return null;
            else {
                Boolean commonTableNameUsed = AssociationUtil.getInstance().getTableNameForAssociationMapping(moduleRelationshipBean) != null;
                Column baseColumn = Column.getColumn(refEnt.getIdentifierField().getTableName(), refEnt.getIdentifierField().getColumnName());
                // The referring field's column is used as a column of the relationship table here.
                Column destColum = Column.getColumn(tableName, colName);
                Criteria criteria = new Criteria(baseColumn, destColum, QueryConstants.EQUAL);

                Criteria sourceCri = new Criteria(Column.getColumn(tableName, referringColumn), sourceInstanceId, QueryConstants.EQUAL);

                criteria = SDPAPIUtil.mergeCriteria(criteria, sourceCri, true);

                // When the table is shared or the association is self-referencing, a link may have
                // been stored in the reverse direction. Rows with the parent in the candidate's
                // column are matched too.
                if (commonTableNameUsed || isSelfAssociation) {// for the same table name (common or custom table name), recursive case
                    Column srcColumn = Column.getColumn(tableName, referringColumn);
                    Criteria inverseCri = new Criteria(baseColumn, srcColumn, QueryConstants.EQUAL);

                    Criteria inverSourceCri = new Criteria(Column.getColumn(tableName, colName), sourceInstanceId, QueryConstants.EQUAL);

                    inverseCri = SDPAPIUtil.mergeCriteria(inverseCri, inverSourceCri, true);

                    criteria = SDPAPIUtil.mergeCriteria(criteria, inverseCri, false);
                }
                Join associationJoin = new Join(refEnt.getIdentifierField().getTableName(), tableName, criteria, Join.LEFT_JOIN);
                joins.add(associationJoin);
                return new Criteria(Column.getColumn(tableName, identifierColumnName), null, QueryConstants.EQUAL);
            }
        }
    }

    /**
     {@inheritDoc}
     This method propagates the history of an operation to the parent entity in the case of an association entity. If the
     entity is the association instance entity, it propagates the history to the source and destination entities.

     @param id The ID of the entity.
     @param operation The operation being performed (add, edit, or delete).
     @param desc The description of the history.
     @param childDO The DataObject of the child entity.
     @param info The navigation information.
     @param historyDiffValues The list of historical field differences.
     @param partialObj The partial entity bean object.
     @param entityIDMap The entity ID map.
     @param additionalInfo The additional information.
     @throws Exception If an error occurs during the operation.
     */
    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap,JSONObject additionalInfo) throws Exception {
    	Long modRelId = SDModuleUtil.getEntityID(entity.getName());
		ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(modRelId);
		
		Boolean fromSource = AssociationUtil.getInstance().isSource(moduleRelationshipBean, info.getRefField());
		String sourceFieldName = AssociationUtil.getInstance().getSourceFieldName(entity);
		String destinationFieldName = AssociationUtil.getInstance().getDestinationFieldName(entity);
		String sourceColumnName = AssociationUtil.getInstance().getSourceColumnName(entity);
		String destinationColumnName = AssociationUtil.getInstance().getDestinationColumnName(entity);
		
		Entity srcEntity =Entity.getByName(moduleRelationshipBean.getSourceModule().getString("name"));
		Entity destEntity =Entity.getByName(moduleRelationshipBean.getDestinationModule().getString("name"));
	
		Field srcModPkField = ((DefaultEntityHandler) srcEntity.getHandlerInstance()).getPrimaryField(srcEntity);
	 	Field destModPkField = ((DefaultEntityHandler) destEntity.getHandlerInstance()).getPrimaryField(destEntity);
	
	 	String srcModPk = srcModPkField == null ? AssociationUtil.getInstance().getNameField(srcEntity) : srcModPkField.getName();
	 	String destModPk = destModPkField == null ? AssociationUtil.getInstance().getNameField(destEntity) : destModPkField.getName();
		
		String tableName = moduleRelationshipBean.getTableName();
		
		// childDO must hold a row of the relationship's table; only its first row is read, for the
		// two end ids.
		Row row = childDO.getFirstRow(tableName);
		Long srcId = row.getLong(sourceColumnName);
		Long destId = row.getLong(destinationColumnName);
		
		// For custom associations the direction is taken from which stored id equals the parent
		// id, not from the ref field. A parent id that matches neither srcId nor destId is handled
		// as the destination side.
		if(AssociationUtil.getInstance().isCustomAssociation(moduleRelationshipBean)) {
			fromSource = info.getParentId().equals(srcId);
		}
		EntityBeanObject parentBean = info.getParentBean();
		
		Object srcValue=null;
		Object destValue=null;
		
		// After either branch, srcValue holds the display value of the parent the request came
		// through and destValue the one for the other end. The parent's value is cached on the
		// parent bean as pkValue, so later calls for the same parent reuse it instead of loading
		// it again.
		if(!parentBean.has("pkValue"))
		{
			srcValue = fromSource ? AssociationUtil.getInstance().getPartialFieldDataAndGetPKValue(srcEntity, srcId, srcModPk, entity) : AssociationUtil.getInstance().getPartialFieldDataAndGetPKValue(destEntity, destId, destModPk, entity);
			destValue = fromSource ? AssociationUtil.getInstance().getPartialFieldDataAndGetPKValue(destEntity, destId, destModPk, entity) : AssociationUtil.getInstance().getPartialFieldDataAndGetPKValue(srcEntity, srcId, srcModPk, entity);
			parentBean.put("pkValue", srcValue);
		}
		else
		{
			// From the destination side this branch first fills the values in source/destination
			// order. The swap below turns them back into parent-side/other-side order, matching
			// the first branch.
			srcValue = fromSource ? parentBean.get("pkValue") : AssociationUtil.getInstance().getPartialFieldDataAndGetPKValue(srcEntity, srcId, srcModPk, entity);
			destValue = fromSource ? AssociationUtil.getInstance().getPartialFieldDataAndGetPKValue(destEntity, destId, destModPk, entity) : parentBean.get("pkValue");
			
			if(!fromSource){
				Object temp = srcValue;
				srcValue = destValue;
				destValue = temp;
			}
		}
		
		// Field names are swapped the same way, so from here on sourceFieldName names the parent's
		// own field and destinationFieldName names the other end's field.
		if(!fromSource){
			String  tempFieldName = sourceFieldName;
			sourceFieldName = destinationFieldName;
			destinationFieldName = tempFieldName;
		}
		
		EntityBeanObject srcTempBean = EntityBeanUtil.getTempObject(entity, (Long) id);
		if ("add".equals(operation)) {
			srcTempBean = fillDiffForAddOperation(childDO, srcTempBean);
		}
		// The clone is made before either side's value is put, so each bean carries exactly one of
		// the two end values.
		EntityBeanObject destTempBean = (EntityBeanObject)srcTempBean.clone();
		
		srcTempBean.put(sourceFieldName,srcValue);
		destTempBean.put(destinationFieldName,destValue);
		
		// For add and delete, both lists are the caller's own list. Only edit builds separate
		// copies, because each side gets a different extra diff appended.
		List<FieldDiff> srcHistoryDiff = historyDiffValues;
		List<FieldDiff> destHistoryDiff = historyDiffValues;
		
		if("edit".equals(operation))
        {
			// The old value is null, so the edit entry records only the current value of each end.
			FieldDiff srcDiff = new FieldDiff(sourceFieldName, null,srcValue);
			FieldDiff destDiff = new FieldDiff(destinationFieldName, null, destValue);

			srcHistoryDiff = new ArrayList<>();
			destHistoryDiff = new ArrayList<>();
			
			srcHistoryDiff.addAll(historyDiffValues);
			srcHistoryDiff.add(destDiff);
			
			destHistoryDiff.addAll(historyDiffValues);
			destHistoryDiff.add(srcDiff);
        }
		
		// The first history entry goes to the parent the request came through. It carries the
		// other end's value (destTempBean, destDiff), so the parent's history names what it was
		// linked to.
		super.propagateHistoryToParent(id, operation, desc,childDO,info, srcHistoryDiff, destTempBean,entityIDMap,additionalInfo);
		
		Entity parentEntity = getDestinationEntity(info);
		// entityIDMap is changed for the caller: the parent's entry is removed and the other end's
		// entity is mapped to its instance id before the second propagation.
		entityIDMap.remove(info.getParentEntity().getName());
		Long parentInstanceId = fromSource ? destId : srcId;
		entityIDMap.put(parentEntity.getName(), parentInstanceId);
		NavigationInfo navigationInfo = new NavigationInfo(parentEntity,parentInstanceId ,info.getRefField(),info);

		// The second entry goes to the other end of the link. It carries the parent's value
		// (srcTempBean, srcDiff), so both linked records show the association.
		super.propagateHistoryToParent(id, operation, desc,childDO,navigationInfo, destHistoryDiff, srcTempBean,entityIDMap,additionalInfo);
    }

    /**
     * Returns the destination entity of the given navigation info
     * @param info the navigation info
     * @return the destination entity
     * @throws Exception if an error occurs
     */
    private Entity getDestinationEntity(NavigationInfo info) throws Exception {
        // Direction here comes from the ref field alone. The returned entity is what the other
        // side's field refers to.
        Field field = info.getRefField();
        Boolean fromSource = AssociationUtil.getInstance().isSource(AssociationUtil.getInstance().getModuleRelationshipBeanFromRefField(field), field);
        String sourceFieldName = AssociationUtil.getInstance().getSourceFieldName(entity);
        String destinationFieldName = AssociationUtil.getInstance().getDestinationFieldName(entity);

        return EntityFields.getFieldByName(field.getRefEntity(), fromSource ? destinationFieldName : sourceFieldName).getRefEntity();
    }

    /**
     {@inheritDoc}
     Specifies that the current handler should fetch fields from the database.
     */
    @Override
    public boolean fetchFieldsFromDB(String module) {
        return true;
    }

    /**
     {@inheritDoc}
     This method generates the metainfo JSONObject for a given APIRequest, including information about the source and
     destination entities, as well as any relevant filter fields and destination metainfo. It also removes certain fields
     that are not relevant based on the source or destination direction.
     @param apiRequest the APIRequest object containing information about the current request
     @return a JSONObject containing the generated metainfo for the current request
     @throws Exception if an error occurs during generation
     */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metainfo = super.getMetaInfoFor(apiRequest);
        NavigationInfo associationNavInfo = AssociationUtil.getInstance().getAssociationEntityReferringNavInfo(apiRequest.navigationInfo);

        String sourceFieldName = AssociationUtil.getInstance().getSourceFieldName(entity);
        String destinationFieldName = AssociationUtil.getInstance().getDestinationFieldName(entity);

        if (associationNavInfo != null)//associationNavInfo will be null when the field (source/destination) is available for shared entity in any other additional field.
        {
            ModuleRelationship bean = AssociationUtil.getInstance().getModuleRelationshipBeanFromRefField(associationNavInfo.getRefField());
            String displayName = bean.getSourceDisplayName();
            Boolean fromSource = AssociationUtil.getInstance().isSource(bean, associationNavInfo.getRefField());

            // The other end's filters are always exposed under destination_filter. From the
            // destination side the source_filter definition is copied there, and source_filter is
            // removed in every case.
            if (fromSource && metainfo.getJSONObject("fields").has("destination_filter")) {
                metainfo.getJSONObject("fields").put("destination_filter", constructFilterField(bean, "destination_filter"));
            } else if (!fromSource && metainfo.getJSONObject("fields").has("source_filter")) {
                metainfo.getJSONObject("fields").put("destination_filter", constructFilterField(bean, "source_filter"));
            }
            metainfo.getJSONObject("fields").remove("source_filter");

            String destinationFieldFromSource = fromSource ? destinationFieldName : sourceFieldName;

            // The other end's field must be present in fields; its metainfo feeds
            // destination_fields and lookup_entity.
            metainfo.getJSONObject("fields").put("destination_fields", constructDestinationMetainfoField(metainfo.getJSONObject("fields").getJSONObject(destinationFieldFromSource)));
            String refEntityName = metainfo.getJSONObject("fields").getJSONObject(destinationFieldFromSource).getString("lookup_entity");
            String primaryField = SDModuleUtil.getModuleDetails(refEntityName).getPrimaryField();
            if (primaryField == null) {
                primaryField = AssociationUtil.getInstance().getNameField(Entity.getByName(refEntityName));
            }
            // Falls back to "name" when the module has neither a primary field nor a name field.
            metainfo.put("primary_field", primaryField == null ? "name" : primaryField);
            metainfo.put("destination_field_name", destinationFieldFromSource);

            // Cardinality and display name are reported from the side the request came from.
            if (!fromSource) {
                metainfo.put("cardinality", AssociationUtil.getInstance().getInverseCardinality(bean.getCardinality()));
                displayName = bean.getDestinationDisplayName();
            } else {
                metainfo.put("cardinality", bean.getCardinality());
            }

            // The parent's own side field is removed, since it always equals the parent.
            metainfo.getJSONObject("fields").remove(fromSource ? sourceFieldName : destinationFieldName);
            metainfo.put("display_name", displayName);
            metainfo.put("display_key", displayName);
        }
        // During import, source and destination are marked mandatory whether or not the request
        // came through a parent.
        String contextParam = apiRequest != null && apiRequest.inputData.getContextParam() != null ? apiRequest.inputData.getContextParam() : null;
        if (contextParam != null && "import".equals(contextParam)) {
            if (metainfo.getJSONObject("fields").optJSONObject("source") != null) {
                metainfo.getJSONObject("fields").getJSONObject("source").put("mandatory", true);
            }
            if (metainfo.getJSONObject("fields").optJSONObject("destination") != null) {
                metainfo.getJSONObject("fields").getJSONObject("destination").put("mandatory", true);
            }
        }

        return metainfo;
    }

    /**
     * Constructs a JSONArray of source or destination filter fields with additional information.
     *
     * @param bean The ModuleRelationship bean containing filter information.
     * @param filter A string indicating whether to retrieve "source_filter" or "destination_filter" fields.
     * @return A JSONArray containing the names, display names, and hrefs of the requested filter fields.
     * @throws Exception if an error occurs during the retrieval or processing of field data.
     */
    private JSONArray constructFilterField(ModuleRelationship bean, String filter) throws Exception {
        // Each filter entry must be a JSON object with a "name". If the module has no field of
        // that name, the name doubles as the display name.
        JSONArray filterArray = new JSONArray(bean.optString(filter));
        JSONArray filterField = new JSONArray();
        filterArray.forEach(filterObj -> {
            JSONObject filterObjJson = (JSONObject) filterObj;
            String filterName = filterObjJson.getString("name");
            String displayName = null;
            String href = null;
            if ("source_filter".equals(filter)) {
                SDModule moduleDetail = SDModuleUtil.getModuleDetails(bean.getSourceModuleID());
                Entity entity = Entity.getByName(moduleDetail.getName());
                href = entity.getPath()+"/"+filterName;
                Field field = EntityFields.getFieldByName(entity, filterName);
                if (field == null){
                    displayName = filterName;
                }  else {
                    displayName = field.getDisplayValue();
                }
            } else {
                SDModule moduleDetail = SDModuleUtil.getModuleDetails(bean.getDestinationModuleID());
                Entity entity = Entity.getByName(moduleDetail.getName());
                href = entity.getPath()+"/"+filterName;
                Field field = EntityFields.getFieldByName(entity, filterName);
                if (field == null){
                    displayName = filterName;
                }  else {
                    displayName = field.getDisplayValue();
                }
            }
            filterField.put(new JSONObject().put("name",filterName).put("display_name",displayName).put("href",href));
        });

        return filterField;
    }

    /**
     * Constructs a JSONObject representing the metadata for the destination fields.
     *
     * @param destination The JSONObject representing the destination field.
     * @return A JSONObject containing the metadata of the destination field.
     * @throws Exception If an error occurs during the construction of the destination metadata.
     */
    protected JSONObject constructDestinationMetainfoField(JSONObject destination) throws Exception {
        JSONObject destinationMetainfo = new JSONObject();
        SDModule moduleDetail = SDModuleUtil.getModuleDetails(destination.getString("lookup_entity"));
        Entity entity = Entity.getByName(moduleDetail.getName());
        List<Field> parFields = EntityFields.getPartialFields(entity);
        Field inactiveField = APIFrameworkUtil.getInactiveField(entity);
        // The inactive field and UDF holders themselves are skipped. A dynamic field with a holder
        // is emitted under the holder's name, with the holder's fields trimmed to that one field.
        for (Field field : parFields) {
            JSONObject fieldObj = null;
            if (!field.equals(inactiveField) && !field.isUDFFieldHolder()) {
                if (field.isDynamicField() && ((DynamicField) field).getUdfHolder() != null) {
                    Field udfHolder = ((DynamicField) field).getUdfHolder();
                    fieldObj = getFieldObject(udfHolder, false, null, APIContext.getAPIRequest(), null, null);
                    fieldObj.getJSONObject("fields").keySet().removeIf(key -> !key.equals(field.getName()));
                    destinationMetainfo.put(udfHolder.getName(), fieldObj);
                    continue;
                }
                fieldObj = this.getFieldObject(field, false, null, APIContext.getAPIRequest(), null, null);
                destinationMetainfo.put(field.getName(), fieldObj);
            }
        }
        return destinationMetainfo;
    }

    /**
     * Determines if the given AuthInfo object is authorized to perform the requested operation.
     *
     * @param info The AuthInfo object containing information about the authentication and authorization context.
     * @param definedRoles The JSONArray of defined roles.
     * @param eob The entity bean object being authorized.
     * @param apiRequest The APIRequest object containing information about the API request.
     * @return True if the operation is authorized, false otherwise.
     * @throws Exception if an error occurs during the authorization check.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        if (apiRequest.requestPolicy.skipAuthorization || apiRequest.navigationInfo == null) {
            return true;
        }

        ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(SDModuleUtil.getEntityID(entity.getName()));

        if(moduleRelationshipBean.isNotActive())
            return false;

        // Direction is taken from info.parentInfo here, not from apiRequest.navigationInfo.
        NavigationInfo associationNavInfo = AssociationUtil.getInstance().getAssociationEntityReferringNavInfo(info.parentInfo);
        Boolean fromSource = AssociationUtil.getInstance().isSource(moduleRelationshipBean, associationNavInfo.getRefField());
        String sourceFieldName = AssociationUtil.getInstance().getSourceFieldName(entity);
        String destinationFieldName = AssociationUtil.getInstance().getDestinationFieldName(entity);

        Entity destEnt = fromSource ? Entity.getByName(moduleRelationshipBean.getDestinationModule().getString("name")) : Entity.getByName(moduleRelationshipBean.getSourceModule().getString("name"));
        EntityOperation originalOperation = apiRequest.operation;

        EntityBeanObject destinationEob = AssociationUtil.getInstance().getDestinationBean(apiRequest.entity,apiRequest.operation,moduleRelationshipBean,eob,fromSource,info);

        // apiRequest.operation is switched to UPDATE while the other end is checked and set back
        // on both return paths below, because linking is treated as editing the other record.
        apiRequest.operation = EntityOperation.UPDATE;
        Operation destOper = SDPAPIUtil.getEntityOperation(destEnt, "edit");
        if (destOper == null) {
            // The registry's modules (a request) name their edit "update".
            destOper = SDPAPIUtil.getEntityOperation(destEnt, "update");
        }

        // The other end's module must define an edit operation. Without one the request fails
        // with 4007 instead of being denied.
        if (destOper == null) {
            throw new SDPAPIException(4007);
        }

        // An empty role list is passed on as null.
        JSONArray destRoles = (destOper.getRoles() == null || destOper.getRoles().isEmpty()) ? null : new JSONArray(destOper.getRoles());

        AuthInfo destInfo = SDPAPIUtil.getAuthInfoForCustomOperation(destEnt, EntityOperation.UPDATE, null, null, false);
        destInfo.oldBean=destinationEob;

        // The two branches below replace destInfo entirely, so the oldBean set above is dropped
        // for link and GET-list requests.
        if(info.isFromLinks()){
            destInfo = new AuthInfo(destEnt, info.originalEntityOperation.equals(EntityOperation.GET) ? info.originalEntityOperation : EntityOperation.UPDATE , true);
        }
        if (info.originalEntityOperation.equals(EntityOperation.GET) && (info.isGetList || info.operationName != null)) {
            destInfo = new AuthInfo(destEnt, EntityOperation.GET, false);
        }
        // The other end is checked on its own, without walking to its parent.
        destInfo.checkParent=false;
        if (!isAuthForDestinationModule(destEnt, destInfo, destRoles, apiRequest)) {
            apiRequest.operation = originalOperation;
            return false;
        }


        apiRequest.operation = originalOperation;

        // Allowed values for the parent's own side field are denied, because that side is always
        // the parent itself.
        if (apiRequest.operation.equals(EntityOperation.GET) && "allowed_values".equals(apiRequest.convenienceOperationName)) {
            if (sourceFieldName.equals(apiRequest.navigationInfo.getRefField().getName()) && fromSource) {
                return false;
            }
            if (destinationFieldName.equals(apiRequest.navigationInfo.getRefField().getName()) && !fromSource) {
                return false;
            }
        }
        // Adding or removing an association is checked against the parent as an update.
        EntityOperation infoOriginalOperation = info.originalEntityOperation;
        if(info.originalEntityOperation.equals(EntityOperation.ADD) || info.originalEntityOperation.equals(EntityOperation.DELETE) ){
            info.originalEntityOperation = EntityOperation.UPDATE;
        }
        boolean isAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);
        info.originalEntityOperation = infoOriginalOperation;

        return isAuth;
    }

    /**
     * Generates a filter criteria based on the provided NavigationInfo and ModuleRelationship bean information.
     *
     * @param sq         The SelectQuery object to build upon.
     * @param input      The ListInfo object containing additional information for filtering.
     * @param navigationInfo  The NavigationInfo object containing the current navigation information.
     * @return A Criteria object representing the filter criteria, or null if no criteria is needed.
     * @throws RuntimeException if an error occurs during the filtering process.
     */
    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
    	Long sourceInstanceId = navigationInfo.getParentId();
    	String sourceColumnName = AssociationUtil.getInstance().getSourceColumnName(entity);
        String destinationColumnName = AssociationUtil.getInstance().getDestinationColumnName(entity);

        Criteria filterCriteria = null;

        // Without a parent id no filter is applied and all rows are listed.
        if(sourceInstanceId != null) {
        	ModuleRelationship bean;
        	Boolean fromSource;
        	try {
                bean = AssociationUtil.getInstance().getModuleRelationshipBeanFromRefField(navigationInfo.getRefField());
                fromSource = AssociationUtil.getInstance().isSource(bean, navigationInfo.getRefField());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
        	String tableName = bean.getTableName();
        	String columnName = fromSource ? sourceColumnName : destinationColumnName;

            Boolean isCommonTableUsed = false;
            try {
                isCommonTableUsed = AssociationUtil.getInstance().isFieldSharable(bean);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // On a shared table the parent may sit in either column, so both columns are checked
            // for it.
            if(isCommonTableUsed) {
                filterCriteria = new Criteria(Column.getColumn(tableName, sourceColumnName), sourceInstanceId,QueryConstants.EQUAL);
                filterCriteria = filterCriteria.or(new Criteria(Column.getColumn(tableName, destinationColumnName), sourceInstanceId,QueryConstants.EQUAL));

                ForeignKeyDefinition fkDef = null;
                try {
                    fkDef = QueryConstructor.getSuitableFK("ModuleRelationship",tableName);
                }
                catch (DataAccessException e)
                {
                    LOGGER.info(e.getMessage());
                }

                // A filter_by named get_all_association drops the relationship-id restriction, so
                // rows of every relationship stored in the shared table are listed.
                boolean getAllAssociation = false;

                if(input!= null && input.getFilterBy() != null){
                    JSONObject filterBy = new JSONObject(input.getFilterBy());
                    if(filterBy.has("name") && filterBy.getString("name").equals("get_all_association")){
                        getAllAssociation = true;
                    }
                }

                if (fkDef != null && !getAllAssociation)
                {
                    String moduleRelCol = (String) fkDef.getFkColumns().get(0);
                    // The association entity's own id is used as the relationship id, the same
                    // value the other methods pass to getModuleRelationshipBean.
                    Criteria moduleRelCri = new Criteria(Column.getColumn(tableName, moduleRelCol), SDModuleUtil.getEntityID(entity.getName()), QueryConstants.EQUAL);
                    filterCriteria = SDPAPIUtil.mergeCriteria(filterCriteria, moduleRelCri);
                }
            } else {
                filterCriteria = new Criteria(Column.getColumn(tableName, columnName), sourceInstanceId,QueryConstants.EQUAL);
            }
        }
    	return filterCriteria;
    }

    /**
     * Converts the provided APIRequest into a DataObject, also handling relationship and association specific data.
     *
     * @param apiRequest The APIRequest containing the data to be converted.
     * @return A DataObject representing the converted APIRequest data.
     * @throws Exception if any error occurs during the conversion process, particularly in case of internal errors related to data retrieval and manipulation.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dataObject = super.convertToDO(apiRequest);
        ModuleRelationship moduleRelationship = AssociationUtil.getInstance().getModuleRelationshipBean(SDModuleUtil.getEntityID(entity.getName()));
        String tableName = moduleRelationship.getTableName();

        // The relationship id, and for non-custom associations the association type id, are
        // stamped on the first row of the relationship table. A failed foreign-key lookup here is
        // not caught.
        if (dataObject.containsTable(tableName)) {
            Row row = dataObject.getFirstRow(tableName);
            if (!AssociationUtil.getInstance().isCustomAssociation(moduleRelationship)) {
                ForeignKeyDefinition fkDef = QueryConstructor.getSuitableFK("AssociationType",tableName);
                if (fkDef != null)
                {
                    String assocTypeCol = (String) fkDef.getFkColumns().get(0);
                    row.set(assocTypeCol, moduleRelationship.getAssociationTypeID());
                }
            }
            ForeignKeyDefinition fkDef = QueryConstructor.getSuitableFK("ModuleRelationship",tableName);
            if (fkDef != null)
            {
                String moduleRelCol = (String) fkDef.getFkColumns().get(0);
                row.set(moduleRelCol, moduleRelationship.getId());
                dataObject.updateRow(row);
            }
        }
        return dataObject;
    }

    /**
     * Modifies the list of required fields by adding the source and destination field names.
     *
     * @param fieldsRequired The original list of required fields.
     * @return The modified list of required fields including source and destination field names.
     */
    @Override
    protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired)
    {
        String sourceFieldName = AssociationUtil.getInstance().getSourceFieldName(entity);
        String destinationFieldName = AssociationUtil.getInstance().getDestinationFieldName(entity);
        // The list is copied before adding, so the caller's list is not changed and a fixed-size
        // list still works. Null is passed through unchanged, and a name already present is added
        // again.
        if(fieldsRequired !=null )
        {
            fieldsRequired = new ArrayList<>(fieldsRequired);
            fieldsRequired.add(sourceFieldName);
            fieldsRequired.add(destinationFieldName);
        }

        return super.getModifiedFieldsRequired(fieldsRequired);
    }

    /**
     {@inheritDoc}
     This method retrieves the sort column for a given field name, query, and sort order. It checks if the operation
     is being performed from the source or destination entity and modifies the field name accordingly.
     @param fieldName the field name to retrieve the sort column for
     @param asc true if the sort order is ascending, false if descending
     @param query the query to retrieve the sort column from
     @return the sort column for the given field name, query, and sort order
     @throws Exception if an error occurs while retrieving the sort column
     */
    @Override
    protected SortColumn getSortColumn(String fieldName, boolean asc, SelectQuery query) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        Boolean fromSource = AssociationUtil.getInstance().isSource(AssociationUtil.getInstance().getModuleRelationshipBean(SDModuleUtil.getEntityID(entity.getName())), apiRequest.navigationInfo.getRefField());
        // From the destination side, the other end is stored in the source column. Any
        // "destination." in the path is rewritten, e.g. "destination.name" becomes "source.name".
        if(!fromSource && fieldName.contains("destination.")) {
            fieldName = StringUtils.replace(fieldName, "destination.", "source.");
        }
        return super.getSortColumn(fieldName, asc, query);
    }

    /**
     * Overrides the getSearchCriteria method from the parent class.
     * This method retrieves search criteria from the list info and processes it,
     * handling both JSONObject and JSONArray formats for the search criteria.
     * It then parses the criteria using RuleParser, sets the resulting rule on the
     * input and delegates to the parent implementation.
     *
     * @param input the ListInfo object containing the list info data.
     * @param sq    the SelectQuery object to which criteria will be added.
     * @return Criteria the Criteria object returned by the parent implementation.
     * @throws SDPAPIException if there is an issue with parsing the rule.
     */
    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        JSONObject listInfo = input.getListInfo();
        if(listInfo.has("search_criteria")){
            Object searchObj = listInfo.get("search_criteria");
            Rule searchRule = null;

            try {
                if(searchObj instanceof JSONObject) {
                    // Criteria objects are rewritten in place, both a single object and each
                    // element of an array.
                    searchObj = modifySearchCriteria((JSONObject) searchObj);
                    searchRule =  RuleParser.getRule((JSONObject) searchObj, getRuleValidatorInstance(entity,null, null));
                } else if( searchObj instanceof JSONArray) {
                    JSONArray modifiedSearchObj = new JSONArray();
                    ((JSONArray) searchObj).forEach(obj -> {
                        try {
                            modifiedSearchObj.put(modifySearchCriteria((JSONObject) obj));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                    // Search criteria that are neither an object nor an array leave a null search
                    // rule on the input.
                    searchRule = RuleParser.getRule(modifiedSearchObj , getRuleValidatorInstance(entity,null, null));
                }
                input.setSearchRule(searchRule);
            } catch (RuleParserException rpe) {
                throw new SDPAPIException(4001, "list_info.search_criteria");
            }
        }
        return super.getSearchCriteria(input, sq);
    }

    /**
     * Modifies the search criteria based on the API request and the current state of the relationship.
     * This method checks the relationship from source or not, and adjusts the `field` value in the criteria
     * accordingly if it contains 'destination.'
     *
     * @param criteria A `JSONObject` containing the search criteria.
     * @return Returns the modified `JSONObject` criteria.
     * @throws Exception If any exception occurs during processing.
     */
    private JSONObject modifySearchCriteria(JSONObject criteria) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        Boolean fromSource = AssociationUtil.getInstance().isSource(AssociationUtil.getInstance().getModuleRelationshipBean(SDModuleUtil.getEntityID(entity.getName())), apiRequest.navigationInfo.getRefField());
        // Each criterion must have a "field" string. Every occurrence of "destination." is
        // replaced, not only a leading one.
        String field = criteria.getString("field");
        if(!fromSource && field.contains("destination.")) {
            field = StringUtils.replace(field,"destination.","source.");
        }
        criteria.put("field",field);
        return criteria;
    }

    /**
     {@inheritDoc}
     This method first applies the entity scope to the query using the `super.applyEntityScope` method. If the
     current request has navigation info, it additionally restricts the query to records whose associated
     destination entity instances fall within that entity's scope.
     @param query the SelectQuery to apply the entity scope to
     */
    @Override
    public void applyEntityScope(SelectQuery query) {
        super.applyEntityScope(query);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Without navigation info only the handler's own scope applies.
        if (apiRequest.navigationInfo == null) {
            return;
        }
        try {
            applyDestinationEntityScope(query, apiRequest);
            return;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean,String ruleContext) throws SDPAPIException {
        // Only the search_criteria context gets the relationship validator; every other context
        // uses the parent's.
        if("search_criteria".equals(ruleContext)) {
            return new InstanceRelationshipRuleValidator(entityForRule, currentBean,ruleContext);
        } else {
        return super.getRuleValidatorInstance(entityForRule, field, currentBean,ruleContext);
    }
    }

    /**
     * Returns the field name for the source entity in the association relationship.
     * Subclasses should override this method to specify the source field name.
     * @return the field name for the source entity in the association relationship
     */
    public String sourceFieldName() {
        return "source";
    }

    /**
     * Returns the field name for the destination entity in the association relationship.
     * Subclasses should override this method to specify the destination field name.
     * @return the field name for the destination entity in the association relationship
     */
    public String destinationFieldName() {
        return "destination";
    }

    /**
     Determines whether this relationship supports both source and destination criteria.

     @return true if both source and destination criteria are supported, false otherwise
     */
    public Boolean supportBothSourceAndDestinationCriteria() {
        // With false, each side's criteria narrow that side only when picking from the opposite
        // side.
        return false;
    }

    /**
     * This method fills the difference between the given DataObject and a partially-built EntityBeanObject for an add operation.
     * The method loops through all the fields of the entity and calls the addDiffForFieldInAddOperation method for each field.
     *
     * @param newdo The DataObject representing the new data that is being added
     * @param eob The partially-built EntityBeanObject for the entity being added
     * @return The EntityBeanObject with the difference between the new data and the partially-built EntityBeanObject filled in
     * @throws Exception if the method encounters an error while filling the difference
     */
    protected EntityBeanObject fillDiffForAddOperation(DataObject newdo,  EntityBeanObject eob) throws Exception {
        List<Field> fields = EntityFields.getFields(entity);
        for(Field field : fields) {
            // Only form fields that are neither HTML nor standalone CRUD enter the add diff.
            if(field.isFormField() && !field.isHtml() && !field.isStandaloneCRUD()){
                addDiffForFieldInAddOperation(newdo, field, eob);
            }
        }
        return eob;
    }

    /**
     * This method adds the difference between the given DataObject and a Field to the given EntityBeanObject in an add operation.
     * The method checks if the field is a collection, and if it is not, retrieves the value of the field from the DataObject and
     * adds the difference to the EntityBeanObject. If the field is encrypted, the value is decrypted before adding it to the EntityBeanObject.
     *
     * @param newdo The DataObject representing the new data that is being added
     * @param field The Field for which the difference is being added
     * @param eob The EntityBeanObject to which the difference is being added
     * @throws Exception if the method encounters an error while adding the difference
     */
    protected void addDiffForFieldInAddOperation(DataObject newdo, Field field, EntityBeanObject eob) throws Exception{
        // Collection fields add nothing. The old value is always null, so every present value is
        // compared against null.
        if (!field.isCollection()) {
            Object oldVal = null;
            Object newVal = null;
            if (newdo.containsTable(field.getTableName())) {
                newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());
                if (field.isEncrypted()) {
                    newVal = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(String.valueOf(newVal));
                }
            }
            // Doubles are turned into their display value before the comparison.
            if(FieldType.DOUBLE.equals(field.getFieldType()) && newVal instanceof Double){
                newVal = SDPAPIUtil.getDisplayValue(field  ,newVal);
            }
            if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
                String fieldOrColName = getColumnNameForHistoryDiff(field);
                // Only attachment references that are not standalone CRUD are turned into names in
                // this class; other references are stored as raw values.
                if (!JSONObject.NULL.equals(newVal) && field.getRefEntityName() != null) {
                    newVal = getNameForReferEntity(newVal, field);
                }
                eob.put(fieldOrColName, newVal);
            }
        }
    }

    /**
     * Fetches the `EntityBeanObject` for a given destination entity name and ID.
     *
     */
    public EntityBeanObject getEntityBeanObjectForDestEntity(String entityName, Long id) throws Exception {
        // The GET runs as the current user.
        APIRequest request = SDPAPIUtil.invokeGetAPI(entityName, id, null, ServiceDeskUtil.getInstance().getUserId(), true, false, false, null);

        // On failure the returned messages are joined with ", " and logged, and 4002 is thrown.
        if (SDPAPIUtil.isAPICallSuccessfull(request)) {
            return (EntityBeanObject) request.result.er.getData();
        } else {
            String messages = request.er.getMessages().stream()
                    .flatMap(group -> group.getMessages().stream())
                    .map(msg -> msg.getMessageJSON().optString("message"))
                    .collect(Collectors.joining(", "));
            LOGGER.log(Level.INFO, "Unable to fetch destination module bean :: " + messages);
            throw new SDPAPIException(4002);
        }
    }

    /**
     * Indicates whether circular association restriction can be applied.
     */
    public boolean canRestrictCircularAssociation() {
        return false;
    }

    /**
     * Determines whether the user is authorized for the destination module.
     */
    protected boolean isAuthForDestinationModule(Entity destEnt, AuthInfo destInfo, JSONArray destRoles, APIRequest apiRequest) throws Exception {
        // The other end's handler must be a PreDefaultEntityHandler. No bean is passed, so only
        // operation and role checks apply.
        return ((PreDefaultEntityHandler) destEnt.getHandlerInstance()).isAuthorized(destInfo, destRoles,null, apiRequest);
    }


    /**
     * Performs UDF field authorization.
     */
    public void udfFieldAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
    }

    /**
     * Gets the name representation for a referenced entity value.
     */
    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // Every other reference value is returned unchanged.
        if(field.getRefEntity().equals(Entity.getByName("attachment")) && !field.isStandaloneCRUD()) {
            return super.getNameForReferEntity(value,field);
        }
        return value;
    }

    /**
     * Transforms history diff JSON object.
     */
    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        super.transformHistoryDiffJson(histDiff);

        if(histDiff.has("field")) {
            Field field = EntityFields.getFieldByName(entity, histDiff.getJSONObject("field").getString("name"));
            // For dynamic fields referring to a module whose primary field is not "name", that
            // primary field's value is copied into "name" so history shows it. Null or empty
            // values are skipped.
            if (field != null && field.isDynamicField() && field.getRefEntity() != null && field.getRefEntity() instanceof SDModule && ((SDModule)field.getRefEntity()).getPrimaryField() != null && !"name".equals(((SDModule)field.getRefEntity()).getPrimaryField())) {
                String refEntityprimaryField = ((SDModule) field.getRefEntity()).getPrimaryField();
                if (!histDiff.isNull("previous_value") && !histDiff.getJSONObject("previous_value").isEmpty()) {
                    histDiff.getJSONObject("previous_value").put("name", histDiff.getJSONObject("previous_value").get(refEntityprimaryField));
                }
                if (!histDiff.isNull("current_value") && !histDiff.getJSONObject("current_value").isEmpty()) {
                    histDiff.getJSONObject("current_value").put("name", histDiff.getJSONObject("current_value").get(refEntityprimaryField));
                }
            }
        }
        return histDiff;
    }

    /**
     * Requires navigation info that resolves to an association ref field.
     */
    protected void applyDestinationEntityScope(SelectQuery query, APIRequest apiRequest) throws Exception {
        ModuleRelationship bean = AssociationUtil.getInstance().getModuleRelationshipBean(SDModuleUtil.getEntityID(entity.getName()));
        NavigationInfo assocInfo = AssociationUtil.getInstance().getAssociationEntityReferringNavInfo(apiRequest.navigationInfo);
        Boolean fromSource = AssociationUtil.getInstance().isSource(bean, assocInfo.getRefField());
        String sourceColumnName = AssociationUtil.getInstance().getSourceColumnName(entity);
        String destinationColumnName = AssociationUtil.getInstance().getDestinationColumnName(entity);

        String entityName;
        String critColName;

        // The scope is taken from the other end's module: its column in this table must match an
        // id returned by the subquery.
        if(fromSource)
        {
            entityName= bean.getDestinationModule().getString("name");
            critColName=destinationColumnName;
        }
        else
        {
            entityName = bean.getSourceModule().getString("name");
            critColName=sourceColumnName;
        }

        Entity refEnt = Entity.getByName(entityName);
        Field idField = EntityFields.getIdentifierField(refEnt);
        DefaultEntityHandler handler = (DefaultEntityHandler) refEnt.getHandlerInstance();
        SelectQuery subQuery = getSubQueryForRefEntity(refEnt);
        subQuery.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
        // The subquery carries the other end's own entity scope and helpdesk criteria, so only
        // links whose other end is visible there are kept.
        handler.applyEntityScope(subQuery);
        MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
        DerivedColumn derivedCol = new DerivedColumn(idField.getColumnName(), subQuery);
        Column criCol = Column.getColumn(entity.getIdentifierField().getTableName(), critColName);
        // Merged with the existing criteria, so the scope applied earlier stays in force.
        query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), new Criteria(criCol, derivedCol, QueryConstants.IN)));
    }
}
