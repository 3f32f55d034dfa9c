package com.calvodex.servicedesk.common.listview;

public class SDTableRetrieverAction
{
}
