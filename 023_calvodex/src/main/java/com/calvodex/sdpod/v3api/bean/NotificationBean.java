package com.calvodex.sdpod.v3api.bean;

public class NotificationBean {
}
