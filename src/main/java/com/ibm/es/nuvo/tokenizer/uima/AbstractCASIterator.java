/*
 * Walks all annotations of one type in a UIMA CAS through the low-level API, caching the current
 * annotation's address and begin and end offsets for subclasses, plus the covered document text.
 * The constructor resolves feature codes and opens the index iterator once; next advances and
 * loads values. Getters return values from the last successful next, so next must be called first.
 */
package com.ibm.es.nuvo.tokenizer.uima;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.LowLevelCAS;
import org.apache.uima.cas.impl.LowLevelIterator;

/**
 * <code>AbstractCASIterator</code> iterates over a CAS (using a <code>AnnotationIndex</code>) for specific 
 * token types.
 * 
 */
abstract class AbstractCASIterator implements CASIterator {

	private static final String copyright = "Acme Confidential OCO Source Materials \u00A9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd."; //$NON-NLS-1$

	protected LowLevelCAS llCas;

	/**
	 * Feature codes are resolved once so each next avoids name lookups.
	 */
	protected int beginFeatureCode;

	protected int endFeatureCode;

	private LowLevelIterator it;

	/**
	 * Address of the current annotation; meaningful only after next returned true.
	 */
	protected int address;

	protected int begin;

	protected int end;

	/**
	 * Document text captured at construction, used to cut covered text.
	 */
	private String documentBuffer;

	/**
	 * Forces subclasses to supply a CAS and type.
	 */
	private AbstractCASIterator() {	}

	/**
	 * Constructor for a token type
	 * 
	 * @param tcas
	 * @param type
	 */
	protected AbstractCASIterator(CAS tcas, String type) {
		this.llCas = tcas.getLowLevelCAS();
		this.beginFeatureCode = this.llCas.ll_getTypeSystem().ll_getCodeForFeatureName("uima.tcas.Annotation:begin");
		this.endFeatureCode = this.llCas.ll_getTypeSystem().ll_getCodeForFeatureName("uima.tcas.Annotation:end");

		// Low-level code of the annotation type named by type.
		int tokenTypeFeatureCode = this.llCas.ll_getTypeSystem().ll_getCodeForType(tcas.getTypeSystem().getType(type));
		this.it = this.llCas.ll_getIndexRepository().ll_getIndex("AnnotationIndex", tokenTypeFeatureCode)
				.ll_iterator();

		this.documentBuffer = tcas.getDocumentText();
	}

	/*
	 * @see com.ibm.es.nuvo.tokenizer.uima.CASIterator#next()
	 */
	@Override
	public boolean next() {
		// Values are loaded before moving on so the fields describe the annotation just returned;
		// when exhausted, false is returned and earlier values stay.
		if (this.it.isValid()) {
			this.address = this.it.ll_get();
			this.begin = this.llCas.ll_getIntValue(this.address, this.beginFeatureCode);
			this.end = this.llCas.ll_getIntValue(this.address, this.endFeatureCode);

			this.it.moveToNext();
			return true;
		}
		return false;
	}

	/*
	 * @see com.ibm.es.nuvo.tokenizer.uima.CASIterator#getBegin()
	 */
	@Override
	public int getBegin() {
		return this.begin;
	}

	/*
	 * @see com.ibm.es.nuvo.tokenizer.uima.CASIterator#getEnd()
	 */
	@Override
	public int getEnd() {
		return this.end;
	}

	final protected int getAddress() {
		return this.address;
	}

	/**
	 * Text covered by the current annotation; begin 4, end 9 yields 5 characters.
	 */
	final protected CharSequence subSequence() {
		return this.documentBuffer.subSequence(this.getBegin(), this.getEnd());
	}
}
