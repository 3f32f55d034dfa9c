// Stand-in for the custom view service provider.
package com.adventnet.customview.service;

public interface ServiceProvider {
}
