// Stand-in for the framework's query type (com.adventnet.ds.query.Query): a select or union query.
package com.adventnet.ds.query;

import java.io.Serializable;

public interface Query extends Serializable, Cloneable {
}
