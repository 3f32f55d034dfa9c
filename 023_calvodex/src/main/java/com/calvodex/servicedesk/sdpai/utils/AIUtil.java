package com.calvodex.servicedesk.sdpai.utils;

public class AIUtil
{
}
