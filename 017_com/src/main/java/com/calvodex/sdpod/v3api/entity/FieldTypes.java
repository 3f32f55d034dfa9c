package com.calvodex.sdpod.v3api.entity;

public class FieldTypes {
}
