// Stand-in for the workflow engine's message (com.adventnet.workengine.message.WorkFlowMessage): the workflow
// template to run and its data.
package com.adventnet.workengine.message;

public class WorkFlowMessage {
    private String templateName;
    private ObjectStore objectStore;

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public ObjectStore getObjectStore() {
        return objectStore;
    }

    public void setObjectStore(ObjectStore objectStore) {
        this.objectStore = objectStore;
    }
}
