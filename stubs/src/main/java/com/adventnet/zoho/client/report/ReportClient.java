// Stand-in for the analytics service client (com.adventnet.zoho.client.report.ReportClient), which calls the
// maker's analytics service over HTTP: that service is not reachable from this machine, so every service call
// fails with a ServerException.
package com.adventnet.zoho.client.report;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class ReportClient {
    private static final int UNREACHABLE = 503;
    private String reportServerURL = "";
    private String iamServerURL;
    private String proxyHost;
    private int proxyPort;

    public ReportClient(String authToken) {
    }

    public ReportClient(String clientId, String clientSecret, String refreshToken) {
    }

    public void setReportServerURL(String reportServerURL) {
        this.reportServerURL = reportServerURL;
    }

    public void setIamServerURL(String iamServerURL) {
        this.iamServerURL = iamServerURL;
    }

    public void setProxy(String host, int port, String user, String password, String type) {
        this.proxyHost = host;
        this.proxyPort = port;
    }

    public String getURI(String emailId) {
        return reportServerURL + "/api/" + emailId;
    }

    public String getURI(String emailId, String databaseName) {
        return getURI(emailId) + "/" + databaseName;
    }

    public String getURI(String emailId, String databaseName, String tableName) {
        return getURI(emailId, databaseName) + "/" + tableName;
    }

    public boolean isValidate(String uri) throws ServerException {
        throw unreachable(uri);
    }

    public boolean isDbExist(String uri, String databaseName, HashMap config) throws ServerException {
        throw unreachable(uri);
    }

    public Map isSystemTable(String uri, HashMap config) throws ServerException {
        throw unreachable(uri);
    }

    public long getDatabaseID(String uri, String databaseName) throws ServerException {
        throw unreachable(uri);
    }

    public String getDatabaseName(String uri, long databaseId) throws ServerException {
        throw unreachable(uri);
    }

    public Document getDatabaseMetaData(String uri, String metadata, HashMap config) throws ServerException {
        throw unreachable(uri);
    }

    public Object copyDatabase(String uri, HashMap config) throws ServerException {
        throw unreachable(uri);
    }

    public String getCopyDBKey(String uri, HashMap config) throws ServerException {
        throw unreachable(uri);
    }

    public void copyReport(String uri, String views, String databaseName, String copyDBKey, HashMap config)
            throws ServerException {
        throw unreachable(uri);
    }

    public void deleteDatabase(String uri, String databaseName, HashMap config) throws ServerException {
        throw unreachable(uri);
    }

    public ShareInfo getShareInfo(String uri, HashMap config) throws ServerException {
        throw unreachable(uri);
    }

    public PlanInfo getPlanInfo(String uri, HashMap config) throws ServerException {
        throw unreachable(uri);
    }

    public void createTable(String uri, String tableDesign, HashMap config) throws ServerException {
        throw unreachable(uri);
    }

    public void addColumn(String uri, String columnName, String dataType, HashMap config) throws ServerException {
        throw unreachable(uri);
    }

    public void renameColumn(String uri, String oldName, String newName, HashMap config) throws ServerException {
        throw unreachable(uri);
    }

    public void deleteColumn(String uri, String columnName, HashMap config) throws ServerException {
        throw unreachable(uri);
    }

    public void deleteView(String uri, String viewName, boolean deleteDependents, HashMap config) throws ServerException {
        throw unreachable(uri);
    }

    public Map addRow(String uri, HashMap values, HashMap config) throws ServerException {
        throw unreachable(uri);
    }

    public void updateData(String uri, HashMap values, String criteria, HashMap config) throws ServerException {
        throw unreachable(uri);
    }

    public void deleteData(String uri, String criteria, HashMap config) throws ServerException {
        throw unreachable(uri);
    }

    public void importDataInBatches(String uri, String importType, File csvFile, HashMap config, int batchSize,
            long sleepMillis) throws ServerException {
        throw unreachable(uri);
    }

    private static ServerException unreachable(String uri) {
        return new ServerException(UNREACHABLE, "The analytics service is not reachable: " + uri);
    }
}
