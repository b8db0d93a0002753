/*
 * The four Unicode normalization forms: canonical or compatibility decomposition, with or without
 * recomposition.
 */
package com.ibm.es.nuvo.normalizer.unicode;

public enum Form {
	NFD,NFC,NFKD,NFKC;
}
