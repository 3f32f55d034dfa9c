package com.calvodex.servicedesk.actionplugin.workorder.util;

/**
 * The request rules' criteria and actions of the managed service providers' edition: the help
 * desk's, on which the support center edition's (SCPRequestActionExecutionUtil) adds the account,
 * sub account and product criteria.
 */
public class MSPRequestActionExecutionUtil extends RequestActionExecutionUtil {

    protected MSPRequestActionExecutionUtil() {
    }
}
