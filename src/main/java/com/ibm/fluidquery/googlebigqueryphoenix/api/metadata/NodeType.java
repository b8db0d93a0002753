package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

/**
 * Only the five unwinding kinds carry an UnwindMode; getMapping returns null for every other kind.
 */
enum NodeType {
    PACKAGE(null),
    TABLE(null),
    FIELD(null),
    JSONIFIED(UnwindMode.JSONIFY),
    RAWDATA(UnwindMode.RAWDATA),
    NORMALIZED(UnwindMode.NORMALIZE),
    UNWOUND(UnwindMode.UNWIND),
    FLATTENED(UnwindMode.FLATTEN),
    POSITION(null),
    HIERARCHY(null),
    KEY(null),
    VALUE(null),
    INDEX(null),
    ;

    private UnwindMode mapping;

    NodeType(UnwindMode mapping) {
        this.mapping = mapping;
    }

    public UnwindMode getMapping() {
        return mapping;
    }

}
