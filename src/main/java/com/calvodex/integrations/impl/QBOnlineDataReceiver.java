/*
 * Sends JSON over REST using the parent receiver. After the parent initializes, the "$realm_id"
 * and "$base_url" placeholders in the URL are replaced with the "realm_id" and "base_url" values
 * from the QBOnline product params.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.RestJsonReceiver;

import java.util.logging.Logger;

public class QBOnlineDataReceiver extends RestJsonReceiver {

    private static final String QBONLINE = "QBOnline";
    private static final String REALMID = "realm_id";
    private static final String BASEURL = "base_url";
    private static final String QUERY = "query";
    private static Logger logger = Logger.getLogger(QBOnlineDataReceiver.class.getName());

    public QBOnlineDataReceiver(IntegrationContext context) {
        super(context);
    }

    @Override
    public void initialize(String operation) throws Exception {
        super.initialize(operation);
        super.setUrl(replaceRealmID(getUrl()));
    }

    private String replaceRealmID(String url) {
        // String.replace swaps every literal occurrence. For example,
        // "$base_url/company/$realm_id" has both placeholders filled in.
        url = url.replace("$" + REALMID, context.getParams(QBONLINE, "product").get(REALMID).toString());
        url = url.replace("$" + BASEURL, context.getParams(QBONLINE, "product").get(BASEURL).toString());
        return url;
    }
}
