package com.ibm.ecmts.client.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecmts.client.api.TextSearchServer;
import com.ibm.es.nuvo.util.VersionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RequestTest {

	@Test
	public void buildsTheHeaderWithTheClientVersionFromTheManifestAndTheToken() throws Exception {
		// "<version>-1.1-<build>" from the stamp "Implementation-Version: <version>, <build>"
		String version = TextSearchServer.getClientVersion();
		assertTrue(version, version.matches("\\d+(\\.\\d+)+-1\\.1-\\d+"));
		String versionWithoutBuild = version.split("-")[0];
		assertTrue(Arrays.asList(TextSearchServer.getSupportedServerVersions()).contains(versionWithoutBuild));
		// the server reads the same stamp and accepts this client
		assertEquals(version, VersionUtils.getServerVersion());
		assertTrue(VersionUtils.getManifestAttributeValue("Supported-Client-Versions").contains(versionWithoutBuild));

		RequestParams parameters = new RequestParams("collectionStatus", "monitor", "/data/coll", "token-1", "en", "localhost");
		List<String> specialParms = new ArrayList<String>();
		specialParms.add("scope:collection");
		specialParms.add("conPersist:false");
		parameters.setSpecialParms(specialParms);
		Request request = new Request(null, parameters);
		assertEquals("action:collectionStatus\nactionType:monitor\nAuthorization:token-1\nindex:/data/coll\nlocale:en\nver:"
				+ version + "\nscope:collection\nhost:localhost\nconPersist:true\n", new String(request.getMessage(), "UTF-8"));
	}
}
