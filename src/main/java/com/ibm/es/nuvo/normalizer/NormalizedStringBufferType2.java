package com.ibm.es.nuvo.normalizer;

import com.ibm.es.nuvo.normalizer.map.MapNormalizedWriter;
import com.ibm.es.nuvo.normalizer.map.NormType;

import java.io.Writer;

/**
 * Type 2 normalization, applied to single terms as they are indexed and searched: the type 2
 * character map (map/type2_rules.dat: upper case to lower case).
 */
public class NormalizedStringBufferType2 extends NormalizedStringBuffer {

	public NormalizedStringBufferType2() {
		super();
	}

	public NormalizedStringBufferType2(int capacity) {
		super(capacity);
	}

	@Override
	protected Writer createNormalizedWriter(Writer target) {
		return new MapNormalizedWriter(target, NormType.TYPE2);
	}
}
