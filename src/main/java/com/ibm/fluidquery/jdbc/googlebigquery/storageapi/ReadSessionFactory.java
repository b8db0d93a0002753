package com.ibm.fluidquery.jdbc.googlebigquery.storageapi;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.externals.com.google.api.client.util_1_38_0.SecurityUtils;
import com.ibm.fluidquery.externals.com.google.api.gax_1_60_1.core.CredentialsProvider;
import com.ibm.fluidquery.externals.com.google.auth_0_20_0.Credentials;
import com.ibm.fluidquery.externals.com.google.auth_0_20_0.oauth2.GoogleCredentials;
import com.ibm.fluidquery.externals.com.google.auth_0_20_0.oauth2.ServiceAccountCredentials;
import com.ibm.fluidquery.externals.com.google.auth_0_20_0.oauth2.UserCredentials;
import com.ibm.fluidquery.externals.com.google.cloud.bigquery.storage_1_7_2.v1.BigQueryReadClient;
import com.ibm.fluidquery.externals.com.google.cloud.bigquery.storage_1_7_2.v1.BigQueryReadSettings;
import com.ibm.fluidquery.externals.com.google.cloud.bigquery.storage_1_7_2.v1.CreateReadSessionRequest;
import com.ibm.fluidquery.externals.com.google.cloud.bigquery.storage_1_7_2.v1.DataFormat;
import com.ibm.fluidquery.externals.com.google.cloud.bigquery.storage_1_7_2.v1.ReadSession;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.CoreUtil;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.GoogleBigQueryJsonWebToken;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.GoogleBigQuerySession;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * Factory to initialize, setup and return the GoogleBigQuery StorageApi Client
 * Read Session
 *
 */
public class ReadSessionFactory {

	/** Client */
	BigQueryReadClient client = null;
	/** Credentials */
	GoogleCredentials credentials = null;
	/** Session whose server, if one is set, answers for the service */
	GoogleBigQuerySession session;

	/** Static variables */
	static final String TOKEN_URI = "https://accounts.google.com/o/oauth2/token";

	/**
	 * Instantiates a new read session factory.
	 *
	 * @param client BigQueryReadClient
	 * @param session the session the client reads for
	 */
	public ReadSessionFactory(BigQueryReadClient client, GoogleBigQuerySession session) {
		this.client = client;
		this.session = session;
	}

	/**
	 * Implementation of the CredentialsProvider interface to obtain the
	 * GoogleCredentials This is needed to setup the Google Bigquery StorageApi
	 * Client.
	 *
	 */
	public class CredentialsHolder implements CredentialsProvider {

		@Override
		public Credentials getCredentials() throws IOException {
			// Returns the factory's current credentials when asked, so loadCredentials must have
			// run first.
			return credentials;
		}
	}

	/**
	 * Initializes, loads credentials, and sets up the Google Bigquery StorageApi
	 * Client.
	 *
	 * @param dsp Driver properties.
	 * @return BigQueryReadClient to perform read operations using the StorageApi.
	 */
	public BigQueryReadClient getClient(ConnectionProperties2 dsp) {
		// A new client is built only when none was passed in. Otherwise the existing one is reused
		// and its credentials are left as they are.
		if (client == null) {
			loadCredentials(dsp);
			CredentialsProvider credProv = new CredentialsHolder();
			try {
				URI endpoint = URI.create(session.serviceUrl("https://" + BigQueryReadSettings.getDefaultEndpoint()));
				client = BigQueryReadClient.create(BigQueryReadSettings.newBuilder().setCredentialsProvider(credProv)
						.setEndpoint(endpoint.getHost() + ':' + (endpoint.getPort() < 0 ? 443 : endpoint.getPort())).build());
			} catch (IOException e) {
				// A failure here is reported to the caller with the original message.
				throw PhoenixError.createErrorByCodeWithArgs(10616, new Object[] { e.getMessage() });
			}
		}
		return client;
	}

	/**
	 * Creates the read session and setups our request to the GooogleBigQuery
	 * StorageApi Client.
	 *
	 * @param jn Query job description
	 * @return read session read session
	 */
	public ReadSession createReadSession(JsonNode jn) {

		// Get the projects, datasets and tables where the query result are located
		// This is used to setup the StorageApi table path
		String projectId = CoreUtil.getText(jn, "configuration/query/destinationTable/projectId");
		String datasetId = CoreUtil.getText(jn, "configuration/query/destinationTable/datasetId");
		String tableId = CoreUtil.getText(jn, "configuration/query/destinationTable/tableId");

		// Reads the destination table that the query wrote its results to.
		String tablePath = String.format("projects/%s/datasets/%s/tables/%s", projectId, datasetId, tableId);

		ReadSession.TableReadOptions options = ReadSession.TableReadOptions.newBuilder().build();

		ReadSession.Builder sessionBuilder = ReadSession.newBuilder().setTable(tablePath)
				.setDataFormat(DataFormat.AVRO).setReadOptions(options);

		// Asks for at most one stream, which matches the opener reading only stream 0.
		CreateReadSessionRequest.Builder builder = CreateReadSessionRequest.newBuilder()
				.setParent("projects/" + projectId).setReadSession(sessionBuilder).setMaxStreamCount(1);

		// Request the session creation
		return client.createReadSession(builder.build());
	}

	/**
	 * Loads GoogleBigQuery credentials.
	 *
	 * @param dsp Driver properties.
	 */
	private void loadCredentials(ConnectionProperties2 dsp) {
		if (dsp.getString("authenticationMethod")
				.equalsIgnoreCase("ServiceAccount")) {
			String path = dsp.getString("ServiceAccountPrivateKey");
			String email = dsp.getString("ServiceAccountEmail");
			String key = dsp.getString("ServiceAccountKeyContent");
			try {
				// Key content, when given, takes priority over a key file path.
				if (!CoreUtil.isEmpty(key)) {
					PrivateKey pvtKey = GoogleBigQueryJsonWebToken.generatePrivateKeyFromKeyString(key);
					credentials = ServiceAccountCredentials.newBuilder().setClientEmail(email).setPrivateKey(pvtKey)
							.build();
				} else if (path.endsWith(".json")) {
					// The file type is chosen by extension. A path with any other extension leaves
					// credentials unset.
					credentials = GoogleCredentials.fromStream(new FileInputStream(path));

				} else if (path.endsWith(".p12")) {
					KeyStore ks = SecurityUtils.getPkcs12KeyStore();
					PrivateKey pvtKey = SecurityUtils.loadPrivateKeyFromKeyStore(ks, new FileInputStream(path),
							"notasecret", "privatekey", "notasecret");

					credentials = ServiceAccountCredentials.newBuilder().setClientEmail(email).setPrivateKey(pvtKey)
							.build();
				}

			} catch (IOException | GeneralSecurityException ioe) {
				// We will not provide sensitive key content. Omit it for error details.
				if (!CoreUtil.isEmpty(key))
					throw PhoenixError.createErrorByCodeWithArgs(10609,
							new Object[] { "service account key content omitted for security", ioe.getMessage() });
				// This message contains the file path, but never the key content.
				throw PhoenixError.createErrorByCodeWithArgs(10607, new Object[] { path, ioe.getMessage() });
			}
		} else {
			// Any authentication method other than ServiceAccount uses a refresh token with the
			// client ID and secret.
			credentials = UserCredentials
					.newBuilder().setClientId(new String(
							dsp.getSecret("ClientID")))
					.setClientSecret(new String(
							dsp.getSecret("ClientSecret")))
					.setRefreshToken(new String(
							dsp.getSecret("RefreshToken")))
					.setTokenServerUri(URI.create(session.serviceUrl(TOKEN_URI))).build();
		}
	}

}
