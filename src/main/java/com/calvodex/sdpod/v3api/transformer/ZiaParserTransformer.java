/*
 * Adds chatbot state to each record after the default transformation. is_bot_initialised comes
 * from the shared parser instance. For client requests with an initialised bot, the record's
 * moduleid selects an AI module, and that module's parser supplies sample sentences under
 * sample_sentence.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.ZiaParser;

import java.util.Map;

import org.json.JSONArray;

public class ZiaParserTransformer extends DefaultEntityTransformer{
    public ZiaParserTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        appendIsBotInitialised(entityJSON);
    }

    private void appendIsBotInitialised(EntityBeanObject entityJSON) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        boolean isBotInitialised = ZiaParser.getInstance().isBotInitialised();
        entityJSON.put("is_bot_initialised", isBotInitialised);
        if(isBotInitialised && apiRequest.requestPolicy.fromClient) {
            // optLong gives 0 when moduleid is missing, and that 0 is passed to the module lookup.
            Long moduleMappingId = entityJSON.optLong("moduleid");
            AIModule zpm = AIModuleDAO.getInstance().getModule(moduleMappingId);
            JSONArray getSampleSentences = ZiaParser.getInstance(zpm.getName()).getSampleSentences();
            entityJSON.put("sample_sentence", getSampleSentences);
        }
    }
}
