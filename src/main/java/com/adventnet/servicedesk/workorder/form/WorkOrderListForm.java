package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

/**
 * The list page's Struts form. There is no reset override, and the inherited ActionForm reset does
 * nothing, so values from an earlier request stay in place whenever the same instance is reused.
 */
public class WorkOrderListForm extends ActionForm {

	private String go = null;
	private String viewName = null;
	private String siteID = null;
	/**
	 * Bound through getCheckbox and setCheckbox, so the request parameter and bean property are
	 * "checkbox", not "check". It stays null until setCheckbox is called.
	 */
	private String[] check = null;
	private String deleteRequest = null;
	private String pickUpRequest = null;
	private String closeRequest = null;
	private String technician = null;
	private String reqOperation = null;
	/**
	 * Kept as text; nothing here parses it, so an empty or non-numeric value reaches the caller
	 * unchanged.
	 */
	private String refreshTime = null;
	private String mergeRequest = null;
	private String linkRequest = null;
	private String mergeParent=null;

    
    /**
     * Sets the viewName the form
     * @param viewName the viewName to set
     */
    public void setViewName( String viewName )
    {
        this.viewName = viewName;
    }
    /**
     * Gets the viewName
     * @return viewName
     */
    public String getViewName(  )
    {
        return viewName;
    }

	/**
	 * Sets siteID
	 * @param siteID 
	 * The siteID to set.
	 */
	public void setSiteID(String siteID) {
		this.siteID = siteID;
	}
	/**
	 * Gets siteID
	 * @return Returns the siteID.
	 */
	public String getSiteID() {
		return siteID;
	}
	/**
	 * Set check box value
	 * @param chk
	 */
	public void setCheckbox(String[] chk)  {
		check = chk;		
	}
	/**
	 * get check box value
	 * @return check
	 */
	public String[] getCheckbox()
	{		
		// Returns the stored array itself, so changes to its elements change the form.
		return check;
	}
	/**
	 * set delete request value
	 * @param delReq
	 */
	public void setDeleteRequest(String delReq)
	{
		deleteRequest = delReq;
	}
	/**
	 * get delete request
	 * @return deleteRequest
	 */
	public String getDeleteRequest()
	{
		return deleteRequest;
	}
	/**
	 * set pick up
	 * @param pickUpReq
	 */
	public void setPickUpRequest(String pickUpReq)
	{
		pickUpRequest = pickUpReq;
	}
	/**
	 * get pick up
	 * @return pickUpRequest
	 */
	public String getPickUpRequest()
	{
		return pickUpRequest;
	}
	/**
	 * set close request
	 * @param closeReq
	 */
	public void setCloseRequest(String closeReq)
	{
		closeRequest= closeReq;
	}
	/**
	 * get close request
	 * @return closeRequest
	 */
	public String getCloseRequest()
	{
		return closeRequest;
	}
	/**
	 * set technician
	 * @param tech
	 */
	public void setTechnician(String tech)
	{
		technician= tech;
	}
	/**
	 * get technician
	 * @return technician
	 */
	public String getTechnician()
	{
		return technician;
	}
	/**
	 * set op
	 * @param oper
	 */
	public void setReqOperation(String oper)
	{
		reqOperation = oper;
	}
	/**
	 * get op
	 * @return reqOperation
	 */
	public String getReqOperation()
	{
		return reqOperation;
	}
	/**
	 * Gets go
	 * @return Returns the go.
	 */
	public String getGo() {
		return go;
	}
	/**
	 *  Sets go
	 * @param go
	 */
	public void setGo(String go) {
		this.go = go;
	}
	/**
	 *  Sets RefreshTime 
	 *  @param refreshTime
	 */
	public void setRefreshTime(String refreshTime) {
		this.refreshTime = refreshTime;
	}
	/**
	 *  Gets RefreshTime
	 *  @return java.lang.String
	 */
	public String getRefreshTime(){
		return this.refreshTime;
	}
	/**
	 *  Sets mergeRequest 
	 *  @param mergeRequest
	 */
	public void setMergeRequest(String mergeRequest) {
		this.mergeRequest = mergeRequest;
	}
	/**
	 *  Gets mergeRequest
	 *  @return java.lang.String
	 */
	public String getMergeRequest(){
		return this.mergeRequest;
	}	  
	/**
	 *  Sets linkRequest 
	 *  @param linkRequest
	 */
	public void setLinkRequest(String linkRequest) {
		this.linkRequest = linkRequest;
	}
	/**
	 *  Gets linkRequest 
	 *  @return java.lang.String
	 */
	public String getLinkRequest(){
		return this.linkRequest;
	}
	
	/**
	 * Declared apart from the other fields but starts null like them, and Struts binds it by the
	 * property name "globalViewName".
	 */
	private String globalViewName = null;
		
	public void setGlobalViewName(String globalViewName){
		this.globalViewName = globalViewName;
	}
	
	public String getGlobalViewName(){
		return this.globalViewName;
	}
	
    /**
     * @param mergeParent the mergeParent to set
     */
    public void setMergeParent(String mergeParent) {
        this.mergeParent = mergeParent;
    }
	/**
	 * @return the mergeParent
	 */
	public String getMergeParent() {
		return mergeParent;
	}
}
