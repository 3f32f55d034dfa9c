/*
 * Guards the CAB list view behind the change module licence, then uses the inherited list
 * behaviour, with the product name as the title.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class CABListController extends SDTableRetrieverAction{
    
    private static Logger logger = Logger.getLogger(CABListController.class.getName());
    
    
    /**
     * The licence check runs before super, so no view model is built when the module is disabled,
     * and the caller receives a generic Exception.
     */
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
            throw new Exception("License Error : Change module is not enabled");
        }
	super.updateViewModel(viewCtx);
    }
    
    public String getTitle(ViewContext vc){		
	return SDDataManager.getInstance().getProductName();
   }
    
}
