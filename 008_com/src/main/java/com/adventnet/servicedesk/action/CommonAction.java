package com.adventnet.servicedesk.action;

public class CommonAction
{
}
