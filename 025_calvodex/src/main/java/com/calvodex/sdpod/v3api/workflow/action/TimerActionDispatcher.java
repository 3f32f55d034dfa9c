package com.calvodex.sdpod.v3api.workflow.action;

public class TimerActionDispatcher extends AbstractActionDispatcher {
}
