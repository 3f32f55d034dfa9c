package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class SetUpCommonForm extends ActionForm
{
}
