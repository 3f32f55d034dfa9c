package com.calvodex.servicedesk.mvc;

/**
 * The form that WebClientServlet hands to an action when its route names none; the routes' own
 * forms extend it and fill themselves in populateFormValues(request, response).
 */
public class ActionForm
{
}
