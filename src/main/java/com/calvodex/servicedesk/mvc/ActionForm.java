package com.calvodex.servicedesk.mvc;

/**
 * The form that WebClientServlet hands to an action when its route names none; the routes' own
 * forms extend it and fill themselves in populateFormValues(request, response). It is a Struts form
 * too, so that the forms it shares with the Struts actions (UDFForm, WorkOrderForm) serve both.
 */
public class ActionForm extends org.apache.struts.action.ActionForm
{
}
