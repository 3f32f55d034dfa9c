// Stand-in for the web client's user preferences.
package com.adventnet.client.view;

public class UserPersonalizationAPI {
}
