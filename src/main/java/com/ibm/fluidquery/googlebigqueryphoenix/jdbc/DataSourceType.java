/*
 * Both overrides key on getImplName(): the cloud adapter name is that value itself, and a column
 * spec name comes from the AdapterRegistry entry found under it.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixConnection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.AdapterRegistry;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ColumnSpec;

public abstract class DataSourceType  extends PhoenixConnection
{
    private static String footprint=
       "$Revision$";

    @Override
    public String getCloudAdapter() {
        return getImplName();
    }


    // Looks up the column spec at the given index in the adapter's options
    @Override
    public String getColumnSpecName(int columnIndex) {
        // The column from the type factory is cast to ColumnSpec, so any other column type there
        // throws ClassCastException.
        ColumnSpec cs = (ColumnSpec) AdapterRegistry.forName(getImplName())
                                              .getTypeFactory().getColumn(columnIndex);
        return cs.getName();
    }
}
