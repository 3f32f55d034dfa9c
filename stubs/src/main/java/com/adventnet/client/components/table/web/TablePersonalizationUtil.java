// Stand-in for the web client's table personalization.
package com.adventnet.client.components.table.web;

public class TablePersonalizationUtil {
}
