package com.ibm.es.nuvo.normalizer;

import com.ibm.es.nuvo.normalizer.map.MapNormalizedWriter;
import com.ibm.es.nuvo.normalizer.map.NormType;
import com.ibm.es.nuvo.normalizer.unicode.Form;
import com.ibm.es.nuvo.normalizer.unicode.UnicodeNormalizedWriter;

import java.io.Writer;

/**
 * Type 1 normalization, applied to whole texts (documents, queries) before they are tokenized:
 * the type 1 character map (map/type1_rules.dat: width and space variants) followed by Unicode
 * NFC composition.
 */
public class NormalizedStringBufferType1 extends NormalizedStringBuffer {

	public NormalizedStringBufferType1() {
		super();
	}

	public NormalizedStringBufferType1(int capacity) {
		super(capacity);
	}

	@Override
	protected Writer createNormalizedWriter(Writer target) {
		return new MapNormalizedWriter(new UnicodeNormalizedWriter(target, Form.NFC), NormType.TYPE1);
	}
}
