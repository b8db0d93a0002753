package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

/**
 * Only the five unwinding kinds carry an NestedMode; getMapping returns null for every other kind.
 */
enum NodeType {
    PACKAGE(null),
    TABLE(null),
    FIELD(null),
    JSONIFIED(NestedMode.JSONIFY),
    RAWDATA(NestedMode.RAWDATA),
    NORMALIZED(NestedMode.NORMALIZE),
    UNWOUND(NestedMode.UNWIND),
    FLATTENED(NestedMode.FLATTEN),
    POSITION(null),
    HIERARCHY(null),
    KEY(null),
    VALUE(null),
    INDEX(null),
    ;

    private NestedMode mapping;

    NodeType(NestedMode mapping) {
        this.mapping = mapping;
    }

    public NestedMode getMapping() {
        return mapping;
    }

}
