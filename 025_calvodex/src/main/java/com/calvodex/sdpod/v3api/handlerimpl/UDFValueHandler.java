package com.calvodex.sdpod.v3api.handlerimpl;

public class UDFValueHandler extends com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler {
}
