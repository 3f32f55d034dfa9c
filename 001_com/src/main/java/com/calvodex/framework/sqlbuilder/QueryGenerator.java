package com.calvodex.framework.sqlbuilder;

public class QueryGenerator
{
}
