package com.adventnet.db.persistence.metadata;

/** Stand-in for the persistence framework's event sent before a table changes. */
public class MetaDataPreChangeEvent {
}
