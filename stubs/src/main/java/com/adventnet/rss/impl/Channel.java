// Stand-in for the RSS library's channel (com.adventnet.rss.impl.Channel): its title and items.
package com.adventnet.rss.impl;

import java.util.ArrayList;
import java.util.Collection;

public class Channel {
    private String title;
    private Collection items = new ArrayList();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Collection getItems() {
        return items;
    }

    public void setItems(Collection items) {
        this.items = items;
    }
}
