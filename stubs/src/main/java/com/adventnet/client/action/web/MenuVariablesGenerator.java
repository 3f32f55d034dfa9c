// Stand-in for the web client's menu variables.
package com.adventnet.client.action.web;

public class MenuVariablesGenerator {
}
