package com.calvodex.servicedesk.telephony;

/**
 * The listener that ZohoTelephonyUtil hands to the Zoho telephony's push channel (DMSSetup) when it connects. The
 * channel calls none of its members here: the maker's messaging service is out of reach (see the DMSSetup stand-in).
 */
public class DMSListener
{
}
