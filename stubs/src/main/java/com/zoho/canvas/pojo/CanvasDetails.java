// Stand-in for the canvas library's canvas description (com.zoho.canvas.pojo.CanvasDetails).
package com.zoho.canvas.pojo;

import org.json.JSONArray;
import org.json.JSONObject;

public class CanvasDetails {
    private String canvasName;
    private long canvasId;
    private long tabId;
    private int featureType;
    private int status;
    private Long layoutId;
    private Long createdBy;
    private long createdTime;
    private Long modifiedBy;
    private long modifiedTime;
    private JSONArray childrenInfo;
    private JSONObject uiDetails;
    private int source;
    private JSONObject canvasProps;
    private boolean parseNeed;

    public CanvasDetails(String canvasName) {
        this.canvasName = canvasName;
    }

    public void setCanvasName(String canvasName) {
        this.canvasName = canvasName;
    }

    public void setCanvasId(long canvasId) {
        this.canvasId = canvasId;
    }

    public void setTabId(long tabId) {
        this.tabId = tabId;
    }

    public void setFeatureType(int featureType) {
        this.featureType = featureType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLayoutId(Long layoutId) {
        this.layoutId = layoutId;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setChildrenInfo(JSONArray childrenInfo) {
        this.childrenInfo = childrenInfo;
    }

    public void setUiDetails(JSONObject uiDetails) {
        this.uiDetails = uiDetails;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setCanvasProps(JSONObject canvasProps) {
        this.canvasProps = canvasProps;
    }

    public void setParseNeed(boolean parseNeed) {
        this.parseNeed = parseNeed;
    }
}
