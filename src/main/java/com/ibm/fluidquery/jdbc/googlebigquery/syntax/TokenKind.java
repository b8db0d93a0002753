/*
 * Token categories; StatementClassifier tests IDENTIFIER, PARAMETER and OTHER.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.syntax;

enum TokenKind {
    IDENTIFIER,
    PARAMETER,
    KEYWORD,
    FUNCTION,
    COMMENT,
    STRING,
    BYTES,
    NUMBER,
    OTHER,
    ;
}
