/*
 * Holds the state of one attachment operation (module, entity id, uploaded file, size limit,
 * description, key) and maps module names to resource keys, table and id-column pairs, and div
 * ids. The permission checks use the attached entity form when one is set. Otherwise they create a
 * bridge implementation by reflection and ask it about the current module's entity.
 * getFormAsJsonObject turns attachment rows into JSON, taken either from the hashtable given to
 * setAttachmentsDetails or from rows collected by setAddedAttachment. When neither holds anything,
 * it returns a single-file object instead. Fields set on the instance returned by getInstance are
 * seen by every caller of getInstance.
 */
package com.adventnet.servicedesk.kbase.form;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentForm extends SDPBaseForm {

    /**
     * Lazily created shared instance. It is only assigned inside the synchronized getInstance.
     */
    private static AttachmentForm attachmentform = null;

    /**
     * Synchronized on the class so that two first callers cannot each create and publish their own
     * instance.
     */
    public static synchronized AttachmentForm getInstance() {
        if (attachmentform == null) {
            attachmentform = new AttachmentForm();
        }
        return attachmentform;
    }
    
    private String module = "";  

    /**
     * A null, a non-String or the literal text "null" leaves the previous module in place
     * (initially ""). The five Change_ section names collapse to "Change" so that getTableDetails
     * resolves them to ChangeFileAttachment. The match is case-sensitive, so "Change_Review" is
     * not among them and is stored unchanged.
     */
    public void setModule(Object module) {
        if (module != null && module instanceof String && !"null".equals(module)) {
            if(module.equals("Change_IMPACTDESC") || module.equals("Change_ROLLOUTPLAN") || module.equals("Change_BACKOUTPLAN") || module.equals("Change_CHECKLIST") || module.equals("Change_REVIEW")) {
                this.module = "Change";
            } else {
                this.module = module.toString();
            }
        }
    }

    public String getModule() {
        return module;
    }

    private String key = "";

    /**
     * A null argument keeps the previous key rather than clearing it.
     */
    public void setKey(String key) {
        if (key != null) {
            this.key = key;
        }
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns two parallel arrays. The first holds resource keys and the second holds the matching
     * section names, paired by index. For example, ChangeResolution pairs "sdp.change.rollout"
     * with "ROLLOUTPLAN" at index 1. An unknown module yields an empty list, and a null module
     * throws a NullPointerException.
     */
    public List<String[]> getProcessingDetails(String module) throws Exception {
        List<String[]> details = new ArrayList<String[]>();
        if (module.equals("Project")) {
            details.add(new String[] {
                    "sdp.project.attachment"
                });
            details.add(new String[] {
                    "Project"
                });
        } else if (module.equals("MileStone")) {
            details.add(new String[] {
                    "sdp.project.milestone.attachment"
                });
            details.add(new String[] {
                    "MileStone"
                });
        } else if (module.equals("Task")) {
            details.add(new String[] {
                    "sdp.task.attachment.title"
                });
            details.add(new String[] {
                    "Task"
                });
        } else if (module.equals("Change_Review")) {
            details.add(new String[] {
                    "sdp.change.review"
                });
            details.add(new String[] {
                    "REVIEW"
                });
        } else if (module.equals("ChangeResolution")) {
            details.add(new String[] {
                    "sdp.change.impact",
                    "sdp.change.rollout",
                    "sdp.change.backout",
                    "sdp.change.checklist"
                });
            details.add(new String[] {
                    "IMPACTDESC",
                    "ROLLOUTPLAN",
                    "BACKOUTPLAN",
                    "CHECKLIST"
                });
        } else if (module.equals("Solutions")) {
            details.add(new String[] {
                    "sdp.common.attach.attachedList"
                });
            details.add(new String[] {
                    "Solutions"
                });
        } else if (module.equals("PurchaseRequest")) {
            details.add(new String[] {
                    "sdp.common.attach.purchaserequest.attachedList"
                });
            details.add(new String[] {
                    "PurchaseRequest"
                });
        } else if (module.equals("Request")) {
            details.add(new String[] {
                    "sdp.common.attach.attachedList"
                });
            details.add(new String[] {
                    "Request"
                });
        } else if (module.equals("Chat")) {
            details.add(new String[] {
                    "sdp.common.attach.attachedList"
                });
            details.add(new String[] {
                    "Chat"
                });
        }
        return details;
    }

    /**
     * Returns the attachment table and its entity id column for the module, such as
     * {"TaskAttachments","TASKID"} for "Task". Any other module, including "ChangeResolution" and
     * "Change_Review", returns null, so callers must check for it.
     */
    public String[] getTableDetails(String module) {
        if (module.equals("Project")) {
            return new String[] {
                "ProjectAttachments",
                "PROJECTID"
            };
        } else if (module.equals("MileStone")) {
            return new String[] {
                "MileStoneAttachments",
                "MILESTONEID"
            };
        } else if (module.equals("Task")) {
            return new String[] {
                "TaskAttachments",
                "TASKID"
            };
        } else if (module.equals("Change")) {
            return new String[] {
                "ChangeFileAttachment",
                "CHANGEID"
            };
        } else if (module.equals("Solutions")) {
            return new String[] {
                "SolutionsAttachment",
                "SOLUTIONID"
            };
        } else if (module.equals("PurchaseRequest")) {
            return new String[] {
                "PRAttachment",
                "REQUESTID"
            };
        } else if (module.equals("Request")) {
            return new String[] {
                "WorkOrderAttachment",
                "WORKORDERID"
            };
        } else if (module.equals("Chat")) {
            return new String[] {
                "ChatAttachments",
                "CHAT_INFOID"
            };
        }
        return null;
    }

    /**
     * Converts a size in megabytes, given as text, into bytes. With null it returns the default of
     * 10485760, which is 10 * 1024 * 1024. For "5" the result is 5 * 1024 * 1024 = 5242880. The
     * multiplication runs on the long variable, so large values do not overflow int. Non-numeric
     * text throws a NumberFormatException.
     */
    public long getMaxMbSize(String size) {
        long maxSize = 10485760;
        if (size != null) {
            maxSize = Integer.parseInt(size);
            maxSize = maxSize * 1024 * 1024;
        }
        return maxSize;
    }

    private String fileName = "";

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Returns the same field as getFileName.
     */
    public String getDisp_FileName() {
        return fileName;
    }
    private String sizeinbytes = "";

    public void setSizeInBytes(String sizeinbytes) {
        this.sizeinbytes = sizeinbytes;
    }

    public String getSizeInBytes() {
        return sizeinbytes;
    }
    private long userID = 0;

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public long getUserID() {
        return userID;
    }
    private String operation = "";

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }
    private long maxSize = 0;

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public long getMaxSize() {
        return maxSize;
    }
    /**
     * Boxed value that starts at 0, so getEntityID never returns null unless setEntityID is given
     * a null Long.
     */
    private Long entityid = 0L;

    /**
     * Accepts either numeric text or a Long. Empty text, the text "null" and any other type leave
     * the current id unchanged. Non-numeric text throws a NumberFormatException from the Long
     * constructor.
     */
    public void setEntityID(Object entityid) {
        if (entityid != null && entityid instanceof String && !entityid.equals("") && !"null".equals(entityid)) {
            this.entityid = new Long((String) entityid);
        } else if (entityid instanceof Long) {
            this.entityid = (Long) entityid;
        }
    }

    public Long getEntityID() {
        return entityid;
    }
    private String description = "";

    public void setDescription(String description) {
        // A null description throws here. An empty one is stored as "&nbsp;" so an HTML cell still
        // renders.
        if (!description.equals("")) {
            this.description = description;
        } else {
            this.description = "&nbsp;";
        }
    }

    public String getDescription() {
        return description;
    }

    /**
     * The value is not stored; each call reads the clock again.
     */
    public long getCurrentTime() {
        return System.currentTimeMillis();
    }
    private boolean isMultipart = false;

    public void setIsMultiPart(boolean isMultipart) {
        this.isMultipart = isMultipart;
    }

    public boolean getIsMultiPart() {
        return isMultipart;
    }
    private String message = "";

    /**
     * Derived only from limitExceeded: "exceed" when the limit was flagged, otherwise "attach".
     */
    public String getAttachmentMessage() {
        if (getLimitExceeded()) {
            return "exceed";
        } else {
            return "attach";
        }
    }
    private UploadedFileItem uploadedFileItem = null;

    public UploadedFileItem getUploadedFileItem() {
        return uploadedFileItem;
    }

    public void setUploadedFileItem(UploadedFileItem uploadedFileItem) {
        this.uploadedFileItem = uploadedFileItem;
    }
    private boolean limitExceeded = false;

    public void setLimitExceeded(boolean limitExceeded) {
        this.limitExceeded = limitExceeded;
    }

    public boolean getLimitExceeded() {
        return limitExceeded;
    }
    private String filePath = "";

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
    private SDPBaseForm entityForm = null;
    /**
     * Groups of attachment rows keyed by name. getFormAsJsonObject reads only the values and
     * ignores the keys.
     */
    private Hashtable<String,List<List>> attachmentsDetails;

    public void setEntityForm(SDPBaseForm entityForm) {
        this.entityForm = entityForm;
    }

    public SDPBaseForm getEntityForm() {
        return this.entityForm;
    }

    //onDemand Attachment List
    public String[] getAttachmentModuleDetails() {
        // The map is rebuilt on every call. Each value pairs a resource key with a div id. A
        // module without an entry, such as Request, Chat or Change, makes the method return null.
        HashMap module_AttachmentDivMap = new HashMap();
        module_AttachmentDivMap.put("Project", new String[] {
                "sdp.project.attachment",
                "Attachments_DIV"
            });
        module_AttachmentDivMap.put("MileStone", new String[] {
                "sdp.project.milestone.attachment",
                "MileStoneAttachment_DIV"
            });
        module_AttachmentDivMap.put("Task", new String[] {
                "sdp.task.attachment.title",
                "TaskAttachment_DIV"
            });
        module_AttachmentDivMap.put("Solutions", new String[] {
                "sdp.common.attach.attachedList",
                "SoluitonAttachment_DIV"
            });
        module_AttachmentDivMap.put("PurchaseRequest", new String[] {
                "sdp.common.attach.purchaserequest.attachedList",
                "PurchaseRequestAttachment_DIV"
            });

        return (String[]) module_AttachmentDivMap.get(getModule());
    }

    public void setAttachmentsDetails(Hashtable<String,List<List>> attachmentsDetails) {
        this.attachmentsDetails = attachmentsDetails;
    }

    public Hashtable<String,List<List>> getAttachmentsDetails() {
        return this.attachmentsDetails;
    }
    private String actionResponse = null;

    public void setAttachmentActionResponse(String actionResponse) {
        this.actionResponse = actionResponse;
    }

    public String getAttachmentActionResponse() {
        return actionResponse;
    }

    /**
     * Download rights are exactly view rights.
     */
    public Boolean isAllowedToDownloadAttachment() throws Exception {
        return isAllowedToViewAttachment();
    }

    /**
     * An attached entity form grants viewing outright, without asking it. Otherwise the module is
     * compared ignoring case. For a request, the attachment-specific check for the current
     * thread's user runs first, and the general entity view check runs only if that one fails.
     * Notifications alone passes false plus the isPublic flag. A new bridge is created by
     * reflection on each call, and any failure to load it propagates as an exception. Unlisted
     * modules are refused.
     */
    public Boolean isAllowedToViewAttachment() throws Exception {
        if(entityForm != null) {
            return true;
        } else if("request".equalsIgnoreCase(getModule())) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            if(sdpBridge.isUSerAllowedToViewAttachment(MDHThreadLocal.getUserId(), getEntityID())) {
                return true;
            }
            return sdpBridge.isUserAllowedToViewEntity("request", getEntityID(), true);
        } else if ("PurchaseRequest".equalsIgnoreCase(getModule())) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            return sdpBridge.isUserAllowedToViewEntity("PurchaseRequest", getEntityID(), true); 
        } else if ("Chat".equalsIgnoreCase(getModule())) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            return sdpBridge.isUserAllowedToViewEntity("chat", getEntityID(), true);
        } else if ("Notifications".equalsIgnoreCase(getModule())) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            return sdpBridge.isUserAllowedToViewEntity("Notifications", getEntityID(), false, getIsPublic());
        }
        else {
            return false;
        }
    }

    @Override
    public Boolean isAllowedToAddAttachment() throws Exception {
        if (entityForm != null) {
            return entityForm.isAllowedToAddAttachment();
        } else if ("request".equalsIgnoreCase(getModule())) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            return sdpBridge.isUserAllowedToViewEntity("request", getEntityID(), true);
        } else if ("PurchaseRequest".equalsIgnoreCase(getModule())) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            return sdpBridge.isUserAllowedToViewEntity("PurchaseRequest", getEntityID(), true);
        }  else if ("Chat".equalsIgnoreCase(getModule())) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            return sdpBridge.isUserAllowedToEditEntity("chat", getEntityID(), true);
        } else {
            return false;
        }
    }

    @Override
    public Boolean isAllowedToDeleteAttachment() throws Exception {
        if (entityForm != null) {
            return entityForm.isAllowedToDeleteAttachment();
        } else if ("request".equalsIgnoreCase(getModule())) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            return sdpBridge.isUserAllowedToEditEntity("request", getEntityID(), true);
        } else if ("PurchaseRequest".equalsIgnoreCase(getModule())) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            return sdpBridge.isUserAllowedToEditEntity("PurchaseRequest", getEntityID(), true);
        } else {
            return false;
        }
    }
    /**
     * List of attachment rows built up by setAddedAttachment. getFormAsJsonObject uses it when
     * attachmentsDetails is empty.
     */
    ArrayList attchmentDetail = null;

    /**
     * Each call appends the whole argument as one element, so every element is itself a row list
     * with the layout getComposedResponseJson reads. The list is created on the first call.
     */
    public void setAddedAttachment(ArrayList attchmentDetails) {
        if (attchmentDetail == null) {
            attchmentDetail = new ArrayList();
        }
        attchmentDetail.add(attchmentDetails);
    }
    private Long attachmentID = null;

    public void setAttachmentID(Long attachmentID) {
        this.attachmentID = attachmentID;
    }

    public Long getAttachmentID() {
        return this.attachmentID;
    }

    /**
     * The checks run in order. A "deleted" action response gives an empty array, even if rows
     * exist. With no hashtable rows and no added rows, a single JSONObject is returned. Its file
     * path is looked up from attachmentID, which is why the return type is Object. Otherwise a
     * JSONArray is built from the added rows, or else from every hashtable value. Hashtable
     * iteration order is not defined, so the group order in the array can vary.
     */
    public Object getFormAsJsonObject() throws Exception {
        JSONArray returnArray = new JSONArray();
        Hashtable attachmentTable = (Hashtable) getAttachmentsDetails();
        if((getAttachmentActionResponse() != null) && ("deleted".equals(getAttachmentActionResponse()))){
            return returnArray;
        }
        if ((attachmentTable == null) || (attachmentTable.size() == 0)) {
            if(attchmentDetail == null){
                JSONObject jsonForm = new JSONObject();
                // getAttachmentID can still be null here if setAttachmentID was never called.
                jsonForm.put("filePath", AttachmentUtil.getInstance().getAttachmentPath(this.getAttachmentID()));
                jsonForm.put("fileName", this.getFileName());
                jsonForm.put("authenticationID", this.getAuthenticationID());
                return jsonForm;
            }
            getComposedResponseJson(attchmentDetail,returnArray);
        }
        else {
            Collection attachmentDetails = attachmentTable.values();
            Iterator iter = attachmentDetails.iterator();
            while (iter.hasNext()) {
                ArrayList attachDetailsAry = (ArrayList) iter.next();                
                getComposedResponseJson(attachDetailsAry,returnArray);
            }
        }
        return returnArray;
    }

    /**
     * A null url selects the API content path in the overload below.
     */
    public void getComposedResponseJson(ArrayList attachmentDetailList, JSONArray returnArray) throws Exception {
        getComposedResponseJson(attachmentDetailList, returnArray, null, false);
    }
    /**
     * Each row is read by index: 0 is the id, 1 is the key (which may be null), and 2 is the file
     * name. The size table sits at index 3 when that element is a Hashtable, otherwise at index 5.
     * If index 5 is null, reading the size throws a NullPointerException. Rows are appended to
     * returnArray in list order, so the caller owns the array and sees it grow.
     */
    public void getComposedResponseJson(ArrayList attachmentDetailList, JSONArray returnArray, String url, boolean forNonLogin) throws Exception {
        for(int i=0;i<attachmentDetailList.size();i++){
            ArrayList attachmentDetails = (ArrayList) attachmentDetailList.get(i);
            JSONObject jsonForm = new JSONObject();
            jsonForm.put("id", attachmentDetails.get(0).toString());
            if(attachmentDetails.get(1) != null) {
                jsonForm.put("attachment_key", attachmentDetails.get(1).toString());
            } else {
                jsonForm.put("attachment_key", JSONObject.NULL); 
            }
            jsonForm.put("file_name", attachmentDetails.get(2));
            Hashtable sizeDetails = (attachmentDetails.get(3) instanceof Hashtable) ? (Hashtable) attachmentDetails.get(3) : (Hashtable)attachmentDetails.get(5);
            // Size and units are joined with no separator, so {size=12, units=KB} becomes "12KB".
            // A missing entry shows as the text "null".
            jsonForm.put("size", sizeDetails.get("size")+""+sizeDetails.get("units"));
            // With no url, the link is "/api/v3/attachments/" plus the id. With forNonLogin, the
            // id and then "&KEY=" plus the key are appended to url. Otherwise only the id is
            // appended to url. For example, url "u?id=", id 7 and key "k" give "u?id=7&KEY=k".
            if (url == null) {
                jsonForm.put("content_url", "/api/v3/attachments/" + attachmentDetails.get(0));
            } else if (forNonLogin) {
                jsonForm.put("content_url", url + attachmentDetails.get(0) + "&KEY=" + attachmentDetails.get(1));       
            } else {
                jsonForm.put("content_url", url + attachmentDetails.get(0));
            }
            returnArray.put(jsonForm);
        }
    }
    
    /**
     * Read only by the Notifications branch of the view check, where it is passed to the bridge.
     */
    private boolean isPublic = false;
    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }
    
    public boolean getIsPublic() {
        return this.isPublic;
    }
    
    /**
     * Read only in the single-file JSON that getFormAsJsonObject builds when no rows exist.
     */
    private Long authenticationID = null;
    public void setAuthenticationID(Long authenticationID) {
        this.authenticationID = authenticationID;
    }
    
    public Long getAuthenticationID() {
        return this.authenticationID;
    }
    
    private Long chat_infoid = null;
    public void setChatInfoId(Long value) {
    	chat_infoid = value;
    }
    
    public Long getChatInfoId() {
    	return chat_infoid;
    }
}
