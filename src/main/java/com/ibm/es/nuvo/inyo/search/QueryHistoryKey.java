/*
 * Immutable key from collection id, query text and last result index; equals and hashCode both use
 * all three fields and treat two null strings as equal, so keys work in hash maps.
 */
package com.ibm.es.nuvo.inyo.search;

/**
 * Key of the continuation query history: a query text in a collection together with the index
 * of the last result the client has already received.
 */
public class QueryHistoryKey
{
    private final String collectionId;
    private final String text;
    private final int lastResultIndex;

    public QueryHistoryKey(String collectionId, String text, int lastResultIndex)
    {
        this.collectionId = collectionId;
        this.text = text;
        this.lastResultIndex = lastResultIndex;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof QueryHistoryKey))
        {
            return false;
        }
        QueryHistoryKey key = (QueryHistoryKey) other;
        // Keys that differ only in lastResultIndex are different keys.
        return lastResultIndex == key.lastResultIndex
            && (collectionId == null ? key.collectionId == null : collectionId.equals(key.collectionId))
            && (text == null ? key.text == null : text.equals(key.text));
    }

    @Override
    public int hashCode()
    {
        // Null fields hash as 0; e.g. null collection, null text and index 5 give 31 * (31 * 0 +
        // 0) + 5 = 5.
        int hash = (collectionId == null) ? 0 : collectionId.hashCode();
        hash = 31 * hash + ((text == null) ? 0 : text.hashCode());
        return 31 * hash + lastResultIndex;
    }

    @Override
    public String toString()
    {
        return "collection=" + collectionId + ", lastResultIndex=" + lastResultIndex + ", query=" + text;
    }
}
