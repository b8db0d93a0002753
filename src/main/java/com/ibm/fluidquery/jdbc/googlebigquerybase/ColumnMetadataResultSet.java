/*
 * Presents one table's column descriptions as a result set with one row per column, in the shape
 * of a column-metadata listing. The constructor takes the columns from the ResultMeta and the row
 * count from getColumnCount; the metaData argument must be a ResultMeta, or the cast fails.
 * currentRow starts at 0 and is read by getData as a 1-based column index, so a row must be
 * current before any cell is fetched. getData builds each cell on demand from that column and from
 * the catalog, schema and table names given at construction. It uses string data for text fields
 * and int data for numbers, and clears fields with nothing to report.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class ColumnMetadataResultSet extends ImplResultSet {
private static String footprint =
    "$Revision$";

    private ColumnInfo[] columns;
    ResultSetMetaData metaData;
    private String catalogName;
    private String schemaName;
    private String tableName;

    public ColumnMetadataResultSet(AbstractConnectionImpl conn,
                               ResultSetMetaData metaData,
			       String catalogName,
			       String schemaName,
			       String tableName) throws SQLException  {
        this.metaData = metaData;
	this.catalogName = catalogName;
	this.schemaName = schemaName;
	this.tableName = tableName;
        this.currentRow = 0;
        // getColumns returns the whole backing array, spare slots included; the row count comes
        // from getColumnCount instead.
        this.columns = ((ResultMeta) metaData).columns.getColumns();
        this.maxRowIndex = metaData.getColumnCount();
	this.statement = conn;
    }

    @Override
    public void close() throws SQLException {
	reset();
    }

    @Override
    public int getColumnAccess() {
	return 2;
    }

    @Override
    public BaseData getData(int field,
			       int columnAccess) throws SQLException {
        BaseData data = null;

        // Row 1 maps to columns[0].
        ColumnInfo column = columns[this.currentRow - 1];

        switch (field) {
            case 1: //~ Catalog_Name
		data = this.statement.getDataInstance10();
		data.setString(catalogName);
                break;

	    case 2: //~ Schema_Name
		data = this.statement.getDataInstance10();
		data.setString(schemaName);
                break;

	    case 3: //~ Table_Name
		data = this.statement.getDataInstance10();
		data.setString(tableName);
		break;
		
            case 4: //~ Column_Name
		data = this.statement.getDataInstance10();
		data.setString(column.name);
                break;
		
            case 5: //~ Data_Type
		data = this.statement.getDataInstance4();
		data.setInt(column.getType()); // Java.sql.Types sql type
                break;
		
            case 6: //~ Type_Name
		data = this.statement.getDataInstance10();
		data.setString(column.getTypeName().toUpperCase());
                break;
		
            case 7: //~ Column_Size
		data = this.statement.getDataInstance4();
		data.setInt(column.getPrecision());
                break;
		
            case 8: //~ Length in Bytes
		data = this.statement.getDataInstance4();
		// Length in bytes is always reported as 0.
		data.setInt(0);
                break;
		
            case 9: //~ Decimal_Digits
		data = this.statement.getDataInstance4();
                int type = column.getType();
                // Scale is reported only for these types, so DECIMAL with scale 2 gives 2, while
                // VARCHAR is cleared.
                if ( type == Types.DATE ||
                     type == Types.NUMERIC ||
                     type == Types.FLOAT ||
                     type == Types.DOUBLE ||
                     type == Types.DECIMAL ||
                     type == Types.REAL ||
		    type == Types.TIME ||
		    type == Types.TIMESTAMP ) {
		    data.setInt(column.getScale());
                } else {
                    data.clear();
                }
                break;

            case 10: //~ Num_Prec_Radix
		data = this.statement.getDataInstance4();
                type = column.getType();
                // Radix 10 is reported only for REAL, DOUBLE and DECIMAL; NUMERIC and FLOAT are
                // cleared here.
                if ( type == Types.REAL ||
                     type == Types.DOUBLE ||
                     type == Types.DECIMAL ) {
		    data.setInt(10);
                } else {
                    data.clear();
                }
                break;
		
            case 11: //~ Nullable
		data = this.statement.getDataInstance4();
		data.setInt(column.getNullable());
                break;
		
            case 12: //~ Remarks
		data = this.statement.getDataInstance10();
		data.clear();
                break;
		
            case 13: //~ Column_Def Default Value
		data = this.statement.getDataInstance10();
		data.clear();
		break;
		
            case 14: //~ SQL_Data_Type
		data = this.statement.getDataInstance4();
		data.clear();
                break;
		
            case 15: //~ SQL_DateTime_Sub
		data = this.statement.getDataInstance4();
		data.clear();
                break;
		
            case 16: //~ Char_Octet_Length
                // Max bytes for character types
                type = column.getType();

                data = this.statement.getDataInstance4();
                // Character and CLOB types both report the column's precision, since getColumnSize
                // returns precision; other types are cleared.
                switch (type) {
                //~ character type fall throughs
		case Types.LONGNVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
		    data.setInt(column.getColumnSize());
                    break;
		case Types.CLOB:
		case Types.NCLOB:
		    data.setInt(column.getPrecision());
                    break;
		default:
		    data.clear();
                    break;
                }
		break;
		
            case 17: //~ Order_Position
		data = this.statement.getDataInstance4();
		// The ordinal position is the current row, which is the column's 1-based index.
		data.setInt(this.currentRow);
                break;
		
            case 18: //~ IsNull
                data = this.statement.getDataInstance10();
                int nullable = column.getNullable();
                // Unknown nullability gives an empty string rather than YES or NO.
                data.setString(nullable == ResultSetMetaData.columnNoNulls ? "NO" :
                               nullable == ResultSetMetaData.columnNullable ? "YES" :
			       "");
                break;
		
            // not supported... set them to null
            case 19: //~ Scope_Catalog
            case 20: //~ Scope_Schema
            case 21: //~ Scope_Table
            case 22: //~ Source_DataType
                data = this.statement.getDataInstance10();
                data.clear();
                break;
		
            // IsAutoIncrement: YES or NO
            case 23:
                data = this.statement.getDataInstance10();
                // This flag is asked of the metadata object for the current row, not taken from
                // the column's autoIncrement field.
                data.setString(this.metaData.isAutoIncrement(this.currentRow) ? "YES" : "NO");
                break;
		
        }

	// A field number outside 1 to 23 matches no case and returns null.
	return data;
    }
}
