package com.ibm.fluidquery.googlebigqueryphoenix.api.schematool;

/**
 * Normalizes attribute text read from a schema map: surrounding white space is dropped and each
 * run of white space inside becomes one space, so "  a \n b " reads as "a b".
 */
public final class XmlText {

    private XmlText() {
    }

    public static String normalize(String text) {
        // \s covers only ASCII white space, so a non-breaking space stays in the text.
        return text == null ? null : text.trim().replaceAll("\\s+", " ");
    }
}
