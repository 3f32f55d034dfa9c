package com.adventnet.servicedesk.utils;

public interface SDAuthorizationUtil
{
}
