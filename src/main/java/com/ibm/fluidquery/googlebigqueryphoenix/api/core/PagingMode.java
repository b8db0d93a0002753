/*
 * Paging styles that PagingInfo infers: none, row offset, page number or next-page token.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

public enum PagingMode {
    NONE,
    OFFSET,
    PAGE,
    TOKEN
}
