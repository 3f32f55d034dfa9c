// Stand-in for the web client's table transformer context.
package com.adventnet.client.components.table.web;

public class TableTransformerContext extends com.adventnet.client.components.web.DefaultTransformerContext {
}
