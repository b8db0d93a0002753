/*
 * Tests of Request. One builds a request from its parameters and checks the exact header bytes it
 * would send. The other drives chunked sending against a local server socket that resets the first
 * connection, and expects the next chunk to be refused.
 */
package com.ibm.ecmts.client.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.ecmts.client.api.TextSearchServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RequestTest {

	@Test
	public void buildsTheHeaderWithTheClientVersionAndTheToken() throws Exception {
		String version = TextSearchServer.getClientVersion();

		RequestParams parameters = new RequestParams("collectionStatus", "monitor", "/data/coll", "token-1", "en", "localhost");
		List<String> specialParms = new ArrayList<String>();
		specialParms.add("scope:collection");
		specialParms.add("conPersist:false");
		parameters.setSpecialParms(specialParms);
		// A null connection is enough here because the test only reads getMessage and sends
		// nothing.
		Request request = new Request(null, parameters);
		// The expected text fixes the order of the header fields: the special parameters follow
		// ver, with host placed among them.
		assertEquals("action:collectionStatus\nactionType:monitor\nAuthorization:token-1\nindex:/data/coll\nlocale:en\nver:"
				+ version + "\nscope:collection\nhost:localhost\nconPersist:true\n", new String(request.getMessage(), "UTF-8"));
	}

	@Test
	public void aChunkWhoseWriteFailsIsNotSentAloneOnANewConnection() throws Exception {
		// Port 0 lets the system pick a free port, which the client is then given.
		try (ServerSocket server = new ServerSocket(0)) {
			InyoClient client = new InyoClient(new ConnectionParameters("localhost", server.getLocalPort(), "en"));
			Request request = new Request(client);
			request.setMessage(new byte[100]);
			request.sendAsChunk(false, 100);
			Socket first = server.accept();
			// A zero linger timeout makes the close below abort the connection at once, so the
			// client's pending write cannot complete normally.
			first.setSoLinger(true, 0);
			first.close(); // the connection is reset while the message is being sent
			// Gives the client time to see the reset before the second chunk is sent.
			Thread.sleep(500);
			request.setMessage(new byte[20000]);
			try {
				// With the first chunk lost, this chunk must fail with GeneralClientException
				// rather than go out on its own over a fresh connection.
				request.sendAsChunk(false, 20000);
				fail("the second chunk was sent without the first one");
			} catch (GeneralClientException expected) {
			}
		}
	}
}
