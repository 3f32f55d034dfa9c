// Stand-in for the canvas library's view selection (com.zoho.canvas.pojo.CanvasParameters): a tab, or canvas
// IDs.
package com.zoho.canvas.pojo;

import java.util.List;

public class CanvasParameters {
    private Long tabId;
    private List<Long> canvasIds;

    public Long getTabId() {
        return tabId;
    }

    public void setTabId(Long tabId) {
        this.tabId = tabId;
    }

    public List<Long> getCanvasIds() {
        return canvasIds;
    }

    public void setCanvasIds(List<Long> canvasIds) {
        this.canvasIds = canvasIds;
    }
}
