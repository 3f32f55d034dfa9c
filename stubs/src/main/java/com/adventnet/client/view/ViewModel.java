// Stand-in for the web client's view model.
package com.adventnet.client.view;

public class ViewModel {
}
