package com.ibm.ecmts.client.api;

import static org.junit.Assert.assertEquals;

import com.ibm.ecmts.client.infra.InyoClientUtil;
import com.ibm.ecmts.common.Metadata;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.inyo.util.InyoStreamUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentMetadataAndHighlightTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void metadataTravelsInTheRequestBody() throws Exception {
		CFG.init(tmp.newFolder("config"), CFG.RuntimeMode.SERVER);
		IndexableDocument document = new IndexableDocument("doc-1".getBytes("UTF-8"), "en");
		document.setTextualData("Quarterly report".getBytes("UTF-8"), "UTF-8");
		document.setMetadata(Arrays.asList(new Metadata("title", "Report"), new Metadata("year", "2012", true)));

		byte[] body = InyoClientUtil.buildDataRequest(document);
		com.ibm.es.nuvo.common.Metadata received = InyoStreamUtil.getDocument(new DataInputStream(new ByteArrayInputStream(body)),
				Locale.ENGLISH, "coll").getDocument().getMetadata();

		assertEquals("Report", received.getMetadataPart(com.ibm.es.nuvo.common.Metadata.Type.IndexingMetadata).get("title"));
		assertEquals("2012", received.getMetadataPart(com.ibm.es.nuvo.common.Metadata.Type.IndexingMetadata).get("year"));
		assertEquals("2012", received.getMetadataPart(com.ibm.es.nuvo.common.Metadata.Type.IndexingNonTokenizedMetadata).get("year_$0_sort"));
	}

	@Test
	public void highlightIndexesComeBackFromTheHighlightResult() {
		// as the server's highlighter builds it and sends it on
		HighlightResult sent = new HighlightResult("title_highlighting",
				"ab S1T2A3R4T5_M6A7R8K9U0Pcd E1N2D3_M4A5R6K7U8Pe fS1T2A3R4T5_M6A7R8K9U0PgE1N2D3_M4A5R6K7U8P");
		sent.convertForOutput();
		HighlightResult received = HighlightResult.instanceFromString(sent.instanceToString("1.0.0.0-1.1-1"));

		assertEquals("title", received.getFieldName());
		assertEquals("ab cd e fg", received.getTextFragment());
		List<HighlightIndexes> indexes = received.getHighlightingIndexes();
		assertEquals(2, indexes.size());
		assertEquals("cd ", received.getTextFragment().substring(indexes.get(0).getStart(), indexes.get(0).getEnd()));
		assertEquals("g", received.getTextFragment().substring(indexes.get(1).getStart(), indexes.get(1).getEnd()));
	}
}
