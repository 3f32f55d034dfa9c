package com.calvodex.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class NewCommonListForm extends ActionForm
{
}
