package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The Release stage of a change: its permissions are the stage's own (CMBaseHandler), and the
 * changes a release may be associated with are those not in the trash.
 */
public class CMReleaseHandler extends CMBaseHandler {

    private static CMReleaseHandler releaseHandler;

    private CMReleaseHandler() {
    }

    public static synchronized CMReleaseHandler getInstance() {
        if (releaseHandler == null) {
            releaseHandler = new CMReleaseHandler();
        }
        return releaseHandler;
    }

    /**
     * The criteria of the changes offered for a release's association: the given criteria, and the
     * change not trashed.
     */
    public Criteria getCriteriaForAllowedValues(Criteria criteria, Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Criteria notTrashed = new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, QueryConstants.EQUAL);
        return criteria == null ? notTrashed : criteria.and(notTrashed);
    }
}
