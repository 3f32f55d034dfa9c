// Stand-in for the licence's evaluation dates (com.adventnet.tools.prevalent.Vendee): with no valid
// licence there is no evaluation expiry date.
package com.adventnet.tools.prevalent;

import java.util.Date;

public class Vendee {
    private static final Vendee INSTANCE = new Vendee();

    public static Vendee getInstance() {
        return INSTANCE;
    }

    public Date getEvaluationExpiryDate() {
        return null;
    }
}
