package com.calvodex.sdpod.v3api.handlerimpl;

public class MtoNRelationshipHandlerImpl extends com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler {
}
