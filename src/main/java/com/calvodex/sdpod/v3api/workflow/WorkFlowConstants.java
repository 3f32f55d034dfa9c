package com.calvodex.sdpod.v3api.workflow;

/**
 * Marks the classes of the workflows' API (their entities' transformers).
 */
public interface WorkFlowConstants {
}
