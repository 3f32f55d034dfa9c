package com.calvodex.sdpod.v3api.utils;

public class TaskUtil {
}
