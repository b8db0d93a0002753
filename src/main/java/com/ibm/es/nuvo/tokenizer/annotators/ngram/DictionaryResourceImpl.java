/*
 * Shared UIMA resource that loads the dictionary once from its DataResource, decoding it as UTF-8
 * through DictionaryImpl.load, and hands the same object to every caller of get.
 */
package com.ibm.es.nuvo.tokenizer.annotators.ngram;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.uima.resource.DataResource;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.SharedResourceObject;

public class DictionaryResourceImpl implements SharedResourceObject, DictionaryResource {

  private static final String copyright = "Example Vendor Confidential OCO Source Materials \u00a9 Copyright Example Vendor Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd."; 

	private Dictionary dic;

	/**
	 * Closes the reader and then the stream even when loading fails, rethrowing I/O errors as
	 * ResourceInitializationException.
	 */
	public void load(DataResource data) throws ResourceInitializationException {
		try {
			InputStream is = data.getInputStream();
			try {
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				try {
					this.dic = DictionaryImpl.load(isr);
				} finally {
					isr.close();
				}
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new ResourceInitializationException(e);
		}
	}

	/**
	 * Null before load has run or when the data held no usable terms.
	 */
	public Dictionary get() {
		return this.dic;
	}
}
