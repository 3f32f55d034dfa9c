package com.calvodex.servicedesk.mail.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.ZiaParserBean;
import com.calvodex.servicedesk.sdpai.utils.ZIAAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;

public class EmailCommandConfig {
    boolean isEmailCommandEnabled = false;
    String emailCommandSubjectId = "";
    String emailCommandDelimiter = "";
    boolean zpEnabled = false;
    String zpSubject = "";
    List<String> zpIncludedFields = new ArrayList<>();
    List<String> zpExcludedActions = new ArrayList<>();
    String zpAppendParserInfo = "all";
    String zpParserInfoContent = "";
    boolean zpAckEnabled=true;
    Long parserId = null;
    private static final Logger LOGGER = Logger.getLogger(EmailCommandConfig.class.getName());

    /**
     * Returns the cached config, building and caching it on a miss; the entry is registered with
     * the GlobalConfig, ZIA_PARSER and Zia_Module_Prediction_Mapping tables.
     */
    public static EmailCommandConfig getEmailCommandConfig() {
        EmailCommandConfig emailCommandConfig = (EmailCommandConfig) CacheUtil.getFromCache("EMAILCOMMANDCONFIG");
        if (emailCommandConfig == null) {
            try {
                // This call rethrows any failure, so only a fully built config is cached here.
                emailCommandConfig = constructEmailCommandConfig();
                CacheUtil.addToCache("EMAILCOMMANDCONFIG", emailCommandConfig, Arrays.asList("GlobalConfig", "ZIA_PARSER", "Zia_Module_Prediction_Mapping"));
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while constructing the email command config", ex);
                // The fallback is not cached, so the next call tries to build the config again.
                emailCommandConfig = new EmailCommandConfig();
            }
        }
        return emailCommandConfig;
    }

    private static EmailCommandConfig constructEmailCommandConfig() {
        LOGGER.log(Level.INFO, "Going to construct EmailCommandConfig for - {0} portal", MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()));
        EmailCommandConfig emailCommandConfig = new EmailCommandConfig();
        try {
            DataObject dataObject = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            dataObject = dataObject.getDataObject("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMAIL_PARSER" , QueryConstants.EQUAL, false));
            Criteria propertyCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_ENABLED", QueryConstants.EQUAL, false);
            String paramValue = (String) dataObject.getValue("GlobalConfig", "PARAMVALUE", propertyCriteria);
            // Boolean.parseBoolean gives false for null or any value other than "true", ignoring
            // case.
            emailCommandConfig.setEmailCommandEnabled(Boolean.parseBoolean(paramValue));

            propertyCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMAIL_PARSER_SUBJECT_ID", QueryConstants.EQUAL, false);
            paramValue = (String) dataObject.getValue("GlobalConfig", "PARAMVALUE", propertyCriteria);
            // Null becomes "" so the subject id and delimiter getters never return null.
            emailCommandConfig.setEmailCommandSubjectId(paramValue == null ? "" : paramValue);

            propertyCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMAIL_PARSER_DELIMITER", QueryConstants.EQUAL, false);
            paramValue = (String) dataObject.getValue("GlobalConfig", "PARAMVALUE", propertyCriteria);
            emailCommandConfig.setEmailCommandDelimiter(paramValue == null ? "" : paramValue);

            // If the parser lookup throws, the whole build fails and nothing is cached.
            ZiaParserBean parserBean =ZIAAPIUtil.getInstance().getZiaParserBean("request");
            emailCommandConfig.parserId =  parserBean.getId();
            emailCommandConfig.setZiaParserEnabled(parserBean.isEnabled());
            emailCommandConfig.setZiaParserSubjectId(parserBean.getSubject());
            emailCommandConfig.setZiaParserIncludedFields(parserBean.getIncludedFields());
            emailCommandConfig.setZiaParserExcludedActions(parserBean.getExcludedActions());
            emailCommandConfig.setAppendZiaParserInfo(parserBean.canAppendParserInfo());
            emailCommandConfig.setZiaParserInfoContent(parserBean.getParserInfoContent());
            emailCommandConfig.setZpAckEnabled(parserBean.isZiaParserAckEnabled());

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while constructing the Email command config", ex);
            throw new RuntimeException(ex);
        }
        return emailCommandConfig;
    }

    public boolean isEmailCommandEnabled() {
        return isEmailCommandEnabled;
    }

    public void setEmailCommandEnabled(boolean emailCommandEnabled) {
        isEmailCommandEnabled = emailCommandEnabled;
    }

    public String getEmailCommandSubjectId() {
        return emailCommandSubjectId;
    }

    public void setEmailCommandSubjectId(String emailCommandSubjectId) {
        this.emailCommandSubjectId = emailCommandSubjectId;
    }

    public String getEmailCommandDelimiter() {
        return emailCommandDelimiter;
    }

    public void setEmailCommandDelimiter(String emailCommandDelimiter) {
        this.emailCommandDelimiter = emailCommandDelimiter;
    }

    public boolean isZiaParserEnabled() {
        return zpEnabled;
    }

    public void setZiaParserEnabled(boolean ziaParserEnabled) {
        this.zpEnabled = ziaParserEnabled;
    }

    public String getZiaParserSubjectId() {
        return zpSubject;
    }

    public void setZiaParserSubjectId(String ziaParserSubjectId) {
        this.zpSubject = ziaParserSubjectId;
    }

    public List<String> getZiaParserIncludedFields() {
        return zpIncludedFields;
    }

    /**
     * Splits on a comma and any following whitespace, so "a, b,c" gives [a, b, c]. Null or empty
     * input keeps the current list. The result is fixed-size, so add or remove throws
     * UnsupportedOperationException.
     */
    public void setZiaParserIncludedFields(String zpIncludedFields) {
        if(!MailUtilities.isNullOrEmptyString(zpIncludedFields)) {
            this.zpIncludedFields = Arrays.asList(zpIncludedFields.split(",\\s*"));
        }
    }

    public List<String> getZiaParserExcludedActions() {
        return zpExcludedActions;
    }

    public void setZiaParserExcludedActions(String zpExcludedActions) {
        if(!MailUtilities.isNullOrEmptyString(zpExcludedActions)) {
            this.zpExcludedActions = Arrays.asList(zpExcludedActions.split(",\\s*"));
        }
    }

    public String getAppendZiaParserInfo() {
        return zpAppendParserInfo;
    }

    /**
     * "none", in any case, suppresses the parser info in getZiaParserInfoContentForDollarVariable.
     * The default is "all".
     */
    public void setAppendZiaParserInfo(String zpAppendParserInfo) {
        this.zpAppendParserInfo = zpAppendParserInfo;
    }

    private String getZiaParserInfoContent() {
        return zpParserInfoContent;
    }

    public void setZiaParserInfoContent(String zpParserInfoContent) {
        this.zpParserInfoContent = zpParserInfoContent;
    }

    public boolean isZpAckEnabled() {
        return this.zpAckEnabled;
    }

    public void setZpAckEnabled(boolean zpAckEnabled) {
        this.zpAckEnabled = zpAckEnabled;
    }

    /**
     * Returns "" unless the parser is enabled and the append mode is not "none". Otherwise returns
     * the stored content, or an HTML form of it when getAsHtml is true.
     */
    public String getZiaParserInfoContentForDollarVariable(boolean getAsHtml) {
        String parserInfo = "";
        if (isZiaParserEnabled() && !"none".equalsIgnoreCase(getAppendZiaParserInfo())) {
            parserInfo = getZiaParserInfoContent();
            if (getAsHtml) {
                try {
                    parserInfo = XSSEncoder.getInstance().encodeHTML(parserInfo);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Each line gets a trailing <br/>, and any leading whitespace run becomes exactly
                // four &nbsp;. For example, "a" and "   b" give
                // "a<br/>&nbsp;&nbsp;&nbsp;&nbsp;b<br/>". Trailing empty lines are dropped by
                // split.
                String[] sentences = parserInfo.split("\n");
                StringBuilder sb = new StringBuilder();
                for (String s : sentences) {
                    sb.append(RegExUtils.replaceAll(s, "^\\s+", "&nbsp;&nbsp;&nbsp;&nbsp;")).append("<br/>");
                }
                parserInfo = sb.toString();
            }
        }
        return parserInfo;
    }

    public Long getZiaParserId() {
        return parserId;
    }
}
