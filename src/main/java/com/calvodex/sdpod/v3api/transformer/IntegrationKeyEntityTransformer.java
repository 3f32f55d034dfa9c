/*
 * Decrypts the stored integration key when a record is being added, and leaves every other field,
 * and the key on other operations, to the default transformation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.zoho.framework.utils.crypto.CryptoUtil;

public class IntegrationKeyEntityTransformer extends DefaultEntityTransformer {
    public IntegrationKeyEntityTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        // If POST API we need to decrypt the key value
        if ("key".equals(field.getName()) && value != null) {
            APIRequest req = APIContext.getAPIRequest();
            if (EntityOperation.ADD.equals(req.operation)) {
                // The decrypted string is returned directly, so the superclass transformation is
                // not applied to the key in this case.
                return CryptoUtil.decrypt(value.toString());
            }
        }
        return super.getTransformedValue(field, value, listInfo);
    }
}
