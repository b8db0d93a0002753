/*
 * Tags where a member came from; PRIMARY, INHERITED, ADDED and APPENDED are inheritable, FIELD and
 * DONT_EVEN_TRY are not.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

enum MemberOrigin {
    PRIMARY(true),
    INHERITED(true),
    ADDED(true),
    APPENDED(true),
    FIELD(false),
    DONT_EVEN_TRY(false),
    ;

    private boolean inheritable;

    MemberOrigin(boolean inheritable) {
        this.inheritable = inheritable;
    }

    boolean getInheritable() {
        return inheritable;
    }

}
