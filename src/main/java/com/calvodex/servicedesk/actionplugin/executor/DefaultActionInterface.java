package com.calvodex.servicedesk.actionplugin.executor;

/**
 * The base of the product's own actions (integrations, scripts, push notifications); each gives
 * its execute.
 */
public abstract class DefaultActionInterface implements ActionInterface
{
}
