package com.ibm.fluidquery.jdbc.googlebigquery.storageapi;

import com.ibm.fluidquery.externals.com.google.api.gax_1_60_1.rpc.ServerStream;
import com.ibm.fluidquery.externals.com.google.cloud.bigquery.storage_1_7_2.v1.ReadRowsResponse;
import com.ibm.fluidquery.externals.org.apache.avro_1_10_1.Schema;
import com.ibm.fluidquery.externals.org.apache.avro_1_10_1.generic.GenericDatumReader;
import com.ibm.fluidquery.externals.org.apache.avro_1_10_1.generic.GenericRecord;
import com.ibm.fluidquery.externals.org.apache.avro_1_10_1.io.BinaryDecoder;
import com.ibm.fluidquery.externals.org.apache.avro_1_10_1.io.DatumReader;
import com.ibm.fluidquery.externals.org.apache.avro_1_10_1.io.DecoderFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reads Avro rows input stream and put to a Blocking Queue.
 *
 */
public class AvroRecordPump implements Runnable {

	/** Avro Reader */
	private DatumReader<GenericRecord> reader = null;
	/** StorageApi Get Rows response */
	private Iterator<ReadRowsResponse> responses = null;
	/** Queue the received Avro rows */
	private LinkedBlockingQueue<GenericRecord> queue = null;
	/** A low level Avro decoder */
	private BinaryDecoder decoder = null;

	/**
	 * Instantiates a new avro record pump.
	 *
	 * @param schema    Avro Schema
	 * @param rowsInput StorageApi Rows
	 * @param capacity  Buffer capacity
	 */
	AvroRecordPump(Schema schema, ServerStream<ReadRowsResponse> rowsInput, int capacity) {
		// A bounded queue: put blocks while capacity rows are waiting, which holds the pump back
		// until the consumer catches up.
		queue = new LinkedBlockingQueue<GenericRecord>(capacity);
		reader = new GenericDatumReader<GenericRecord>(schema);
		responses = rowsInput.iterator();
	}

	/**
	 * Reads received AVRO rows and puts them into a blocking queue.
	 */
	public void run() {
		// For each response enqueue the avro records, until the rows are closed (interrupted)
		while (!Thread.currentThread().isInterrupted() && responses.hasNext()) {
			ReadRowsResponse response;
			try {
				response = responses.next();
				// The previous decoder is handed in so that it can be reused for each response.
				decoder = DecoderFactory.get().binaryDecoder(response.getAvroRows().getSerializedBinaryRows().toByteArray(),
						decoder);

				// One response can hold several rows, so records are decoded until its bytes are
				// used up.
				while (!decoder.isEnd()) {
					enqueue(reader.read(null, decoder));
				}

			} catch (IOException e) {
				// The pump stops with the error, which the rows report when they reach it.
				throw PhoenixError.createErrorByCodeWithArgs(10617, new Object[] { e.getMessage() });
			}
		}
	}

	/**
	 * Pull a record from queue.
	 *
	 * @return specific avro record if queue not empty, otherwise null
	 */
	public GenericRecord nextRecord() {
		GenericRecord r = null;
		// Checking isEmpty first means take never waits. When the queue is empty, null is
		// returned.
		if (!queue.isEmpty()) {
			try {
				r = queue.take();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return r;
	}

	/**
	 * Push a specific avro record to queue.
	 *
	 * @param de Specific avro record to be queued
	 */
	public void enqueue(GenericRecord de) {
		try {
			// If interrupted, the interrupt flag is set again and this record is not queued.
			queue.put(de);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Gets the queue, just to check its content to empty.
	 *
	 * @return the queue
	 */
	public LinkedBlockingQueue<GenericRecord> getQueue() {
		return queue;
	}
}
