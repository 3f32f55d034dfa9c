package com.calvodex.servicedesk.actionplugin.servlet;

import javax.servlet.http.HttpServlet;

/**
 * The servlets that run the custom actions and integrations' calls from the client: each serves
 * GET and POST alike.
 */
public abstract class ActionExecutorServlet extends HttpServlet
{
}
