package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.Collation;

/**
 * A character type: its values compare by a collation.
 */
public interface CharacterType
{
    /**
     * The collation by which values of the type compare.
     */
    Collation getCollation();
}
