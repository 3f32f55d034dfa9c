/*
 * Adjusts admin audit history for this entity in three ways. It narrows history rows by helpdesk,
 * it turns off history capture on delete, and it relabels certain diff fields in the history
 * output. The scope depends on whether MDH is set up and whether org-admin operations are enabled,
 * and it is merged with the parent handler's scope. The history transform runs the parent
 * transform first, then replaces display names on matching diff fields.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwoFactorActionHandler extends AdminEntityHandler{

    /**
     * Setting names hidden from org-level history by a NOT_IN test on
     * AdminAuditHistoryDiff.COLUMNNAME. The list is filled once, in the constructor.
     */
    private List<String> portalSpecificConfigurations = new ArrayList<String>();

    public TwoFactorActionHandler(Entity entity) {
        super(entity);
        portalSpecificConfigurations.add("field_form_rules");
        portalSpecificConfigurations.add("custom_functions_tfa");
        portalSpecificConfigurations.add("app_service_actions");
        portalSpecificConfigurations.add("custom_menus");
        portalSpecificConfigurations.add("domain_details");
    }

    /**
     * Covers three cases. With MDH and no org-admin mode, only rows for the current helpdesk are
     * kept. With MDH in org-admin mode, rows whose HELPDESKID matches null are kept, minus the
     * portal-specific column names. Without MDH, the HELPDESKID-matches-null condition alone is
     * used.
     */
    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception
    {
        Criteria cri=null;
        
        if(MDHSettings.getInstance().isMDHSetup())
        {
            if(!MDHThreadLocal.isOrgAdminOperationEnabled())
            {
                cri = new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL); 
                
            }
            else {
                cri = new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), null, QueryConstants.EQUAL);
                // Exclude portal specific configurations from the org level history
                cri = cri.and(new Criteria(Column.getColumn("AdminAuditHistoryDiff", "COLUMNNAME"), portalSpecificConfigurations.toArray(), QueryConstants.NOT_IN));
                
                
            }

        }
        else
        {
            cri = new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), null, QueryConstants.EQUAL);
            
        }

        // The parent scope is combined with, not replaced by, the condition built above.
        return APIFrameworkUtil.mergeCriteria(super.getHistoryScopeCriteria(navigationInfo), cri);

    }

    /**
     * Deletes on this entity leave no history entry.
     */
    @Override
    protected boolean isHistoryToBeCapturedForDelete() {
    	
    	return false;
    }
    
    /**
     * Only the diff array left by the parent transform is relabelled. Entries without a field
     * object are skipped, and fields with other names stay unchanged.
     */
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {

        super.transformHistoryJson(historyJson, historyRowData);

        JSONArray histDiffArr = historyJson.optJSONArray("diff");
        if(histDiffArr != null){
            for (int i = 0; i < histDiffArr.length(); i++) {
                JSONObject histDiff = histDiffArr.optJSONObject(i);
                JSONObject field = histDiff != null ? histDiff.optJSONObject("field") : null;
                
                if(field != null && "mail_server_settings".equals(field.optString("name"))){
                    // For mail_server_settings the ESM-directory label wins over the asset-build
                    // label. When neither applies, the name is left as it is.
                    if(MDHThreadLocal.isESMDirectory()){
                    	field.put("display_name", SDPAPIUtil.getI18NString("mdh.left.email"));
                    }
                    else if(MDHSettings.getInstance().isAssetBuild()){
                    	field.put("display_name", SDPAPIUtil.getI18NString("ae.admin.mailsettings.tfa"));
                    }
                }

                if(field != null && "adv_settings_tfa".equals(field.optString("name"))){
                    if(MDHThreadLocal.isESMDirectory()){
                    	field.put("display_name", SDPAPIUtil.getI18NString("mdh.left.appsetting"));
                    }
                }
                
                // The custom_menus label is replaced whatever the MDH state.
                if(field !=null && "custom_menus".equals(field.optString("name")))
            	{	 
                	field.put("display_name", SDPAPIUtil.getI18NString("sdp.request.externalaction"));
            	}

            }
        }

        return historyJson;
    }

    
 
}
