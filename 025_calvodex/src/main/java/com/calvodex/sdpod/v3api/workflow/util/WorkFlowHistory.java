package com.calvodex.sdpod.v3api.workflow.util;

public interface WorkFlowHistory {
}
