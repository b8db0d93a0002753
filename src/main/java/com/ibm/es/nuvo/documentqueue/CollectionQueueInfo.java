package com.ibm.es.nuvo.documentqueue;

/**
 * Pairs a collection id with the age of its first queued document, so collections can be sorted by
 * that age.
 */
public class CollectionQueueInfo  implements Comparable<CollectionQueueInfo> {

	private long collectionFirstDocAge;
	private String collectionId;
	
	CollectionQueueInfo(String colId, long age) {
		collectionId = colId;
		collectionFirstDocAge = age;
	}
	
	public String getCollectionId() {
		return collectionId;
	}
	
	
	/**
	 * Orders by first-document age, oldest first. The ages are compared as longs, so gaps
	 * of any size keep their sign.
	 */
	public int compareTo(CollectionQueueInfo o) {
		return Long.compare(collectionFirstDocAge, o.collectionFirstDocAge);
	}
	
	public String toString () {
		return "[" +
			collectionId + "," + collectionFirstDocAge + "]";
	}

}
