/*
 * Validates and prepares records that link two module instances through a module relationship.
 * preProcess swaps source and destination for custom associations sent with is_inverse true. On
 * add, validateAndPreProcess fills the parent instance from the navigation path into the source or
 * destination field and, for one-sided self associations, rejects links that would form a cycle.
 * On add, validate fills an empty source field from the parent. Each override also runs the
 * matching superclass method, and the request comes from APIContext or is passed in.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.InstanceRelationshipHandler;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Map;

import org.json.JSONObject;

public class InstanceRelationshipValidator extends DefaultEntityValidator {

    /**
     * Constructor for creating InstanceRelationshipValidator of given Entity.
     *
     * @param entity Entity instance for which validator to be created.
     */
    public InstanceRelationshipValidator(Entity entity) {

        super(entity);
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
    {
        // Base preprocessing runs before the swap, so the swap acts on the bean as the superclass
        // leaves it.
        super.preProcess(diff, currentBean);

        APIRequest apiRequest = APIContext.getAPIRequest();
        // The relationship is found from the request's navigation info; only custom associations
        // get the inverse swap.
        Boolean isCustomAssociation = AssociationUtil.getInstance().isCustomAssociation(AssociationUtil.getInstance().getModuleRelationshipBeanFromNavInfo(apiRequest.navigationInfo));

        if(isCustomAssociation)
        {
            preprocessCustomAssociation(diff,currentBean);
        }
    }

    /**
     * If the request has is_inverse set to true, the values of the source and destination fields are swapped.
     *
     * @param diff instance contains data for all the field that can be modified for DefaultEntity instance.
     * @param currentBean modified instance data.
     * @throws Exception if validation or pre-processing fails.
     */
    private void preprocessCustomAssociation(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
    {
        // swapping source and destination instance
        String sourceFieldName = AssociationUtil.getInstance().getSourceFieldName(entity);
        String destinationFieldName = AssociationUtil.getInstance().getDestinationFieldName(entity);

        if(currentBean.has("is_inverse") && currentBean.getBoolean("is_inverse"))
        {
            // The source value is held aside because the first put overwrites it.
            JSONObject temp = currentBean.optJSONObject(sourceFieldName);

            currentBean.put(sourceFieldName, currentBean.optJSONObject(destinationFieldName));
            currentBean.put(destinationFieldName, temp);
        }

    }

    /**
     * On add, fills the parent instance into the source or destination field and checks self associations for circular references.
     *
     * @throws Exception if validation or pre-processing fails.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();

        String sourceFieldName = AssociationUtil.getInstance().getSourceFieldName(entity);
        String destinationFieldName = AssociationUtil.getInstance().getDestinationFieldName(entity);

        Long sourceId = null;
        Long destinationId = null;

        // The relationship is looked up by the entity id of the navigation ref field's referenced
        // entity, and isSource tells whether the request came from the source side of it.
        ModuleRelationship modRelBean = AssociationUtil.getInstance().getModuleRelationshipBean(SDModuleUtil.getEntityID(apiRequest.navigationInfo.getRefField().getRefEntity().getName()));
        Boolean fromSource = AssociationUtil.getInstance().isSource(modRelBean, apiRequest.navigationInfo.getRefField());

        if(EntityOperation.ADD.equals(apiRequest.operation))
        {
            // On add, the parent id from the navigation path becomes the known end of the link. It
            // fills the source field when navigating from the source side, else the destination
            // field, replacing any value sent in the body.
            sourceId = apiRequest.navigationInfo.getParentId();

            if (fromSource)
            {
                newBean.put(sourceFieldName, EntityBeanUtil.getTempObject(apiRequest.navigationInfo.getParentEntity(), sourceId));
            }
            else
            {
                newBean.put(destinationFieldName, EntityBeanUtil.getTempObject(apiRequest.navigationInfo.getParentEntity(), sourceId));
            }

            String cardinality = modRelBean.getCardinality();
            boolean canRestrictCircularAssociation = ((InstanceRelationshipHandler)entity.getHandlerInstance()).canRestrictCircularAssociation();
            // Both one_to_many and many_to_one qualify, since validateCircularAssociation handles
            // the two directions separately.
            boolean isOneToMany = "one_to_many".equals(cardinality) || "many_to_one".equals(cardinality);

            // The cycle check needs a self association, a handler that allows restricting cycles,
            // a one-sided cardinality, and both ends present in the bean.
            if(AssociationUtil.getInstance().isSelfAssociation(modRelBean) && canRestrictCircularAssociation && isOneToMany
                    && newBean.optJSONObject(sourceFieldName) != null && newBean.optJSONObject(destinationFieldName) != null)
            {
                // optLong yields 0 when an end object carries no id.
                sourceId = newBean.optJSONObject(sourceFieldName).optLong("id");
                destinationId = newBean.optJSONObject(destinationFieldName).optLong("id");

                validateCircularAssociation(sourceId, destinationId, cardinality, modRelBean.getTableName());
            }

        }

        // The superclass step runs after the parent has been placed into the bean.
        super.validateAndPreProcess(oldBean, newBean);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        String sourceFieldName = AssociationUtil.getInstance().getSourceFieldName(entity);

        if(EntityOperation.ADD == apiRequest.operation)
        {
            Long sourceId = null;

            // Only an empty source field is filled, and only when the path has a parent id; a
            // source sent in the body is kept.
            if (currentBean.optJSONObject(sourceFieldName) == null && apiRequest.navigationInfo.getParentId() != null)
            {
                sourceId = apiRequest.navigationInfo.getParentId();
                currentBean.put(sourceFieldName, EntityBeanUtil.getTempObject(apiRequest.navigationInfo.getParentEntity(), sourceId));
            }

        }
        return super.validate(diff, currentBean, apiRequest);
    }

    /**
     * This method is used to check for any circular associations while adding assocaition for self association relationship with associationValue as one_to_many or many_to_one.
     *
     * @param sourceInstanceId
     * @param destinationInstanceId
     * @param cardinality
     * @param tableName
     * @throws Exception
     */
    protected void validateCircularAssociation(Long sourceInstanceId, Long destinationInstanceId, String cardinality, String tableName) throws Exception
    {
        Long rootNode;
        // These column names from the association entity are passed, with the relationship's table
        // name, to AssociationUtil.getRootNode.
        String srcColumnName = AssociationUtil.getInstance().getSourceColumnName(entity);
        String destColumnName = AssociationUtil.getInstance().getDestinationColumnName(entity);
        String pkColumnName = AssociationUtil.getInstance().getIdentifierColumnName(entity);

        // For one_to_many, the root reported for the source is compared with the destination; for
        // example, source 7 with root 3 and destination 3 is rejected. For many_to_one, the roles
        // swap and the root of the destination is compared with the source.
        if("one_to_many".equals(cardinality))
        {
            rootNode = AssociationUtil.getInstance().getRootNode(sourceInstanceId, tableName, pkColumnName, srcColumnName, destColumnName);
            if(rootNode.equals(destinationInstanceId))
            {
                throw new SDPAPIException("sdp.circular.association.error.msg", 4001);
            }
        }
        else
        {
            rootNode = AssociationUtil.getInstance().getRootNode(destinationInstanceId, tableName, pkColumnName, srcColumnName, destColumnName);
            if(rootNode.equals(sourceInstanceId))
            {
                throw new SDPAPIException("sdp.circular.association.error.msg", 4001);
            }
        }
    }

}
