// Stand-in for the web client's transformer context.
package com.adventnet.client.components.web;

public class DefaultTransformerContext implements TransformerContext {
}
