package com.calvodex.sdpod.v3api.workflow.config;

public class WorkFlowConfig {
}
