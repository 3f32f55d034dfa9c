/*
 * Extends the entity or relationship response with a file to return: its path, name and length, an
 * inline-preview flag, a delete flag and an authentication ID. All members are plain setters and
 * getters. Path and authentication ID default to null, both flags to false and the length to -1,
 * while fileName has no initializer and starts as null.
 */
package com.calvodex.sdpod.v3api;

public class FileResponse extends EntityOrRelationshipResponse {
    public FileResponse(String entityOrRelationshipName) {
        super(entityOrRelationshipName);
    }
    public FileResponse(String entityOrRelationshipName, boolean isBulk) {
        super(entityOrRelationshipName, isBulk);
    }

    private String filePath=null;
    private String fileName;
    private boolean toDelete=false;
    private Long authenticationID=null;

    public void setFilePath(String filePath){
        this.filePath = filePath;
    }
    public String getFilePath(){
        return this.filePath;
    }

    public void setFileName(String fileName){
        this.fileName = fileName;
    }
    public String getFileName(){
        return this.fileName;
    }

    /**
     * The flag is only stored here; acting on it is left to the code that reads isToDelete.
     */
    public void setToDelete(boolean toDelete){
        this.toDelete = toDelete;
    }
    public boolean isToDelete(){
        return this.toDelete;
    }
    private boolean preview=false;
    private int fileLength=-1;

    /**
     * Shown in the browser (inline) rather than downloaded.
     */
    public void setPreview(boolean preview){
        this.preview = preview;
    }
    public boolean isPreview(){
        return this.preview;
    }

    /**
     * The file's length in bytes, sent as the content length; -1 when not set.
     */
    public void setFileLength(int fileLength){
        this.fileLength = fileLength;
    }
    public int getFileLength(){
        return this.fileLength;
    }
    public void setAuthenticationID(Long authenticationID){
        this.authenticationID = authenticationID;
    }
    public Long getAuthenticationID(){
        return this.authenticationID;
    }


}
