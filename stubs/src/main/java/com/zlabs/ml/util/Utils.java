// Stand-in for the Zoho Labs ML library's helpers (com.zlabs.ml.util.Utils): the text-cleaning stages and a
// re-initialisation that the stand-in has no caches for.
package com.zlabs.ml.util;

public class Utils {
    public enum Stage {
        SIGNATURE_REMOVAL
    }

    public static void reInit() {
        // the stand-in keeps no loaded models, so there is nothing to reload
    }
}
