package com.calvodex.sdpod.v3api.bean;

/**
 * A stage of a workflow timer: when it runs and its actions.
 */
public class TimerStageBean extends DynamicEntityBean {
}
