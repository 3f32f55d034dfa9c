package com.calvodex.servicedesk.change.form;

import org.apache.struts.action.ActionForm;

public class ChangeNotificationForm extends ActionForm
{
}
