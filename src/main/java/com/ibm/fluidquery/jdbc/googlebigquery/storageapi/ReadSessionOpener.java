package com.ibm.fluidquery.jdbc.googlebigquery.storageapi;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.externals.com.google.api.gax_1_60_1.rpc.ServerStream;
import com.ibm.fluidquery.externals.com.google.cloud.bigquery.storage_1_7_2.v1.BigQueryReadClient;
import com.ibm.fluidquery.externals.com.google.cloud.bigquery.storage_1_7_2.v1.ReadRowsRequest;
import com.ibm.fluidquery.externals.com.google.cloud.bigquery.storage_1_7_2.v1.ReadRowsResponse;
import com.ibm.fluidquery.externals.com.google.cloud.bigquery.storage_1_7_2.v1.ReadSession;
import com.ibm.fluidquery.externals.com.google.cloud.bigquery.storage_1_7_2.v1.ReadStream;
import com.ibm.fluidquery.externals.org.apache.avro_1_10_1.Schema;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.GoogleBigQuerySession;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * The Class ReadSessionOpener.
 */
public class ReadSessionOpener {

	/**
	 * rows is filled by startStream and then handed to the pump.
	 */
	private GoogleBigQuerySession session = null;
	private ServerStream<ReadRowsResponse> rows = null;

	public ReadSessionOpener(GoogleBigQuerySession session) {
		this.session = session;
	}

	public StorageApiRows openRows(JsonNode jn) {
		StorageApiRows storageApiRows = null;
		try {
			ReadSessionFactory factory = new ReadSessionFactory(session.getStorageApiClient(), session);
			// The session keeps whichever client the factory returns, which may be a newly created
			// one.
			session.setStorageApiClient(factory.getClient(session.getSessionOptions()));
			ReadSession readSession = factory.createReadSession(jn);
			Schema avroSchema = new Schema.Parser().parse(readSession.getAvroSchema().getSchema());
			// With no streams there is nothing to read, and the caller gets null.
			if (readSession.getStreamsCount() <= 0)
				return null;
			// Only the first stream is read. The factory asks for at most one stream anyway.
			startStream(readSession.getStreams(0));
			// Attach Reader to the StorageApiRows class to fetch
			// records asynchronously
			int bufferSize = session.getSessionOptions().getInteger("StorageAPIBufferSize");
			AvroRecordPump arp = new AvroRecordPump(avroSchema, rows, bufferSize);
			storageApiRows = new StorageApiRows(session);
			storageApiRows.setSchema(avroSchema);
			storageApiRows.setReader(arp);
			// Spawn Avro Reader and submit it, on a daemon thread that keeps no JVM running
			ExecutorService executor = Executors.newFixedThreadPool(1, task -> {
				Thread thread = new Thread(task, "StorageAPI rows");
				thread.setDaemon(true);
				return thread;
			});
			storageApiRows.setFuture(executor.submit(arp));
			executor.shutdown();
			// The pump runs in the background. This waits at most one second and then returns the
			// rows while the pump is still filling the queue.
			executor.awaitTermination(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IllegalStateException e) {
			AsyncLogBuilder log = session.getRowTracer();
			// This particular TLS failure turns off UseStorageAPI for the session. Every
			// IllegalStateException leads to a null return.
			if (e.getMessage().contains("Could not find TLS ALPN provider")) {
				session.getSessionOptions().setValue("UseStorageAPI", Boolean.FALSE);
				if (log.isEnabledFor(Level.FINE))
					log.log(Level.FINE, "ReadSessionOpener.open",
							"Disabling StorageAPI as it is supported only"
									+ " with 64-bit JRE on Windows/Linux platforms. " + e.getMessage());
			} else {
				if (log.isEnabledFor(Level.FINE)) {
					log.log(Level.FINE, "ReadSessionOpener.open", "Caught an IllegalStateException" + " falling back to Standard API. "
							+ e.getMessage());
				}
			}
		}

		return storageApiRows;
	}

	/**
	 * Start stream via the ReadRowsCall callable in order to receive the rows
	 * response from the Google BigQuery StorageApi Client
	 *
	 * @param stream the stream
	 */
	private void startStream(ReadStream stream) {
		try {
			ReadRowsCall rc = new ReadRowsCall(session.getStorageApiClient(), stream);
			rows = rc.readRows();
		} catch (Exception e) {
			// The error object is built but not thrown; the failure is passed on as an
			// IllegalStateException so openRows can fall back.
			PhoenixError.createErrorByCodeWithArgs(10616, new Object[] { e.getMessage() });
			throw new IllegalStateException(String.valueOf(e.getMessage()), e);
		}
	}

	/**
	 * A Callable class used to stream read a BigQuery table
	 *
	 */
	private static class ReadRowsCall implements Callable {
		private final BigQueryReadClient client;
		private final ReadStream stream;

		public ReadRowsCall(BigQueryReadClient client, ReadStream stream) {
			this.client = client;
			this.stream = stream;
		}

		public ServerStream<ReadRowsResponse> readRows() {
			ReadRowsRequest readRowsRequest = ReadRowsRequest.newBuilder().setReadStream(stream.getName()).build();
			// read the rows and return as a ServerStream for processing
			return client.readRowsCallable().call(readRowsRequest);
		}

		@Override
		public Object call() throws Exception {
			return readRows();
		}

	}

}
