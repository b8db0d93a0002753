package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BlockTempBuffer;
import com.ibm.fluidquery.googlebigqueryutil.ConversionException;
import java.sql.SQLException;

/**
 * Result set that returns the rows of its delegate ordered by the selected
 * columns. The row offsets are kept in sorted order in a temporary buffer.
 */
final public class OffsetSearchResultSet
	extends DelegatingResultSet {

public OffsetSearchResultSet(
	BaseConnection connectionIn) {

	valueFactory =
		connectionIn.implConnection;
}

@Override
public void beginUpdate()
	throws SQLException {

	// The buffer has to exist before indexRows writes offsets into it.
	this.buffer =
		new BlockTempBuffer();
	super.beginUpdate();
	allocateBuffers();
	// All rows are sorted here, so the full delegate is read before the first fetch.
	indexRows();
}

public void setColumnSelection(
	ColumnIndexList columnSelectionIn) {

	this.columnSelection =
		columnSelectionIn;
}

@Override
public void close()
	throws SQLException {

	super.close();

	try {
		// Any conversion error from the commit is ignored, so close never fails because of the
		// buffer.
		buffer.commit();
	} catch (ConversionException nofyi) {
	}
}

@Override
public int getColumnAccess() {

	return 2;
}

@Override
public void setFetchSize(
	int rows) {

	/**
	 * Not needed 
	 */
}

@Override
public boolean fetchAtPosition(
	int rowIndex)
	throws SQLException {

	/**
	 * Check if the resultset is scrolled outside of the current size
	 */

	if (rowIndex > maxRowIndex) {
		// maxRowIndex is set once all rows have been indexed, so positions past it are empty.
		return false;
	}

	loadRowAt(
		rowIndex,
		false);
	return true;
}

private void indexRows()
	throws SQLException {

	int rowIndex =
		1;
	boolean working;

	while (true) {
		working =
			delegate.fetchAtPosition(rowIndex);

		/**
		 * Still rows to process
		 */

		if (working) {

			/**
			 * Load the row into the current attributes
			 */

			copyValues(
				pendingValues,
				false);

			/**
			 * Write the offsets to the buffer file
			 */

			storeOffsets(
				rowIndex);
		}

		/**
		 * Exit when no more rows
		 */

		else {
			break;
		}

		rowIndex++;
	}

	allRowsLoaded =
		true;
	// rowIndex is one past the last row that succeeded, so three rows give 3.
	maxRowIndex =
		rowIndex - 1;
}

private void storeOffsets(
	int rowIndex)
	throws SQLException {

	int offsetIndex;
	int first;
	int prevOffset;
	// Each row's offset is a 4-byte int stored at slot (position - 1) * 4 in the buffer.
	int last =
		1;
	int nextOffset;
	int temp;

	try  {

		/**
		 * The offsets 1-n are stored sequentially based upon
		 * the sorted order of the combined values of the
		 * selected columns.
		 */

		first =
			0;
		prevOffset =
			1;
		nextOffset =
			1;

		/**
		 * If on the first row then it can be added without further
		 * offset index checking
		 */

		if (rowIndex == 1) {
			first =
				0;
		}

		/**
		 * Otherwise find the insertion point for the new row
		 * in the offset index by checking row values
		 */

		else {
			first =
				1;
			last =
				rowIndex;
			// Binary search over the sorted slots, using bounds first and last, for the new row's
			// place.
			offsetIndex =
				(first + last) / 2;

			do {
				prevOffset =
					offsetIndex;
				loadRowAt(
					offsetIndex,
					true);

				/**
				 * Raise the lower bound
				 */

				if (compareRowValues()) {
					first =
						offsetIndex;
					temp =
						1;
				}

				/**
				 * Lower the upper bound
				 */

				else {
					last =
						offsetIndex;
					temp =
						0;
				}

				offsetIndex =
					(first + last) / 2;
			} while (prevOffset != offsetIndex);

			// temp moves the slot one place to the right when the new row sorted at or after the
			// last row it was compared with.
			first =
				offsetIndex - 1 + temp;
		}

		/**
		 * Write the data to the destination after
		 * the point of the insertion
		 */

		nextOffset =
			rowIndex;

		// Shifts the offsets from the insertion slot upward one place and writes the new row at
		// the insertion slot; the top slot has not been written yet, so it is not read.
		for (int i =
			first; i < rowIndex; i++) {

			/**
			 * Shift the stored offsets up by one slot
			 */

			if (i != rowIndex - 1) {
				prevOffset =
					buffer.readInt(i * 4);
			}

			buffer.writeInt(
				i * 4,
				nextOffset);
			nextOffset =
				prevOffset;
		}
	} catch (ConversionException cex) {
		SQLException sqlex =
			statement.connection.exceptions.mapException(
				cex);
		throw statement.connection.exceptions.chainExceptionWithText(
			sqlex,
			6043,
			"TMPDIR");
	}
}

private void loadRowAt(
	int rowIndex,
	boolean last)
	throws SQLException {

	try  {
		int offset =
			buffer.readInt((rowIndex - 1) * 4);
		// The slot holds the delegate row number, which is reread to load the row's values.
		delegate.fetchAtPosition(
			offset);
		copyValues(
			currentValues,
			last);
	} catch (ConversionException cex) {
		SQLException sqlex =
			statement.connection.exceptions.mapException(
				cex);
		throw statement.connection.exceptions.chainExceptionWithText(
			sqlex,
			6043,
			"TMPDIR");
	}
}

private void copyValues(
	BaseData[] copyValues,
	boolean last)
	throws SQLException {

	/**
	 * Copy just the columns in the column selection
	 */

	if (last) {
		BaseData value;
		ColumnInfo colDesc;
		int columnIndex;
		int valueType;

		int n;
		int i;
		n =
			columnSelection.size();

		for (i =
			0; i < n; i++) {
			columnIndex =
				columnSelection.getColumnIndex(i);
			colDesc =
				metadata.getColumn(columnIndex);
			valueType =
				colDesc.dataKind;
			value =
				delegate.getData(columnIndex, valueType);

			/**
			 * If the proper type is not available then create one
			 */

			if (copyValues[columnIndex - 1] == null ||
					copyValues[columnIndex - 1].isCompatible(valueType) == false) {
				copyValues[columnIndex - 1] =
					valueFactory.createDataInstance(
						value.getType(),
						colDesc);
			}

			copyValues[columnIndex - 1].populate(
				value);
		}
	}

	/**
	 * Copy all columns
	 */

	else {
		BaseData value;
		ColumnInfo colDesc;
		int columnIndex;
		int valueType;
		columnIndex =
			metadata.getCount(1);

		for (int i =
			1; i <= columnIndex; i++) {
			colDesc =
				metadata.getColumn(i);
			valueType =
				colDesc.dataKind;
			value =
				delegate.getData(i, valueType);

			/**
			 * If the proper type is not available then create one
			 */

			if (copyValues[i - 1] == null ||
					(copyValues[i - 1].isCompatible(valueType) == false)) {
				copyValues[i - 1] =
					valueFactory.createDataInstance(
						value.getType(),
						colDesc);
			}

			copyValues[i - 1].populate(
				value);
		}
	}
}

/**
 * Compare the pending row values with the current row values
 * on the columns of the column selection.
 *
 * @return  true if the pending row sorts at or after the current row
 * @exception SQLException
 */

private boolean compareRowValues()
	throws SQLException {

	int columnIndex;
	int n;
	int result =
		0;

	/**
	 * Stop at the first column that differs
	 */

	for (n =
		0; n < columnSelection.size() && result == 0; n++) {
		columnIndex =
			columnSelection.getColumnIndex(n);

		/**
		 * Compare the pending value with the current value
		 */

		result =
			BaseData.compare(
				pendingValues[columnIndex - 1],
				currentValues[columnIndex - 1],
				BaseData.compareType(
					metadata.getColumn(
						columnIndex).getType()),
				null,
				statement.connection.exceptions);
	}

	// Equal rows count as after, so rows with equal keys keep their arrival order.
	return result >= 0 ? true : false;
}

/**
 * Allocates a BaseData array within the fields currentValues
 * and pendingValues using information derived from the
 * class field metadata containing column descriptors.
 */

private void allocateBuffers() {
	int rowWidth =
		metadata.getCount(1);
	currentValues =
		new BaseData[rowWidth];
	pendingValues =
		new BaseData[rowWidth];
}

/**
 * Obtain a data field from the result set by column index.
 *
 * @param columnIndex
 *  column index
 * @param columnType
 *  column type (not used)
 * @return value of the current row
 * @exception SQLException
 */
@Override
public BaseData getData(
									int columnIndex, int columnType)
		throws SQLException {

		/**
		 * Column indexes start at 1
		 */

		return currentValues[columnIndex - 1];
	}

private static String footprint =
	"$Revision$";

/**
 * This is an internal temporary file that is used to store the offset data
 */
private BlockTempBuffer buffer;
boolean allRowsLoaded =
	false;
ColumnIndexList columnSelection;
private AbstractConnectionImpl valueFactory;
private BaseData[] currentValues;
private BaseData[] pendingValues;
}
