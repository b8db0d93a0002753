/*
 * Records that a span between a start and an end position belongs to a given URI and field; after
 * construction only the two positions can change, and toString prints all four values for logging.
 */
package com.ibm.es.nuvo.preparation;

public class ConcatenatedDocumentMapEntry {

		private String m_uri;
		private String m_fieldName;
		private int m_startPosition;
		private int m_endPosition;
		
		/**
		 * Stores the arguments as given; nothing checks that start is at most end or that uri and
		 * fieldName are non-null.
		 */
		public ConcatenatedDocumentMapEntry (String uri, String fieldName, int startPosition, int endPosition) {
			m_uri = uri;
			m_fieldName = fieldName;
			m_startPosition = startPosition;
			m_endPosition = endPosition;
		}
		
		public int getEndPosition() {
			return m_endPosition;
		}
		
		public void setEndPosition(int newPosition) {
			m_endPosition = newPosition;
		}

		public String getUri() {
			return m_uri;
		}

		public String getFieldName () {
			return m_fieldName;
		}

		public int getStartPosition() {
			return m_startPosition;
		}

		public void setStartPosition(int newPosition) {
			m_startPosition = newPosition;
		}

		@Override
	    public String toString() {

	        return " URI: " + getUri() + 
	        		" Field: " + getFieldName() +
	        		" Start: " + getStartPosition() +
	        		" End: " + getEndPosition();
	    }

	}
