package com.calvodex.mdh;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The list of ids or role names that MDHUsers keeps in the cache for a help desk or an account.
 */
public class CustomList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public void insert(E element) {
        add(element);
    }

    /**
     * Removes every occurrence of the element.
     */
    public void erase(E element) {
        while (remove(element)) {
        }
    }

    public void eraseAll(Collection<?> elements) {
        removeAll(elements);
    }
}
