package com.calvodex.servicedesk.sdpapi.v2.framework;

public abstract class SDPAPIV2ModuleExecutor
{
}
