package com.calvodex.servicedesk.changes.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.util.DowntimeModuleInterface;

import java.util.Map;

import org.json.JSONArray;

/**
 * Change-specific rules for the change_downtime sub-entity (Change_DownTimeDetails). Access, locked
 * fields, scoping and validation stay with ChangeHandler, ChangeDowntimeHandler and
 * ChangeDowntimeValidator; this class answers the module's part of DowntimeHandler's steps.
 */
public class ChangeDowntimesUtil extends DowntimeModuleInterface {

    private static ChangeDowntimesUtil changeDowntimesUtil = null;

    private ChangeDowntimesUtil() {
    }

    public static ChangeDowntimesUtil getInstance() {
        if (changeDowntimesUtil == null) {
            changeDowntimesUtil = new ChangeDowntimesUtil();
        }
        return changeDowntimesUtil;
    }

    /**
     * A change downtime sticks with its parent change: ChangeHandler authorises it by stage.
     */
    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray inputArr, EntityBeanObject bean, APIRequest request) throws Exception {
        return true;
    }

    @Override
    public boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo navigationInfo) {
        return true;
    }

    @Override
    public void getNonEditableFields(Long parentId, EntityBeanObject currentBean, String timeType, JSONArray inputArr, APIRequest request) {
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery selectQuery, APIRequest request) throws Exception {
    }

    /**
     * Nothing to add: DowntimeValidator has already set the time type from the parent change's stage.
     */
    @Override
    public void addDODetails(DataObject dataObject, APIRequest request) throws Exception {
    }

    @Override
    public void scopeEntityData(APIRequest request, EntityBeanObject result) {
    }

    @Override
    public void scopeListData(APIRequest request, SelectQuery selectQuery, ListInfo listInfo, JSONArray inputArr) throws Exception {
    }

    @Override
    public void afterDBEvent(EntityEvent event) {
    }

    @Override
    public void beforeDBEvent(EntityEvent event) {
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject bean, EntityBeanObject currentBean) throws Exception {
    }

    @Override
    public void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest request) throws Exception {
    }

    @Override
    public boolean canEditScheduleOnly(APIRequest request) throws Exception {
        return ChangeODAPIUtil.getInstance().canEditDowntimeScheduleOnly(request);
    }

    @Override
    public boolean canEditActualOnly(APIRequest request) throws Exception {
        return ChangeODAPIUtil.getInstance().canEditDowntimeActualOnly(request);
    }
}
