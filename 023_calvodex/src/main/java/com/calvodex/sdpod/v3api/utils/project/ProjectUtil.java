package com.calvodex.sdpod.v3api.utils.project;

public class ProjectUtil {
}
