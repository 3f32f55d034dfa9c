// Stand-in for the sign-in service's base login module (com.adventnet.authentication.lm.Authenticator): a JAAS login
// module that gathers the sign-in from its callbacks, checks the password against the account's AaaPassword row, and
// on commit opens an AaaAccSession and hands on the account's credential and roles (with those they imply). The web application's login modules
// extend it.
package com.adventnet.authentication.lm;

import com.adventnet.authentication.RolePrincipal;
import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.callback.SessionIdCallback;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;

import org.mindrot.jbcrypt.BCrypt;

public abstract class Authenticator implements LoginModule {

    private static final Logger LOGGER = Logger.getLogger(Authenticator.class.getName());

    protected Subject subject;
    protected CallbackHandler callbackHandler;
    protected Map sharedState;
    protected Map options;
    protected HttpServletRequest request;
    protected String loginName;
    protected String password;
    protected String serviceName;
    protected String domainName;
    protected String hostName;
    protected Principal principal;
    protected DataObject accountDO;
    protected boolean committed;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
    }

    /** Gathers the name, password, service, request and domain from the callbacks, then authenticates. */
    @Override
    public boolean login() throws LoginException {
        NameCallback name = new NameCallback("Login name: ");
        PasswordCallback pass = new PasswordCallback("Password: ", false);
        ServiceCallback service = new ServiceCallback();
        ServletCallback servlet = new ServletCallback();
        DomainCallback domain = new DomainCallback();
        try {
            callbackHandler.handle(new Callback[] { name, pass, service, servlet, domain });
        }
        catch (Exception e) {
            LoginException le = new LoginException("Unable to handle the login callbacks");
            le.initCause(e);
            throw le;
        }
        loginName = name.getName();
        password = pass.getPassword() == null ? null : new String(pass.getPassword());
        serviceName = service.getServiceName();
        request = servlet.getHttpServletRequest();
        domainName = domain.getDomainName();
        hostName = request != null ? request.getRemoteHost() : AuthUtil.getLocalHostName();
        principal = new UserPrincipal(loginName);
        return authenticate();
    }

    /** Checks the password against the account's stored hash (bcrypt, or a digest with its salt). */
    public boolean authenticate() throws LoginException {
        try {
            accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
            if (!accountDO.containsTable("AaaPassword") || password == null) {
                throw new FailedLoginException("No account for " + loginName + " in " + serviceName);
            }
            Row passwordRow = accountDO.getFirstRow("AaaPassword");
            String stored = (String) passwordRow.get("PASSWORD");
            String algorithm = (String) passwordRow.get("ALGORITHM");
            boolean matches = "bcrypt".equalsIgnoreCase(algorithm) ? BCrypt.checkpw(password, stored)
                    : AuthUtil.getEncryptedPassword(password, (String) passwordRow.get("SALT"), algorithm).equals(stored);
            if (!matches) {
                throw new FailedLoginException("Invalid Password");
            }
            return true;
        }
        catch (LoginException e) {
            throw e;
        }
        catch (Exception e) {
            LoginException le = new LoginException("Unable to read the account of " + loginName);
            le.initCause(e);
            throw le;
        }
    }

    @Override
    public boolean commit() throws LoginException {
        if (principal == null) {
            return false;
        }
        subject.getPrincipals().add(principal);
        WritableCredential wcr = constructWritableCredential();
        wcr.setHostName(hostName);
        for (Object role : getRoles()) {
            subject.getPrincipals().add(new RolePrincipal((String) role));
            wcr.addRole((String) role);
        }
        wcr.setSessionId(createAccSession());
        subject.getPublicCredentials().add(wcr);
        committed = true;
        return true;
    }

    @Override
    public boolean abort() throws LoginException {
        principal = null;
        return true;
    }

    @Override
    public boolean logout() throws LoginException {
        SessionIdCallback callback = new SessionIdCallback();
        try {
            callbackHandler.handle(new Callback[] { callback });
        }
        catch (Exception e) {
            throw new LoginException("Unable to handle the logout callback");
        }
        closeAccSession(callback.getSessionId());
        return true;
    }

    /** The names of the account's roles, and of the roles they imply (AaaImpliedRole). */
    protected List getRoles() throws LoginException {
        List<String> roles = new ArrayList<>();
        try {
            if (accountDO != null && accountDO.containsTable("AaaRole")) {
                List<Object> roleIds = new ArrayList<>();
                for (Iterator<Row> rows = accountDO.getRows("AaaRole"); rows.hasNext();) {
                    Row role = rows.next();
                    roles.add((String) role.get("NAME"));
                    roleIds.add(role.get("ROLE_ID"));
                }
                SelectQuery implied = new SelectQueryImpl(Table.getTable("AaaImpliedRole"));
                implied.addJoin(new Join("AaaImpliedRole", "AaaRole", new String[] { "IMPLIEDROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
                implied.addSelectColumn(Column.getColumn("AaaImpliedRole", "*"));
                implied.addSelectColumn(Column.getColumn("AaaRole", "*"));
                implied.setCriteria(new Criteria(Column.getColumn("AaaImpliedRole", "ROLE_ID"), roleIds.toArray(), QueryConstants.IN));
                for (Iterator<Row> rows = DataAccess.get(implied).getRows("AaaRole"); rows.hasNext();) {
                    String name = (String) rows.next().get("NAME");
                    if (!roles.contains(name)) {
                        roles.add(name);
                    }
                }
            }
        }
        catch (Exception e) {
            throw new LoginException("Unable to read the roles of " + loginName);
        }
        return roles;
    }

    protected WritableCredential constructWritableCredential() throws LoginException {
        try {
            WritableCredential wcr = AuthDBUtil.constructCredential(accountDO);
            wcr.getRoles().clear();
            return wcr;
        }
        catch (Exception e) {
            throw new LoginException("Unable to read the account of " + loginName);
        }
    }

    /** Opens an account session row for the sign-in; its generated id. */
    protected Long createAccSession() throws LoginException {
        try {
            Row session = new Row("AaaAccSession");
            session.set("ACCOUNT_ID", accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID"));
            session.set("USER_HOST", hostName);
            session.set("OPENTIME", System.currentTimeMillis());
            session.set("STATUS", "ACTIVE");
            DataObject added = new WritableDataObject();
            added.addRow(session);
            return (Long) DataAccess.add(added).getFirstValue("AaaAccSession", "SESSION_ID");
        }
        catch (Exception e) {
            LoginException le = new LoginException("Unable to open an account session for " + loginName);
            le.initCause(e);
            throw le;
        }
    }

    /** Marks the account session closed. */
    protected void closeAccSession(Long sessionId) throws LoginException {
        if (sessionId == null) {
            return;
        }
        try {
            DataObject sessions = DataAccess.get("AaaAccSession", new Criteria(Column.getColumn("AaaAccSession", "SESSION_ID"), sessionId, QueryConstants.EQUAL));
            if (sessions.containsTable("AaaAccSession")) {
                Row session = sessions.getFirstRow("AaaAccSession");
                session.set("STATUS", "CLOSED");
                session.set("CLOSETIME", System.currentTimeMillis());
                sessions.updateRow(session);
                DataAccess.update(sessions);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to close the account session " + sessionId, e);
        }
    }
}
