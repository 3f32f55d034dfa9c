// Stand-in for the sign-in framework's user helper (com.calvodex.ads.fw.util.CommonUtil): a login's name and domain
// (NAME, DOMAINNAME of AaaLogin).
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Properties;

public class CommonUtil {
    public static Properties getUserDetails(Long loginId) throws Exception {
        Properties details = new Properties();
        Row login = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)).getFirstRow("AaaLogin");
        if (login != null) {
            details.setProperty("NAME", (String) login.get("NAME"));
            details.setProperty("DOMAINNAME", login.get("DOMAINNAME") == null ? "-" : (String) login.get("DOMAINNAME"));
        }
        return details;
    }
}
