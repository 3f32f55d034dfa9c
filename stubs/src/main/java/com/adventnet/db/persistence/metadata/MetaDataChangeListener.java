package com.adventnet.db.persistence.metadata;

/** Stand-in for the persistence framework's contract of a listener told of tables created, altered or dropped. */
public interface MetaDataChangeListener {
    void metaDataChanged(MetaDataChangeEvent event);

    void preMetaDataChange(MetaDataPreChangeEvent event);
}
