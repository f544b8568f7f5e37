/*
 * Contract for records that carry their own fetch time, which callers read and write.
 */
package com.belsatro.sdk.db.realm.model;

import java.util.Date;

/**
 * Data that remembers when it was last fetched, so callers can tell whether it is stale.
 */
public interface DataUpdateInterface {

    Date getInternalUpdateTime();

    void setInternalUpdateTime(Date internalUpdateTime);
}
