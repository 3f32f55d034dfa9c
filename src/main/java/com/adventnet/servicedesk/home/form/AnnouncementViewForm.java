package com.adventnet.servicedesk.home.form;

import org.apache.struts.action.ActionForm;

public class AnnouncementViewForm extends ActionForm
{
}
