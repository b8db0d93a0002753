/*
 * Describes how a paged API is walked. It names the request parameters that carry page size, row
 * offset, page number and next-page token, and the response elements that hold page size, totals,
 * the next token and a has-more flag. A PagingInfo is built by merging a base with PagingOverrides
 * read from XML, after which the constructor infers the PagingMode from the merged values. All
 * fields are final, so instances are immutable. writeXml emits the same namespaced attributes that
 * readXml consumes, so written paging comes back as overrides rather than as a finished
 * PagingInfo.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class PagingInfo {

    /**
     * Built-in paging operation.
     */
    private final PagingMode mode;

    /**
     * The maximum number of rows returned by a single call.
     * Zero or less means the default of 2000.
     */
    protected final int maximumPageSize;

    /**
     * Numbers of the first page and first row; zero when unset, and a zero value is neither
     * written to XML nor shown by toString.
     */
    protected final int firstPageNumber;
    protected final int firstRowNumber;

    /**
     * The query parameter used to specify the page size in the next call.
     */
    protected final String pageSizeParameter;

    /**
     * The query parameter used to indicate the row number in the current or next call.
     */
    protected final String rowOffsetParameter;

    /**
     * The query parameter used to specify the page number in the next call.
     */
    protected final String pageNumberParameter;

    /**
     * The query parameter used to pass a next-page token value from one call to the next.
     */
    protected final String nextPageParameter;


    /**
     * The path to the element in the response containing the page size.
     */
    protected final String pageSizeElement;

    /**
     * The path to the element in the response containing the total row count.
     */
    protected final String totalRowsElement;

    /**
     * The path to the element in the response containing the total page count.
     */
    protected final String totalPagesElement;

    /**
     * The path to the element in the response containing the token for the next page's data.
     */
    protected final String nextPageElement;

    /**
     * The path to the element in the response containing a boolean flag indicating
     * if there are more rows to fetch.
     */
    protected final String hasMoreElement;

    /**
     * The parameter name to use for field lists.
     */
    protected final String fieldListParameter;


    /**
     * Both arguments may be null: a null base starts from no paging, and null overrides keep the
     * base as it is. Each non-null override field replaces the base value, so an override can
     * change a string value but never clear it back to null.
     */
    public PagingInfo(PagingInfo brv, PagingOverrides overrides) {
        PagingMode mode = PagingMode.NONE;
        int maximumPageSize = 0;
        int firstPageNumber = 0;
        int firstRowNumber = 0;
        String pageSizeParameter = null;
        String rowOffsetParameter = null;
        String pageNumberParameter = null;
        String nextPageParameter = null;
        String pageSizeElement = null;
        String totalRowsElement = null;
        String totalPagesElement = null;
        String nextPageElement = null;
        String hasMoreElement = null;
        String fieldListParameter = null;

        // Copies every field but the mode, which is inferred below from the merged values; a merge
        // that sets none of the mode-driving fields infers the base mode again.
        if (brv != null) {
            maximumPageSize = brv.maximumPageSize;
            firstPageNumber = brv.firstPageNumber;
            firstRowNumber = brv.firstRowNumber;
            pageSizeParameter = brv.pageSizeParameter;
            rowOffsetParameter = brv.rowOffsetParameter;
            pageNumberParameter = brv.pageNumberParameter;
            nextPageParameter = brv.nextPageParameter;
            pageSizeElement = brv.pageSizeElement;
            totalRowsElement = brv.totalRowsElement;
            totalPagesElement = brv.totalPagesElement;
            nextPageElement = brv.nextPageElement;
            hasMoreElement = brv.hasMoreElement;
            fieldListParameter = brv.fieldListParameter;
        }

        // Apply overrides.
        if (overrides != null) {
            // An override of 0 replaces a nonzero base page size, which brings getMaximumPageSize
            // back to 2000 and stops OFFSET or PAGE from being inferred.
            if (overrides.maximumPageSize != null) {
                maximumPageSize = overrides.maximumPageSize;
            }
            if (overrides.firstPageNumber != null) {
                firstPageNumber = overrides.firstPageNumber;
            }
            if (overrides.firstRowNumber != null) {
                firstRowNumber = overrides.firstRowNumber;
            }
            if (overrides.pageSizeParameter != null) {
                pageSizeParameter = overrides.pageSizeParameter;
            }
            if (overrides.rowOffsetParameter != null) {
                rowOffsetParameter = overrides.rowOffsetParameter;
            }
            if (overrides.pageNumberParameter != null) {
                pageNumberParameter = overrides.pageNumberParameter;
            }
            if (overrides.nextPageParameter != null) {
                nextPageParameter = overrides.nextPageParameter;
            }
            if (overrides.pageSizeElement != null) {
                pageSizeElement = overrides.pageSizeElement;
            }
            if (overrides.totalRowsElement != null) {
                totalRowsElement = overrides.totalRowsElement;
            }
            if (overrides.totalPagesElement != null) {
                totalPagesElement = overrides.totalPagesElement;
            }
            if (overrides.nextPageElement != null) {
                nextPageElement = overrides.nextPageElement;
            }
            if (overrides.hasMoreElement != null) {
                hasMoreElement = overrides.hasMoreElement;
            }
            if (overrides.fieldListParameter != null) {
                fieldListParameter = overrides.fieldListParameter;
            }
        }

        // Infer correct mode, depending on data.
        if (nextPageElement != null) {
            // Token paging needs the response element; the request parameter defaults to its name
            // below. Where the element is set, the checks below can still replace it.
            mode = PagingMode.TOKEN;
        }
        // Offset and page paging need a positive page size, and they are checked after the token
        // case so they replace it. With nextPageElement "next", maximumPageSize 100 and
        // rowOffsetParameter "start", the mode is OFFSET. An offset parameter wins over a page
        // parameter, and a page parameter with maximumPageSize 0 leaves the mode at NONE even
        // though the getter later reports 2000.
        if (maximumPageSize > 0) {
            if (rowOffsetParameter != null) {
                mode = PagingMode.OFFSET;
            } else if (pageNumberParameter != null) {
                mode = PagingMode.PAGE;
            }
        }

        // The next-page parameter needs a next-page element and defaults to its name.
        if (nextPageElement == null) {
            // A next-page parameter set without an element is discarded here, even when an
            // override supplied it.
            nextPageParameter = null;
        } else if (nextPageParameter == null) {
            nextPageParameter = nextPageElement;
        }
        this.mode = mode;
        this.maximumPageSize = maximumPageSize;
        this.firstPageNumber = firstPageNumber;
        this.firstRowNumber = firstRowNumber;
        this.pageSizeParameter = pageSizeParameter;
        this.rowOffsetParameter = rowOffsetParameter;
        this.pageNumberParameter = pageNumberParameter;
        this.nextPageParameter = nextPageParameter;
        this.pageSizeElement = pageSizeElement;
        this.totalRowsElement = totalRowsElement;
        this.totalPagesElement = totalPagesElement;
        this.nextPageElement = nextPageElement;
        this.hasMoreElement = hasMoreElement;
        this.fieldListParameter = fieldListParameter;
    }

    /**
     * Copies every field as it is, mode included, without running the merge and inference of the
     * public constructor.
     */
    private PagingInfo(PagingInfo pi) {
        this.mode = pi.mode;
        this.maximumPageSize = pi.maximumPageSize;
        this.firstPageNumber = pi.firstPageNumber;
        this.firstRowNumber = pi.firstRowNumber;
        this.pageSizeParameter = pi.pageSizeParameter;
        this.rowOffsetParameter = pi.rowOffsetParameter;
        this.pageNumberParameter = pi.pageNumberParameter;
        this.nextPageParameter = pi.nextPageParameter;
        this.pageSizeElement = pi.pageSizeElement;
        this.totalRowsElement = pi.totalRowsElement;
        this.totalPagesElement = pi.totalPagesElement;
        this.nextPageElement = pi.nextPageElement;
        this.hasMoreElement = pi.hasMoreElement;
        this.fieldListParameter = pi.fieldListParameter;
    }


    /**
     * Never null: the public constructor starts from NONE, and the copy constructor copies a mode
     * that is already set.
     */
    public PagingMode getMode() {
        return mode;
    }

    /**
     * A stored zero or negative size reads as 2000, but only a positive stored size lets the
     * constructor infer OFFSET or PAGE.
     */
    public int getMaximumPageSize() {
        return maximumPageSize <= 0 ? 2000 : maximumPageSize;
    }

    public int getFirstPageNumber() {
        return firstPageNumber;
    }

    public int getFirstRowNumber() {
        return firstRowNumber;
    }

    public String getPageSizeParameter() {
        return pageSizeParameter;
    }

    public String getRowOffsetParameter() {
        return rowOffsetParameter;
    }

    public String getPageNumberParameter() {
        return pageNumberParameter;
    }

    public String getNextPageParameter() {
        return nextPageParameter;
    }


    public String getPageSizeElement() {
        return pageSizeElement;
    }

    public String getTotalRowsElement() {
        return totalRowsElement;
    }

    public String getTotalPagesElement() {
        return totalPagesElement;
    }

    public String getNextPageElement() {
        return nextPageElement;
    }

    public String getHasMoreElement() {
        return hasMoreElement;
    }

    public String getFieldListParameter() {
        return fieldListParameter;
    }

    /**
     * Nothing is written when the mode is NONE, even if some fields are set, so those fields do
     * not survive a write followed by a read. The mode itself is never written; readXml yields
     * overrides, and the constructor infers the mode from them again.
     */
    public void writeXml(XMLStreamWriter writer) throws XMLStreamException {
        if (mode == null || mode == PagingMode.NONE) {
            return;
        }

        // A field left at zero is not written, so reading it back keeps whatever the base holds
        // for that field.
        if (maximumPageSize != 0) {
            writeIntAttribute(writer, "maximumPageSize", maximumPageSize);
        }
        if (firstPageNumber != 0) {
            writeIntAttribute(writer, "firstPageNumber", firstPageNumber);
        }
        if (firstRowNumber != 0) {
            writeIntAttribute(writer, "firstRowNumber", firstRowNumber);
        }
        if (pageSizeParameter != null) {
            writeStringAttribute(writer, "pageSizeParameter", pageSizeParameter);
        }
        if (rowOffsetParameter != null) {
            writeStringAttribute(writer, "rowOffsetParameter", rowOffsetParameter);
        }
        if (pageNumberParameter != null) {
            writeStringAttribute(writer, "pageNumberParameter", pageNumberParameter);
        }
        if (nextPageParameter != null) {
            writeStringAttribute(writer, "nextPageParameter", nextPageParameter);
        }


        if (pageSizeElement != null) {
            writeStringAttribute(writer, "pageSizeElement", pageSizeElement);
        }
        if (totalRowsElement != null) {
            writeStringAttribute(writer, "totalRowsElement", totalRowsElement);
        }
        if (totalPagesElement != null) {
            writeStringAttribute(writer, "totalPagesElement", totalPagesElement);
        }
        if (nextPageElement != null) {
            writeStringAttribute(writer, "nextPageElement", nextPageElement);
        }
        if (hasMoreElement != null) {
            writeStringAttribute(writer, "hasMoreElement", hasMoreElement);
        }
        if (fieldListParameter != null) {
            writeStringAttribute(writer, "fieldListParameter", fieldListParameter);
        }
    }


    /**
     * Absent or empty attributes become null, meaning not overridden. An integer attribute that is
     * not a number makes parseInt throw NumberFormatException. Attributes are looked up only in
     * the namespace that writeXml uses.
     */
    public static PagingOverrides readXml(XMLStreamReader reader) {
        PagingOverrides po = new PagingOverrides();
        po.maximumPageSize         = readIntAttribute(reader, "maximumPageSize");
        po.firstPageNumber         = readIntAttribute(reader, "firstPageNumber");
        po.firstRowNumber          = readIntAttribute(reader, "firstRowNumber");
        po.pageSizeParameter       = readStringAttribute(reader, "pageSizeParameter");
        po.rowOffsetParameter      = readStringAttribute(reader, "rowOffsetParameter");
        po.pageNumberParameter     = readStringAttribute(reader, "pageNumberParameter");
        po.nextPageParameter       = readStringAttribute(reader, "nextPageParameter");
        po.pageSizeElement         = readStringAttribute(reader, "pageSizeElement");
        po.totalRowsElement        = readStringAttribute(reader, "totalRowsElement");
        po.totalPagesElement       = readStringAttribute(reader, "totalPagesElement");
        po.nextPageElement         = readStringAttribute(reader, "nextPageElement");
        po.hasMoreElement          = readStringAttribute(reader, "hasMoreElement");
        po.fieldListParameter      = readStringAttribute(reader, "fieldListParameter");
        return po;
    }

    /**
     * Zero is skipped, so an int field can't be written as an explicit zero.
     */
    private static void writeIntAttribute(XMLStreamWriter writer, String name, int value)
        throws XMLStreamException {
        if (value == 0) {
            return;
        }
        // Every attribute goes into the same namespace with prefix z, and the read helpers look it
        // up by that namespace.
        writer.writeAttribute("z", "http://vendor.example/cloud/native/zephyr", name, Integer.toString(value));
    }

    /**
     * Null and empty strings are both skipped, matching readStringAttribute, which turns empty
     * into null.
     */
    private static void writeStringAttribute(XMLStreamWriter writer, String name, String value)
        throws XMLStreamException {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        writer.writeAttribute("z", "http://vendor.example/cloud/native/zephyr", name, value);
    }

    private static Integer readIntAttribute(XMLStreamReader reader, String name) {
        String v = reader.getAttributeValue("http://vendor.example/cloud/native/zephyr", name);
        return TextUtils.isEmpty(v) ? null : Integer.valueOf(Integer.parseInt(v));
    }

    private static String readStringAttribute(XMLStreamReader reader, String name) {
        String v = reader.getAttributeValue("http://vendor.example/cloud/native/zephyr", name);
        return TextUtils.isEmpty(v) ? null : v;
    }

    public PagingInfo copy() {
        return new PagingInfo(this);
    }

    /**
     * Lists the mode and each set field as bracketed pairs, for example
     * [mode=OFFSET][maximumPageSize=100][rowOffsetParameter=start].
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (mode != null) {
            sb.append("[mode=").append(mode.toString()).append(']');
        }
        if (maximumPageSize != 0) {
            sb.append("[maximumPageSize=").append(maximumPageSize).append(']');
        }
        if (firstPageNumber != 0) {
            sb.append("[firstPageNumber=").append(firstPageNumber).append(']');
        }
        if (firstRowNumber != 0) {
            sb.append("[firstRowNumber=").append(firstRowNumber).append(']');
        }
        if (pageSizeParameter != null) {
            sb.append("[pageSizeParameter=").append(pageSizeParameter).append(']');
        }
        if (rowOffsetParameter != null) {
            sb.append("[rowOffsetParameter=").append(rowOffsetParameter).append(']');
        }
        if (pageNumberParameter != null) {
            sb.append("[pageNumberParameter=").append(pageNumberParameter).append(']');
        }
        if (nextPageParameter != null) {
            sb.append("[nextPageParameter=").append(nextPageParameter).append(']');
        }
        if (pageSizeElement != null) {
            sb.append("[pageSizeElement=").append(pageSizeElement).append(']');
        }
        if (totalRowsElement != null) {
            sb.append("[totalRowsElement=").append(totalRowsElement).append(']');
        }
        if (totalPagesElement != null) {
            sb.append("[totalPagesElement=").append(totalPagesElement).append(']');
        }
        if (nextPageElement != null) {
            sb.append("[nextPageElement=").append(nextPageElement).append(']');
        }
        if (hasMoreElement != null) {
            sb.append("[hasMoreElement=").append(hasMoreElement).append(']');
        }
        if (fieldListParameter != null) {
            sb.append("[fieldListParameter=").append(fieldListParameter).append(']');
        }

        return sb.length() == 0 ? "[no paging]" : sb.toString();
    }

    /**
     * Returns copy() instead of calling Object.clone, so the class needs no Cloneable marker and
     * the declared exception is not thrown here.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }


    /**
     * Holder for raw paging values read from XML. A null field means the value is not overridden.
     */
    public static class PagingOverrides {
        /**
         * Boxed so that null can mean not overridden, while zero is still a value that can be set.
         */
        public Integer maximumPageSize;
        public Integer firstPageNumber;
        public Integer firstRowNumber;
        public String pageSizeParameter;
        public String rowOffsetParameter;
        public String pageNumberParameter;
        public String nextPageParameter;
        public String pageSizeElement;
        public String totalRowsElement;
        public String totalPagesElement;
        public String nextPageElement;
        public String hasMoreElement;
        public String fieldListParameter;

        /**
         * Returns true if none of the string paging values is set.
         *
         * @return true if there is no string override data
         */
        public boolean isEmpty() {
            // The three Integer fields are not checked, so a holder that sets only maximumPageSize
            // still reports empty.
            return pageSizeParameter      == null
                    && rowOffsetParameter == null
                    && pageNumberParameter== null
                    && nextPageParameter  == null
                    && pageSizeElement    == null
                    && totalRowsElement   == null
                    && totalPagesElement  == null
                    && nextPageElement    == null
                    && hasMoreElement     == null
                    && fieldListParameter == null;
        }
    }
}
