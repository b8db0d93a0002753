/*
 * Declares operations to unlock, deserialize and back up, plus current and settable cached dates.
 */
package com.ibm.ecmts.common.config.api;

import java.util.Date;

public interface Repository {

    public boolean unlock();

    public boolean deserialize();

    public void backup();

    public Date currentDate();

    public Date cachedDate();

    public void setCachedDate(Date cache);
}
