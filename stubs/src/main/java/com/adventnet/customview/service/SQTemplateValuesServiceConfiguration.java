// Stand-in for the custom view template values service settings.
package com.adventnet.customview.service;

public class SQTemplateValuesServiceConfiguration {
}
