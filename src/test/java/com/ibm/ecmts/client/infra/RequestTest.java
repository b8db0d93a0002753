package com.ibm.ecmts.client.infra;

import static org.junit.Assert.assertEquals;

import com.ibm.ecmts.client.api.TextSearchServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RequestTest {

	@Test
	public void buildsTheHeaderWithTheClientVersionAndTheToken() throws Exception {
		// Read from the client, so the test does not fix a version.
		String version = TextSearchServer.getClientVersion();

		RequestParams parameters = new RequestParams("collectionStatus", "monitor", "/data/coll", "token-1", "en", "localhost");
		List<String> specialParms = new ArrayList<String>();
		specialParms.add("scope:collection");
		specialParms.add("conPersist:false");
		parameters.setSpecialParms(specialParms);
		Request request = new Request(null, parameters);
		// Pins the exact message: one "key:value" line per field, each ending in a newline, in
		// this order. Moving a field in Request breaks the test.
		assertEquals("action:collectionStatus\nactionType:monitor\nAuthorization:token-1\nindex:/data/coll\nlocale:en\nver:"
				+ version + "\nscope:collection\nhost:localhost\nconPersist:true\n", new String(request.getMessage(), "UTF-8"));
	}
}
