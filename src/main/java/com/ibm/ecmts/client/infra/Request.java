package com.ibm.ecmts.client.infra;

import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.es.nuvo.inyo.util.InyoConstants;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

 /**
 * Inyo request containing request parameters and request body.
 *
 */


public class Request implements InyoConstants {
	/**
	 * The stray semicolon that follows is an empty member declaration and has no effect.
	 */
	private static final String copyright = "Northwind Confidential OCO Source Materials "
			+ "\u00a9 Copyright Northwind Systems 2006, 2012. "
			+ "  US Government Users Restricted Rights "
			+ "- Use, duplication or disclosure restricted by GSA ADP Schedule "
			+ "Contract with Northwind Systems.";
			;
		// logging info
		private static final String sourceClass = Request.class.getName();
		private static final ECMTSClientLogger s_logger = new ECMTSClientLogger(sourceClass);


		private byte[] message;

		private InyoClient channel;
		
		// -----------------------------------------------------------------------
		// Constructors
		// -----------------------------------------------------------------------
		/**
		 * Creates a new Inyo request that sends messages over the channel.
		 * 
		 * @param client
		 */
		public Request(InyoClient client) {
			this.channel = client;
		}

		/**
		 * Creates a request and builds its parameter list
		 * 
		 * @param client
		 *            channel
		 * @param parameters
		 * @throws GeneralClientException 
		 */
		public Request(InyoClient client, RequestParams parameters) throws GeneralClientException {
			this.channel = client;
			this.buildRequest(parameters);
		}

		/**
		 * Sends parameters
		 * @throws GeneralClientException 
		 */
	public void send() throws GeneralClientException {
		s_logger.entering();
		// The boolean passed to channel.send selects whether the content is sent along with the
		// parameters; the three-argument send variants pass false to skip the flush.
		channel.send(this, false);		
		s_logger.exiting();
	}
		
		/**
		 * Sends parameters without flushing
		 * @throws GeneralClientException 
		 */
	public void sendNoFlush() throws GeneralClientException {
		s_logger.entering();
		channel.send(this, false, false);
		s_logger.exiting();
	}
		
		/**
		 * Sends parameters and content
		 * @throws GeneralClientException 
		 */
	public void sendContent() throws GeneralClientException {
		s_logger.entering();
		channel.send(this, true);
		s_logger.exiting();
	}
		
		/**
		 * Sends parameters and content without flushing
		 * @throws GeneralClientException 
		 */
	public void sendContentNoFlush() throws GeneralClientException {
		s_logger.entering();
		channel.send(this, true, false);
		s_logger.exiting();
	}
		
		/**
		 * Builds the parameter list.  Parameters are separated
		 * by the newline character.  Parameter keys and values
		 * are separated using a colon.
		 */
	public void buildRequest(RequestParams parameters) {
			// Builds the header lines in a fixed order, ending with host and then conPersist. The
			// index line is omitted when there is no collection id.
			StringBuffer sb = new StringBuffer(1024);
			
			sb.append("action");
			sb.append(":");
			sb.append(parameters.getAction());
			sb.append("\n");
			sb.append("actionType");
			sb.append(":");
			sb.append(parameters.getActionType());
			sb.append("\n");
			sb.append("Authorization");
			sb.append(":");
			sb.append(parameters.getToken());
			sb.append("\n");
			//if this action is for a collection add the collection name
			if(parameters.getColId() != null) {
				sb.append("index");
				sb.append(":");
				sb.append(parameters.getColId());
				sb.append("\n");
			}
			sb.append("locale");
			sb.append(":");
			sb.append(parameters.getLocale());
			sb.append("\n");
			sb.append("ver");
			sb.append(":");
			sb.append(parameters.getVersion());
			sb.append("\n");
			
			//if any special parms add also
			if(parameters.getSpecialParms() != null) {
				Iterator<String> it = parameters.getSpecialParms().iterator();
				while(it.hasNext()) {
					String str = it.next();
					// Any caller-supplied conPersist entry is dropped so that conPersist:true is
					// always written exactly once, last.
					if (!str.startsWith("conPersist")) {
						sb.append(str);
						sb.append("\n");
					}
				}
			}
			
			//add host
			sb.append("host");
			sb.append(":");
			sb.append(parameters.getHost());
			sb.append("\n");
			sb.append("conPersist");
			sb.append(":true\n");
			
			try {
				// If UTF-8 encoding fails, message keeps its previous value and may stay null.
				message = sb.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				
			}
		}
		
		
	public void setMessage() {
		s_logger.entering();
		// Sets an 8-byte all-zero message, the same size as the header used by the data request
		// bodies.
		message = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	public void setMessage(byte[] byteMessage) {
		s_logger.entering();
		message = byteMessage;
	}

	public byte[] getMessage() {
		s_logger.entering();
		return message;
	}
		
	public int getMessageLength() {
		s_logger.entering();		
		// Throws if no message has been built or set.
		return message.length;
	}
		
		public void sendAsChunk(boolean isLast, int len) throws GeneralClientException {
			s_logger.entering();
			channel.sendChunk(this, isLast, len);
			s_logger.exiting();
		}
}
