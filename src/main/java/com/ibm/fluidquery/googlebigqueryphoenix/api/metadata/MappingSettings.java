package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

/**
 * Connection settings used for name mapping.
 */
public interface MappingSettings {
    /**
     * Same three settings that MapDatabase exposes for name mapping.
     */
    int getSpecialCharBehavior();
    boolean isUppercaseIdentifiers();
    String getKeywordConflictSuffix();
}
