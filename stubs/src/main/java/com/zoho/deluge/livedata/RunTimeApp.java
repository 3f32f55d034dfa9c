// Stand-in for the script engine's running application (com.zoho.deluge.livedata.RunTimeApp).
package com.zoho.deluge.livedata;

public class RunTimeApp {
}
