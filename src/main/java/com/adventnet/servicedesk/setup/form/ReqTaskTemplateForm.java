package com.adventnet.servicedesk.setup.form;

/** A request template's task, as the older page of a template's tasks edits it. */
public class ReqTaskTemplateForm extends TaskTemplateForm
{
}
