package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

/**
 * Result formats with their MIME types
 */
public enum ResultFormat
{
    /** Automatic format selection */
    AUTO(null),

    /** Map result */
    MAP(null),


    /** CSV format */
    CSV("text/csv"),

    /** Streaming variant of CSV */
    STREAM_CSV(true, ResultFormat.CSV, "text/csv"),


    /** TEXT format */
    TEXT("text/plain"),

    /** Streaming variant of TEXT */
    STREAM_TEXT(true, ResultFormat.TEXT, "text/plain"),

    /** Plain text lines */
    LINES("text/plain"),


    /** HTML format */
    HTML("text/html"),


    /** XML format */
    XML("application/xml"),

    /** Streaming variant of XML */
    STREAM_XML(true, ResultFormat.XML, "application/xml"),


    /** JSON format */
    JSON("application/json"),

    /** Streaming variant of JSON */
    STREAM_JSON(true, ResultFormat.JSON, "application/json"),


    /** YAML format */
    YAML("application/yaml"),

    /** Protocol Buffers format */
    PROTOBUF("application/protobuf"),

    /** Streaming variant of PROTOBUF */
    STREAM_PROTOBUF(true, ResultFormat.PROTOBUF, "application/protobuf"),


    /** Error result */
    ERROR(null),

    /** No result body */
    EMPTY(null);

    /**
     * True only for the STREAM_ variants, and returned by isStreaming().
     */
    private final boolean base;
    private final ResultFormat baseFormat;
    private final String mimeType;

    ResultFormat(String mime)
    {
        this.base = false;
        // A non-streaming format is its own base format.
        this.baseFormat = this;
        this.mimeType = mime;
    }

    /**
     * Streaming variants share the MIME type of their base format, so isStreaming() is the only
     * way to tell them apart.
     */
    ResultFormat(boolean streaming, ResultFormat baseFormat, String mimeType)
    {
        this.base = streaming;
        this.baseFormat = baseFormat;
        this.mimeType = mimeType;
    }

    public boolean isStreaming() { return base; }
    public ResultFormat getBaseFormat() { return baseFormat; }
    public String getMimeType() { return mimeType; }
}
