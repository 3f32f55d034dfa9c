// Stand-in for the sign-in service's account table helpers (com.adventnet.authentication.util.AuthDBUtil): a login's
// account of a service, with its user, password, password status and profile, bad-login profile and count and roles,
// from the Aaa tables.
package com.adventnet.authentication.util;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

public class AuthDBUtil {

    private static final String[][] ACCOUNT_JOINS = {
        { "AaaLogin", "AaaUser", "USER_ID", "USER_ID" },
        { "AaaLogin", "AaaAccount", "LOGIN_ID", "LOGIN_ID" },
        { "AaaAccount", "AaaService", "SERVICE_ID", "SERVICE_ID" },
        { "AaaAccount", "AaaAccPassword", "ACCOUNT_ID", "ACCOUNT_ID" },
        { "AaaAccPassword", "AaaPassword", "PASSWORD_ID", "PASSWORD_ID" },
        { "AaaPassword", "AaaPasswordStatus", "PASSWORD_ID", "PASSWORD_ID" },
        { "AaaPassword", "AaaPasswordProfile", "PASSWDPROFILE_ID", "PASSWDPROFILE_ID" },
        { "AaaAccount", "AaaAccAdminProfile", "ACCOUNT_ID", "ACCOUNT_ID" },
        { "AaaAccount", "AaaAccBadLoginStatus", "ACCOUNT_ID", "ACCOUNT_ID" },
        { "AaaAccount", "AaaAuthorizedRole", "ACCOUNT_ID", "ACCOUNT_ID" },
        { "AaaAuthorizedRole", "AaaRole", "ROLE_ID", "ROLE_ID" },
    };

    /**
     * The account of the login name (ignoring case) in the service, with the rows of its user, password, bad
     * sign-ins and roles; the domain is matched when given ("-" or null is the local domain).
     */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        for (String[] join : ACCOUNT_JOINS) {
            query.addJoin(new Join(join[0], join[1], new String[] { join[2] }, new String[] { join[3] }, Join.LEFT_JOIN));
        }
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        for (String[] join : ACCOUNT_JOINS) {
            query.addSelectColumn(Column.getColumn(join[1], "*"));
        }
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, QueryConstants.EQUAL));
        if (domainName != null && !"-".equals(domainName)) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
        }
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }

    /** The account's rows as getAccountDO gives them, for checking its password. */
    public static DataObject getAccountPasswordDO(String loginName, String serviceName, String domainName) throws DataAccessException {
        return getAccountDO(loginName, serviceName, domainName);
    }

    /** A credential filled in from an account's rows: ids, names and roles. */
    public static WritableCredential constructCredential(DataObject accountDO) throws DataAccessException {
        WritableCredential wcr = new WritableCredential();
        Row login = accountDO.getFirstRow("AaaLogin");
        wcr.setLoginId((Long) login.get("LOGIN_ID"));
        wcr.setUserId((Long) login.get("USER_ID"));
        wcr.setLoginName((String) login.get("NAME"));
        wcr.setDomainName((String) login.get("DOMAINNAME"));
        wcr.setAccountId((Long) accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID"));
        wcr.setServiceName((String) accountDO.getFirstValue("AaaService", "NAME"));
        if (accountDO.containsTable("AaaRole")) {
            for (Iterator<Row> roles = accountDO.getRows("AaaRole"); roles.hasNext();) {
                wcr.addRole((String) roles.next().get("NAME"));
            }
        }
        return wcr;
    }
}
