/*
 * Struts form bean carrying the values of a notification submission: addressing fields, subject
 * and body text, content type, attachment details, and several identifiers and flags. It overrides
 * no validation or reset logic. Each property is a plain String with a getter and setter. Struts
 * binds request parameters to these properties by matching accessor names, so renaming an accessor
 * pair silently stops that property from receiving its parameter.
 */
package com.adventnet.servicedesk.notification.form;

import org.apache.struts.action.ActionForm;

public class SDNotifyForm extends ActionForm
{
/**
 * Fields start as null, so a parameter absent from the request leaves its getter returning null
 * rather than an empty string.
 */
private String to=null;
public String getTo()
{
	return to;
}
public void setTo(String to)
{
this.to=to;
}
private String subject=null;
public String getSubject()
{
	return subject;
}
public void setSubject(String subject)
{
this.subject=subject;
}
private String desc=null;
public String getDesc()
{
	return desc;
}
public void setDesc(String desc)
{
this.desc=desc;
}
private String contentType=null;
public String getContentType()
{
	return contentType;
}
public void setContentType(String contentType)
{
this.contentType=contentType;
}

private String mode=null;
public void setMode(String mode)
{
	this.mode=mode;
}
public String getMode()
{
	return this.mode;
}

private String send=null;
public String getSend(){
	return send;
}
public void setSend(String send){
	this.send=send;
}

private String from=null;
public String getFrom(){
	return from;	
}

public void setFrom(String from){
	this.from=from;
}

/**
 * userID and id are held as Strings, so any numeric conversion is left to the code that reads the
 * form.
 */
private String userID=null;

public String getUserID()
{
	return userID;
}
public void setUserID(String userID)
{
this.userID=userID;
}

private String id=null;

public String getId(){
	return id;
}
public void setId(String id){
	this.id=id;
}

private String orgReqIDStr=null;

public String getOrgReqIDStr(){
	return orgReqIDStr;
}
public void setOrgReqIDStr(String orgReqIDStr){
	this.orgReqIDStr=orgReqIDStr;
}

private String module=null;
public String getModule(){
	return this.module;
}
public void setModule(String module){
	this.module=module;
}

private String notifyTo=null;
public String getNotifyTo(){
	return this.notifyTo;
}
public void setNotifyTo(String notifyTo){
	this.notifyTo = notifyTo;
}

private String ccAddress = null;
public String getCcAddress(){
	return ccAddress;
}
public void setCcAddress(String ccAddress){
	this.ccAddress = ccAddress;
}

private String attach = null;
public String getAttach(){
	return attach;
}

public void setAttach(String attach){
	this.attach= attach;
}

private String attPath=null;
public String getAttPath(){
	return attPath;
}
public void setAttPath(String attPath){
	this.attPath=attPath;
}

private String attSize=null;
public String getAttSize(){
	return attSize;
}
public void setAttSize(String attSize){
	this.attSize=attSize;
}

/**
 * Unlike the other fields this one has no explicit initializer, but as an instance field it still
 * defaults to null.
 */
private String attachments ;
public String getAttachments(){
	return attachments;
}
public void setAttachments(String attachments){
	this.attachments=attachments;
}

private String isForward = null;

public String getIsForward(){
	return isForward;
}
/**
 * The setter's parameter name does not affect binding. Struts resolves the isForward property
 * purely from the getIsForward and setIsForward pair.
 */
public void setIsForward(String value){
	isForward=value;
}

private String draftID = null;

public String getDraftID(){
	return draftID;
}
public void setDraftID(String draftID){
	this.draftID = draftID;
}

private String queueId = null;
public String getQueueId(){
	return this.queueId;
}
public void setQueueId(String qid){
	this.queueId=qid;
}

private String inReplyTo=null;

public String getInReplyTo() {
	return inReplyTo;
}
public void setInReplyTo(String irt) {
	this.inReplyTo=irt;
}

/**
 * These four fields are declared ahead of their accessors but follow the same pattern: null by
 * default and bound by name.
 */
private String submit=null;
private String enableNotify=null;
private String notifyModule=null;
private String notifyToVendor=null;

public String getSubmit(){
	return submit;
}
public void setSubmit(String submit){
	this.submit=submit;
}
public String getEnableNotify(){
	return enableNotify;
}
public void setEnableNotify(String enableNotify){
	this.enableNotify=enableNotify;
}
public String getNotifyModule(){
	return notifyModule;
}
public void setNotifyModule(String notifyModule){
	this.notifyModule=notifyModule;
}
public String getNotifyToVendor(){
	return notifyToVendor;
}
public void setNotifyToVendor(String notifyToVendor){
	this.notifyToVendor=notifyToVendor;
}
}
