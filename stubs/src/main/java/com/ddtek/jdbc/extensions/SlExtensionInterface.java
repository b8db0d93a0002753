/*
 * Stand-in for the outside interface com.ddtek.jdbc.extensions.SlExtensionInterface, which can't
 * be had: a connection that takes the identifier of the application using it. It is implemented
 * by the jdbc part's spy connection wrappers.
 */
package com.ddtek.jdbc.extensions;

import java.sql.SQLException;

public interface SlExtensionInterface {

    void setApplicationId(String applicationId) throws SQLException;
}
