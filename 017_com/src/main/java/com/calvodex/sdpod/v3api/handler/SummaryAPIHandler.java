package com.calvodex.sdpod.v3api.handler;

public class SummaryAPIHandler extends com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler {
}
