package com.calvodex.common.dto;

/**
 * The outcome of an operation handed between layers: its status code (200: done) and its message.
 */
public class DTObject
{
	public Integer statusCode;
	public String message;
}
