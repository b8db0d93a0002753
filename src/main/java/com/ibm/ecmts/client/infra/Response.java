/*
 * Reads and decodes the server's replies for one client channel. The reply layout is chosen by
 * Response_Type, which defaults to Single in the constructor and can be changed with
 * setResponseType. readAndParse dispatches to the matching parser, and each parser reads shorts,
 * ints and length-prefixed byte runs from the InyoClient into the reusable buff. Results land in
 * shared fields (stat, statusMessage, intResponse, resultList, exception) that the getters return
 * afterwards. Search results can be streamed in chunks by calling parseSearchResultsNext
 * repeatedly, and indexing output is queued in a LinkedList that another caller drains through
 * getNextOutputMessage.
 */
package com.ibm.ecmts.client.infra;

import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.ecmts.client.api.HighlightResult;
import com.ibm.ecmts.client.api.IndexingOutputMessage;
import com.ibm.ecmts.client.api.SearchResult;
import com.ibm.ecmts.client.api.SelectivityResult;
import com.ibm.ecmts.common.IMessage;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.StatusStructure;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Each instance keeps the state of the last parse, so a getter's value reflects whichever read ran
 * most recently on this object.
 */
public class Response {
	private static final String sourceClass = Response.class.getName();
	private static final ECMTSClientLogger s_logger = new ECMTSClientLogger(sourceClass);

	/**
	 * True while a streamed search or indexing read may still have records pending;
	 * parseSearchResultsNext returns an empty list once it is false.
	 */
	private boolean continueReading;

	private StatusStructure.StatusCode stat;
	/**
	 * Scratch buffer shared by every parser; parseOneSearchResult replaces it with a larger array
	 * when a record exceeds its length, and the larger array is kept for later reads.
	 */
	private byte buff[];
	private String statusMessage;
	private int intResponse;
	/**
	 * Holds SearchResult, SelectivityResult or IndexingOutputMessage objects, depending on which
	 * parser last assigned it; each parser allocates a fresh list rather than clearing the old
	 * one.
	 */
	private List resultList = null;
	private IndexingOutputMessage lastIndexingOutput = null;
	private GeneralClientException exception;
	private static int MAX_BUFF_SIZE = 1024 * 16;
	private InyoClient channel;
	private Response_Type respType;
	private boolean reponseValid = true;
	private boolean doLogException = true;

	public static final short STATUS_LEN_NOT_AVBL = 9;
	private static final String copyright = "Acme Confidential " + "OCO Source Materials " + "\u00A9 Copyright Acme Corp. 2006, 2012.  "
			+ " US Government Users Restricted Rights - " + "Use, duplication or disclosure restricted by GSA ADP "
			+ "Schedule Contract with Acme Corp.";
	/**
	 * Destination offset for receiveFully; it is set to 0 here and never changed, which is why
	 * values are later decoded from offset 0.
	 */
	private int pos;

	/**
	 * Record status codes for search results; parseOneSearchResult checks these to decide which of
	 * the score, summary and highlight fields precede the document key.
	 */
	static final int SCORE_RESULT = 0x05;
	static final int SUMMARY_RESULT = 0x03;
	static final int HIGHLIGHT_RESULT = 0x04;
	static final int SCORE_SUMMARY_RESULT = 0x07;
	static final int SCORE_HIGHLIGHT_RESULT = 0x08;
	static final int SUMMARY_HIGHLIGHT_RESULT = 0x06;
	static final int SCORE_SUMMARY_HIGHLIGHT_RESULT = 0x0a;

	public static final int SEARCH_RESULTS_CHUNK_SIZE = 1024;

	// constructor Methods

	public Response(InyoClient myClient) {
		s_logger.entering();		
		// Starts at 16 KB, so short replies need no allocation.
		buff = new byte[MAX_BUFF_SIZE];
		pos = 0;
		channel = myClient;
		respType = Response_Type.Single;
		statusMessage = null;
		s_logger.exiting();
	}

	public void setResponseType(Response_Type resp) {
		s_logger.entering();
		respType = resp;
		s_logger.exiting();
	}

	/**
	 * Each call performs a fresh read from the channel, so calling it twice consumes two replies.
	 */
	public StatusStructure.StatusCode getStatusCode(Request req) throws GeneralClientException {
		s_logger.entering();	
		readAndParse(req);
		return stat;
	}

	public int getIntValue(Request req) throws GeneralClientException {
		s_logger.entering();
		readAndParse(req);
		return intResponse;
	}

	public String getStatusMessage() {
		s_logger.entering();
		return statusMessage;
	}

	/**
	 * On an IOException with a non-null req, the request is sent again and the read repeated once
	 * with req null; a second IOException is wrapped in GeneralClientException, logged unless
	 * logging is disabled, and thrown.
	 */
	private void readAndParse(Request req) throws GeneralClientException {
		s_logger.entering();
		try {

			if (respType == Response_Type.Single) {
				// Single keyword and data pattern

				parseStatus();
			} else if (respType == Response_Type.SingleInt) {

				parseSingleInt();
			} else if (respType == Response_Type.SearchResults) {

				parseSearchResult();
			} else if (respType == Response_Type.SearchResultStream) {

				parseSearchResultsInitial(SEARCH_RESULTS_CHUNK_SIZE);
			} else if (respType == Response_Type.Selectivity) {

				parseSelectivityResult();
			} else if (respType == Response_Type.IndexStream) {

			} else if (respType == Response_Type.Stream) {

				// Get status
				try {
					int status, msgLen;
					// Stream replies begin with a single status short; only STATUS_OK leads to
					// payload chunks, and any other value is treated as a failure carrying a
					// key/value error record.
					status = channel.readShort();
					if (status == InyoConstants.STATUS_OK) {
						stat = StatusStructure.StatusCode.DONE;

						boolean readChunks = true;
						statusMessage = "";
						while (readChunks) {
							int payloadStatus = channel.readShort();
							msgLen = channel.readShort();
							// Grows the buffer only past the 16 KB default, since smaller payloads
							// fit the existing array.
							if (msgLen > MAX_BUFF_SIZE) {
								buff = new byte[msgLen];
							}
							channel.receiveFully(buff, pos, msgLen);
							// Each chunk is decoded separately and appended, so statusMessage
							// holds the full text once the final non-chunked payload arrives.
							String tmp = new String(buff, 0, msgLen, "UTF-8");
							statusMessage += tmp;
							// 14 marks a payload that continues in the next chunk
							if (payloadStatus != InyoConstants.STATUS_OK_CHUNKED) {
								readChunks = false;
							}
						}
					} else {
						stat = StatusStructure.StatusCode.FAILED;
						extractErrorMessage();
					}

				} catch (IOException e) {
					if (req == null) {
						GeneralClientException exToThrow = new GeneralClientException(e);
						if (doLogException) {
							s_logger.severe("IOException during Response.readAndParse: " + exToThrow.getFormattedText(true));
						}
						throw exToThrow;
					} else {
						req.send();
						readAndParse(null);
					}
				}

			}
		} catch (IOException e) {

			if (req == null) {
				GeneralClientException exToThrow = new GeneralClientException(e);
				if (doLogException) {
					s_logger.severe("IOException during Response.readAndParse: " + exToThrow.getFormattedText(true));
				}
				throw exToThrow;

			} else {
				req.send();
				readAndParse(null);
			}
		}
		s_logger.exiting();
	}

	public GeneralClientException getException() {
		s_logger.entering();		
		return exception;
	}

	/**
	 * Reads two key/value pairs after a leading short; only the values are kept, the first
	 * becoming the error key and the second its text, and both are wrapped in the exception
	 * returned later by getException.
	 */
	private void extractErrorMessage() throws IOException {
		// read TLV
		int offset = 0;
		channel.readShort();
		int keylen = channel.readShort();
		channel.receiveFully(buff, pos, keylen);
		int vallen = channel.readShort();
		channel.receiveFully(buff, pos, vallen);

		String key;
		String val;

		// The key bytes were overwritten by the value read just before, so this decodes the first
		// pair's value.
		key = new String(buff, offset, vallen, "UTF-8");
		keylen = channel.readShort();
		channel.receiveFully(buff, pos, keylen);

		vallen = channel.readShort();
		channel.receiveFully(buff, pos, vallen);
		val = new String(buff, offset, vallen, "UTF-8");
		exception = new GeneralClientException(key, val, channel.getLocale());
	}

	/**
	 * Skips any number of KEEP_ALIVE statuses before the result records; a FAILED status throws
	 * the exception built by extractErrorMessage.
	 */
	private void parseSearchResult() throws IOException, GeneralClientException {
		do {
			parseStatus();
			if (stat == StatusStructure.StatusCode.FAILED)
				throw exception;

		} while (stat == StatusStructure.StatusCode.KEEP_ALIVE);

		// Reads until parseOneSearchResult signals the end with null, keeping only records that
		// carry a document id.
		resultList = new ArrayList();

		while (true) {
			SearchResult result = parseOneSearchResult();
			// Don't add non-SearchResult messages (especially DONE) to the results
			if ((result == null) || result.getDocId() == null)
				;
			else
				resultList.add(result);
			if (result == null)
				break;
		}
	}

	/**
	 * Reads the status once, without skipping KEEP_ALIVE, then returns the first chunk; further
	 * chunks come from calling parseSearchResultsNext directly.
	 */
	private void parseSearchResultsInitial(int chunkNumResults) throws IOException, GeneralClientException {
		parseStatus();
		if (stat == StatusStructure.StatusCode.FAILED)
			throw exception;

		continueReading =  true;
		parseSearchResultsNext(chunkNumResults);
	}

	/**
	 * Returns at most chunkNumResults records per call in a new resultList, so a caller must fetch
	 * getResultList before calling again. The chunk can be smaller when the channel has no bytes
	 * available; reaching the end marker sets continueReading to false.
	 */
	public void parseSearchResultsNext(int chunkNumResults)
			throws IOException {

		int numResults = 0;
		resultList = new ArrayList();
	
		if (!continueReading) {
			return;  //All done
		}

		// Records without a document id are neither counted nor added, so they do not use up the
		// chunk size.
		while (numResults < chunkNumResults) {

			SearchResult result = parseOneSearchResult();

			// Don't add non-SearchResult messages (especially DONE) to the results
			if ((result == null)) {
				continueReading = false;
				break;
			} else {
				if (result.getDocId() != null)
					numResults++;
				else 
					continue;
			}

			resultList.add(result);
			// Stops once no bytes are buffered, so the chunk ends with what has already arrived;
			// continueReading stays true and the next call resumes reading.
			if (channel.available() <= 0)
				break;
		}
	}

	/**
	 * Reads one record as a status short and a length short, followed by envLen bytes laid out as
	 * an optional 2-byte score, an optional 2-byte-length summary, an optional 2-byte-length
	 * highlight, and then the key in the remaining bytes. For example, status 7 with envLen 12
	 * gives a score from bytes 0-1, a summary length of 3 at bytes 2-3, and summary bytes 4-6,
	 * which leaves a 5-byte key from offset 7.
	 */
	private SearchResult parseOneSearchResult()
			throws IOException {
		int status, envLen;
		status = 0;
		envLen = 0;

		int score = 0, scoreLength = 0, summaryLength = 0, highlightLength = 0;

		status = channel.readShort();
		envLen = channel.readShort();
		// Status 9, status 0, and status 1 with an empty body all end the result stream and are
		// reported as null.
		if (status == STATUS_LEN_NOT_AVBL)
			return null;
		else if (status == 0)
			return null;
		if (envLen == 0 && status == (short) 1)
			return null;
		if (envLen < 0)
			throw new IOException("Invalid search result length: " + envLen);
		if (envLen > buff.length) {
			buff = new byte[envLen];
		}

		channel.receiveFully(buff, 0, envLen);
		// Status 6 is also FAILED: a record that starts with MsgId ends the stream.
		if (status == SUMMARY_HIGHLIGHT_RESULT && envLen >= 7 && new String(buff, 0, 7, "UTF-8").equals("\0\5MsgId"))
			return null;

		// A score is present only for statuses 5, 7, 8 and 10, so scoreLength stays 0 otherwise
		// and the later offsets shift down.
		if ((status == SCORE_RESULT) || (status == SCORE_SUMMARY_RESULT) || (status == SCORE_HIGHLIGHT_RESULT) || (status == SCORE_SUMMARY_HIGHLIGHT_RESULT)) {
			// read score
			checkResultField(0, 2, envLen);
			score = InyoClientUtil.unsignedShortToInt(buff, 0);
			scoreLength = 2;
		}
		String summary = null;
		if ((status == SUMMARY_RESULT) || (status == SCORE_SUMMARY_RESULT) || (status == SUMMARY_HIGHLIGHT_RESULT)
				|| (status == SCORE_SUMMARY_HIGHLIGHT_RESULT)) {
			// read summary
			checkResultField(scoreLength, 2, envLen);
			summaryLength = InyoClientUtil.unsignedShortToInt(buff, scoreLength);
			// Bounds-checks the declared summary length before copying, so a corrupt length fails
			// with IOException instead of reading past the record.
			checkResultField(scoreLength + 2, summaryLength, envLen);
			byte[] summaryBytes = new byte[summaryLength];
			for (int i = 0; i < summaryLength; i++) {
				summaryBytes[i] = buff[scoreLength + 2 + i];
			}
			summary = new String(summaryBytes, "UTF-8");
			// Adds the 2-byte length prefix so that summaryLength becomes the summary field's full
			// width in the offset arithmetic below.
			summaryLength += 2;
		}
		String highlight = null;
		if ((status == HIGHLIGHT_RESULT) || (status == SCORE_HIGHLIGHT_RESULT) || (status == SUMMARY_HIGHLIGHT_RESULT)
				|| (status == SCORE_SUMMARY_HIGHLIGHT_RESULT)) {

			// read highlight
			checkResultField(scoreLength + summaryLength, 2, envLen);
			highlightLength = InyoClientUtil.unsignedShortToInt(buff, scoreLength + summaryLength);
			checkResultField(scoreLength + 2 + summaryLength, highlightLength, envLen);

			byte[] highlightBytes = new byte[highlightLength];
			for (int i = 0; i < highlightLength; i++) {
				highlightBytes[i] = buff[scoreLength + 2 + summaryLength + i];

			}
			highlight = new String(highlightBytes, "UTF-8");
			highlightLength += 2;
		}

		// Whatever follows the optional fields is the document key; with none of them present the
		// whole record is the key.
		byte[] key = new byte[envLen - highlightLength - summaryLength - scoreLength];
		for (int i = 0; i < key.length; i++) {
			key[i] = buff[highlightLength + summaryLength + scoreLength + i];

		}

		return new SearchResult(key, score, summary, HighlightResult.instanceFromString(highlight));
	}

	/**
	 * Tests offset > envLen - length rather than offset + length > envLen, so large lengths cannot
	 * overflow; for example offset 4, length 3 and envLen 6 throws because 4 > 3.
	 */
	private static void checkResultField(int offset, int length, int envLen) throws IOException {
		if (offset < 0 || length < 0 || offset > envLen - length) {
			throw new IOException("Malformed search result: field at offset " + offset + " with length " + length
					+ " exceeds result length " + envLen);
		}
	}

	/**
	 * Consumes a fixed 20-byte body after the status; the fields parsed here cover the first 16
	 * bytes, that is two shorts and three unsigned ints.
	 */
	private void parseSelectivityResult() throws GeneralClientException,
			IOException {

		parseStatus();
		if (stat == StatusStructure.StatusCode.FAILED)
			throw exception;

		channel.receiveFully(buff, 0, 20);
		resultList = new ArrayList();
		long estimate = 0;
		long totalDocs = 0;
		long cost = 0;
		int i = 0;
		InyoClientUtil.unsignedShortToInt(buff, i);
		i += 2;
		InyoClientUtil.unsignedShortToInt(buff, i);
		i += 2;
		estimate = InyoClientUtil.unsignedIntToLong(buff, i);
		i += 4;
		totalDocs = InyoClientUtil.unsignedIntToLong(buff, i);
		i += 4;
		cost = InyoClientUtil.unsignedIntToLong(buff, i);
		i += 4;

		// Only the estimate and the total document count are stored; cost is decoded but not
		// passed on.
		resultList.add(new SelectivityResult(estimate, totalDocs));

	}

	public List getResultList() {
		return resultList;
	}

	/**
	 * Maps the status short onto stat. A FAILED status also reads the error record into exception,
	 * and PROTOCOL_ERROR throws at once. Codes other than the ones listed leave stat at its
	 * earlier value.
	 */
	private void parseStatus() throws GeneralClientException, IOException {

		try {
			int status = channel.readShort();
			StatusStructure.StatusCode code = StatusStructure.intToStatus(status);
			if (code == StatusStructure.StatusCode.DONE)
				stat = StatusStructure.StatusCode.DONE;

			else if (code == StatusStructure.StatusCode.TRACEON)
				stat = StatusStructure.StatusCode.TRACEON;

			else if (code == StatusStructure.StatusCode.TRACEOFF)
				stat = StatusStructure.StatusCode.TRACEOFF;

			else if (code == StatusStructure.StatusCode.WORKING)
				stat = StatusStructure.StatusCode.WORKING;

			else if (code == StatusStructure.StatusCode.KEEP_ALIVE)
				stat = StatusStructure.StatusCode.KEEP_ALIVE;

			else if (code == StatusStructure.StatusCode.FAILED) {
				stat = StatusStructure.StatusCode.FAILED;
				extractErrorMessage();
			} else if (code == StatusStructure.StatusCode.PROTOCOL_ERROR) {
				// at least return protocol message
				GeneralClientException exToThrow = new GeneralClientException(new Message(
						"D0111E.PROTOCOL_ERROR", channel.getConnectionStr()), channel.getLocale());
				if (doLogException) {
					s_logger.severe("Exception during Response.parseStatus: " + exToThrow.getFormattedText(true));
				}
				throw exToThrow;
			}
		} catch (IOException x) {
			throw x;
		}
	}

	/**
	 * A single 4-byte int with no status short in front; stat is set to DONE because no status was
	 * read.
	 */
	private void parseSingleInt() throws IOException, GeneralClientException {
		intResponse = channel.readInt();
		stat = StatusStructure.StatusCode.DONE;
	}

	/**
	 * Retries once by resending req after an IOException; with req null, an IOException ends the
	 * method without throwing.
	 */
	public void getIndexingMessagesStatus(Request req)
			throws GeneralClientException, IOException {
		try {
			parseStatus();
			if (stat == StatusStructure.StatusCode.FAILED)
				throw exception;
		} catch (IOException e) {
			if (req != null) {
				req.send();
				getIndexingMessagesStatus(null);
			}
		}
	}

	/**
	 * Drains indexing output into a new LinkedList until STATUS_OK or an unknown status arrives.
	 * Each message parser returns the next status short, which drives the following loop
	 * iteration.
	 */
	public void getIndexingMessages() throws IOException {
		resultList = new LinkedList();
		continueReading = true;

		try {

			// Only this first status is read here; later ones come back from the message parsers
			// or, for keep-alives, from the readShort in that case.
			int status = channel.readShort();

			while (continueReading) {
				switch (status) {
				case InyoConstants.STATUS_OK:
					continueReading = false;
					break;
				case InyoConstants.STATUS_ERR_MESG:
					status = parseIndexingMessageDocument(IMessage.MessageType.ERROR);
					if (s_logger.isLoggable(Level.FINE)) {
						s_logger.fine("Received a message: " + lastIndexingOutput);
					}
					break;
				case InyoConstants.STATUS_KEEP_ALIVE:
					status = channel.readShort();
					break;
				case InyoConstants.STATUS_EXCEPTION_MESG:
					status = parseIndexingMessageDocument(IMessage.MessageType.EXCEPTION);
					s_logger.severe("Received a message: " + lastIndexingOutput);
					break;
				case InyoConstants.STATUS_TASK_ERR_MESG:
					status = parseIndexingMessageDocument(IMessage.MessageType.TASK_ERROR);
					s_logger.severe("Received a message: " + lastIndexingOutput);
					break;
				case InyoConstants.STATUS_WARNING_MESG:
					status = parseIndexingMessageDocument(IMessage.MessageType.WARNING);
					if (s_logger.isLoggable(Level.FINE)) {
						s_logger.fine("Received a message: " + lastIndexingOutput);
					}
					break;
				case InyoConstants.STATUS_INFO_MESG:
					status = parseIndexingMessageDocument(IMessage.MessageType.INFO);
					if (s_logger.isLoggable(Level.FINER)) {
						s_logger.finer("Received a message: " + lastIndexingOutput);
					}
					break;
				case InyoConstants.STATUS_END_DOCUMENT_MESG:
					status = parseIndexingMessageDocument(IMessage.MessageType.END_DOCUMENT);
					if (s_logger.isLoggable(Level.FINER)) {
						s_logger.finer("Received a message: " + lastIndexingOutput);
					}
					break;
				case InyoConstants.STATUS_DEBUG_MESG:
					status = parseIndexingMessageDocument(IMessage.MessageType.DEBUG);
					if (s_logger.isLoggable(Level.FINER)) {
						s_logger.finer("Received a message: " + lastIndexingOutput);
					}
					break;
				case InyoConstants.STATUS_TASK_TERMINATED:
					status = parseEndTask();
					if (s_logger.isLoggable(Level.FINE)) {
						s_logger.fine("Received a message: " + lastIndexingOutput);
					}
					break;
				default:
					continueReading = false;
					break;
				}
			}
		} catch (Throwable e) {
			// Any failure, including a NumberFormatException from the batch id, is queued as an
			// EXCEPTION message rather than thrown, so consumers see it through
			// getNextOutputMessage.
			addIndexingOutputMessage(new IndexingOutputMessage(
					ExtendedException.getFormattedText(e, true), IMessage.MessageType.EXCEPTION));
			s_logger.severe("Encountered an EXCEPTION: " + lastIndexingOutput);
		} finally {
			// Always cleared, so getContinueReading reports false once this method returns,
			// whether it finished normally or not.
			continueReading = false;
		}
	}

	/**
	 * Locks the list so that one thread can poll messages through getNextOutputMessage while
	 * another fills the list.
	 */
	private void addIndexingOutputMessage(IndexingOutputMessage msg) {
		synchronized (resultList) {
			resultList.add(msg);
		}
		lastIndexingOutput = msg;
	}

	public boolean getContinueReading() {
		return continueReading;
	}

	/**
	 * Reads a leading short, then four key/value pairs whose values are the document id, message
	 * id, message text and batch id, in that order. Only the values are kept, and the short that
	 * follows is returned as the next status.
	 */
	private int parseIndexingMessageDocument(IMessage.MessageType type) throws IOException {
		int vallen;
		// read TLV
		int keyLen;
		int offset = 0;
		channel.readShort();
		keyLen = channel.readShort();
		channel.receiveFully(buff, pos, keyLen);
		vallen = channel.readShort();
		channel.receiveFully(buff, pos, vallen);

		// Copied out because the next reads reuse buff and would overwrite the id bytes.
		byte[] docId = new byte[vallen];
		for (int i = 0; i < vallen; i++) {
			docId[i] = buff[i];
		}

		keyLen = channel.readShort();
		channel.receiveFully(buff, pos, keyLen);
		vallen = channel.readShort();
		channel.receiveFully(buff, pos, vallen);
		String msgId = null;
		try {
			msgId = new String(buff, offset, vallen, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
		}

		keyLen = channel.readShort();
		channel.receiveFully(buff, pos, keyLen);
		vallen = channel.readShort();
		channel.receiveFully(buff, pos, vallen); // Message text

		String msgTxt = null;
		try {
			msgTxt = new String(buff, offset, vallen, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
		}

		keyLen = channel.readShort();
		channel.receiveFully(buff, pos, keyLen);
		vallen = channel.readShort();
		channel.receiveFully(buff, pos, vallen); // batchId

		// Stays -1 only if the UTF-8 decode fails; a value that is not a number throws from
		// parseInt instead.
		int batchId = -1;
		try {
			batchId = Integer.parseInt(new String(buff, offset, vallen, "UTF-8"));
		} catch (UnsupportedEncodingException uee) {
		}

		// Add message to our message queue
		addIndexingOutputMessage(new IndexingOutputMessage(docId, batchId, msgId, msgTxt, type));
		return channel.readShort();
	}

	/**
	 * Same framing as a message document but with only the document-id pair, which is queued as
	 * END_TASK.
	 */
	private int parseEndTask() throws IOException {
		int vallen;
		// read TLV
		int keyLen;
		int offset = 0;
		channel.readShort();
		keyLen = channel.readShort();
		channel.receiveFully(buff, pos, keyLen);
		vallen = channel.readShort();
		channel.receiveFully(buff, pos, vallen);

		byte[] docId = new byte[vallen];
		for (int i = 0; i < vallen; i++) {
			docId[i] = buff[i];
		}
		// Add message to our message queue
		addIndexingOutputMessage(new IndexingOutputMessage(docId, IMessage.MessageType.END_TASK));
		return channel.readShort();
	}

	/**
	 * Reads and discards one key/value pair, then returns the following status short.
	 */
	private int parseKeepAlive() throws IOException {
		// read TLV
		int vallen;
		int keyLen;
		int offset = 0;
		channel.readShort();
		keyLen = channel.readShort();
		channel.receiveFully(buff, pos, keyLen);
		vallen = channel.readShort();
		channel.receiveFully(buff, pos, vallen);
		return channel.readShort();
	}

	/**
	 * Returns null when nothing is queued or when no list exists. The cast requires resultList to
	 * be the LinkedList created by getIndexingMessages.
	 */
	public IndexingOutputMessage getNextOutputMessage() {

		IndexingOutputMessage doc = null;
		if (resultList != null) {
			synchronized (resultList) {
				doc = (IndexingOutputMessage) ((LinkedList) resultList).poll();
			}
		}

		return doc;
	}

	public Map<String, String> getCustomConstructorConfigurations() throws GeneralClientException {
		return channel.readCustomConstructorConfigurations();
	}

	public enum Response_Type {
		Single, Stream, IndexStream, SearchResults, Selectivity, SingleInt, SearchResultStream
	}

	public StatusStructure.StatusCode getStat() {
		return stat;
	}

	public boolean isReponseValid() {
		return reponseValid;
	}

	public void setReponseValid(boolean reponseValid) {
		this.reponseValid = reponseValid;
	}

	public boolean shouldLogException() {
		return doLogException;
	}

	public void setLogException(boolean logException) {
		doLogException = logException;
	}
}
