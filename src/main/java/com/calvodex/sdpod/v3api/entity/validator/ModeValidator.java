/*
 * Keeps mode internal names unique. On add, and on a rename of a mode whose internal name is not
 * one of six built-in names, the trimmed display name becomes the internal_name. That value is
 * then checked for uniqueness against the diff between the request's old bean and the updated
 * bean. On a clash, the clashing mode's display name is read from the ModeDefinition table,
 * HTML-encoded and quoted, and placed in the error.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.Predicate;

public class ModeValidator extends AdminEntityValidator {

    public ModeValidator(Entity entity) {
        super(entity);
    }

    @Override
    protected boolean doNonEditableCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {

        // The parent's result is returned unchanged; this override only adds a check that throws
        // and never alters the flag.
        boolean flag = super.doNonEditableCheck( field,  oper,  diff,  currentBean);

        String internalName = null;
        String name = currentBean.getString("name");
        // Only non-empty names are trimmed; null and "" pass through, and on ADD an empty name
        // still becomes a non-null internal name that gets checked.
        name = (name != null && !"".equals(name))? name.trim():name;

        if("ADD".equals(oper.name())){
            internalName = name;
        }else if(diff != null && diff.containsKey("name") && "UPDATE".equals(oper.name())){
            ArrayList defaultModeInternalNames = new ArrayList();
            defaultModeInternalNames.add("E-Mail");
            defaultModeInternalNames.add("Web Form");
            defaultModeInternalNames.add("Chat");
            defaultModeInternalNames.add("Mobile App");
            defaultModeInternalNames.add("Phone Call");
            defaultModeInternalNames.add("Chat Bot");
            String internalModeName = currentBean.getString("internal_name");
            // internal_name must be present on an update, because a method reference bound to a
            // null receiver throws NullPointerException.
            Predicate<String> internalName_predicate = internalModeName::equalsIgnoreCase;
            // Matching ignores case, so a mode whose internal name is "chat" keeps it on rename,
            // while a custom mode renamed to "Walk-in" gets internal_name "Walk-in".
            if( !defaultModeInternalNames.stream().anyMatch(internalName_predicate)){
                internalName = name;
            }
        }

        if(internalName != null){
            EntityBeanObject oldBeanObj = APIContext.getAPIRequest().authInfo.oldBean;
            // Written into the bean before the diff is computed, so the uniqueness check compares
            // the new internal_name.
            currentBean.putOpt("internal_name",internalName);

            if(!EntityBeanUtil.doIndividualUniqueCheck(entity,EntityFields.getFieldByName(entity,"internal_name"),currentBean,EntityBeanUtil.getDiff(oldBeanObj, currentBean))){
                String modeName = getModeDisplayName(internalName);
                // When no ModeDefinition row matches, the message argument is an empty string.
                throw new SDPAPIException("internal.name.error",modeName != null ? "\""+ IAMEncoder.encodeHTML(modeName) +"\"" : "", 4001, "internal_name");
            }
        }
        return flag;
    }

    /**
     * Looks up rows whose INTERNALNAME equals the argument exactly and returns the MODENAME of the
     * first row, or null when none match.
     */
    public String getModeDisplayName(String internalName) throws Exception{

        SelectQuery modeQuery = new SelectQueryImpl(Table.getTable("ModeDefinition"));
        modeQuery.addSelectColumn(Column.getColumn("ModeDefinition", "MODEID"));
        modeQuery.addSelectColumn(Column.getColumn("ModeDefinition", "MODENAME"));
        modeQuery.setCriteria(new Criteria(Column.getColumn("ModeDefinition", "INTERNALNAME"), internalName, QueryConstants.EQUAL));

        DataObject modeDO = DataAccessUtil.getInstance().get(modeQuery);

        if(modeDO.containsTable("ModeDefinition") && !modeDO.isEmpty()){
            return  modeDO.getFirstRow("ModeDefinition").getString("MODENAME");
        }
        return null;
    }
}
