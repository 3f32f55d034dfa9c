// Stand-in for the web client's default cell transformer.
package com.adventnet.client.components.table.web;

public class DefaultTransformer {
}
