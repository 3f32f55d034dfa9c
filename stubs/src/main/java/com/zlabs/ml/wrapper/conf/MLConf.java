// Stand-in for the Zoho Labs ML service wrapper's set-up (com.zlabs.ml.wrapper.conf.MLConf): the home folder models
// are kept under.
package com.zlabs.ml.wrapper.conf;

import java.io.File;

public class MLConf {
    private static String home;

    public static void init(String home, boolean remote) {
        MLConf.home = home;
        new File(home).mkdirs();
    }
}
