package com.adventnet.servicedesk.utils;

/**
 * The MSP edition's ServiceDeskUtil: the help desk's, whose instance and licence's edition
 * (isMSPOrSCP, isSCPLicense) its edition's classes read through it.
 */
public class MSPServiceDeskUtil extends ServiceDeskUtil
{
}
