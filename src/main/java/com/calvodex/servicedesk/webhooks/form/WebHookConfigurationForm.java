/*
 * Struts form bean carrying a webhook's settings between the setup page and its action. It holds
 * the id, name, description, method type, URL, API format, arrays of header and parameter names
 * and values, a criteria string and the isFromCT flag. It extends the common setup form with plain
 * getters and setters, plus a toString that summarises the scalar fields.
 */
package com.calvodex.servicedesk.webhooks.form;

import com.adventnet.servicedesk.setup.form.SetUpCommonForm;

public class WebHookConfigurationForm extends SetUpCommonForm
{
	private Long webHookId;
	private String webHookName;
	private String webHookDesc;
	/**
	 * Kept as a primitive while the accessors use Long, so values are boxed and unboxed. Because
	 * of this, setMethodType(null) throws NullPointerException and getMethodType never returns
	 * null.
	 */
	private long methodType;
	private String webHookUrl;
	private String apiFormat;
	private String[] headerName;
	private String[] headerValue;
	private String[] parameterName;
	private String[] parameterValue;
	private String criteriaObject;
	private boolean isFromCT;

    public Long getWebHookId(){
		return webHookId;
    }

    public void setWebHookId(Long webHookIdArg){
		webHookId = webHookIdArg;
	}

	public void setWebHookName( String webHookNameArg )
	{
		webHookName = webHookNameArg;
	}

	public String getWebHookName()
	{
		return  webHookName;
	}

	public void setWebHookDesc( String webHookDescArg )
	{
		webHookDesc = webHookDescArg;
	}

	public String getWebHookDesc()
	{
		return webHookDesc;
	}

	public Long getMethodType()
	{
		return methodType;
	}

	public void setMethodType(Long methodTypeArg)
	{
		methodType = methodTypeArg;
	}
	
	public void setWebHookUrl( String webHookUrlArg )
	{
		webHookUrl = webHookUrlArg;
	}
	public String getWebHookUrl()
	{
		return webHookUrl;
	}

	public void setApiFormat( String formatArg )
	{
		apiFormat = formatArg;
	}
	public String getApiFormat()
	{
		return apiFormat;
	}

	/**
	 * The array is stored by reference, not copied, and the same holds for the other array
	 * setters.
	 */
	public void setHeaderName( String[] headerNameArg )
	{
		headerName = headerNameArg;
	}
	public String[] getHeaderName()
	{
		return headerName;
	}

	public void setHeaderValue(String[] headerValueArg)
	{
		headerValue = headerValueArg;
	}
	public String[] getHeaderValue()
	{
		return headerValue;
	}

	public void setParameterName(String[] parameterNameArg)
	{
		parameterName = parameterNameArg;
	}

	public String[] getParameterName()
	{
		return parameterName;
	}

	public void setParameterValue( String[] parameterValueArg )
	{
		parameterValue = parameterValueArg;
	}
	public String[] getParameterValue()
	{
		return parameterValue;
	}

	public void setCriteriaObject(String criteriaObject) {
		this.criteriaObject = criteriaObject;
	}

	public String getCriteriaObject() {
		return criteriaObject;
	}
	/**
	 * The getter is named getIsFromCT, so the bean property is isFromCT.
	 */
	public void setIsFromCT(boolean isFromCT) {
		this.isFromCT = isFromCT;
	}

	public boolean getIsFromCT() {
		return isFromCT;
	}

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer("::START:WebHookForm::\n");
		try{

			// The id line appears only when an id is set. The other fields print even when null,
			// as "null". Headers, parameters, criteria and isFromCT are left out.
			if(this.getWebHookId() != null ){
				str.append("WebHookId : "+this.getWebHookId()+"\n");
			}

			str.append("webHookName : "+this.getWebHookName()+"\n");
			str.append("Description : "+this.getWebHookDesc()+"\n");
			str.append("MethodType : "+this.getMethodType()+"\n");
			str.append("CallBackUrl : "+this.getWebHookUrl()+"\n");
			str.append("APIFormat : "+this.getApiFormat()+"\n");
			
			str.append("::END:WebHookForm::\n");
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return str.toString();
	}
}
