package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

/**
 * The parts of a service account's JSON Web Token: the JSON of its header and claim set, the RSA
 * private key read from a PEM text or a JSON key file, and the SHA256withRSA signature.
 */
public class GoogleBigQueryJsonWebToken
{
	private final String keyFile;

	/**
	 * @param keyFile path of the service account's JSON key file
	 */
	public GoogleBigQueryJsonWebToken(String keyFile)
	{
		this.keyFile = keyFile;
	}

	/**
	 * The private key held in the "private_key" field of the JSON key file.
	 */
	public PrivateKey generatePrivateKeyFromJson() throws IOException, NoSuchAlgorithmException
	{
		JsonNode key = TextUtils.JSON_MAPPER.readTree(new File(keyFile));
		return generatePrivateKeyFromKeyString(key.path("private_key").asText());
	}

	/**
	 * The JSON text of the map, as UTF-8 bytes.
	 */
	public static byte[] convertMapToBytes(Map<String, Object> map) throws IOException
	{
		return TextUtils.JSON_MAPPER.writeValueAsBytes(map);
	}

	/**
	 * The RSA key of a PKCS#8 PEM text ("-----BEGIN PRIVATE KEY-----"), or of the "private_key"
	 * field when the text is a whole JSON key file.
	 */
	public static PrivateKey generatePrivateKeyFromKeyString(String keyText)
			throws IOException, NoSuchAlgorithmException
	{
		String pem = keyText.trim();
		if (pem.startsWith("{"))
			pem = TextUtils.JSON_MAPPER.readTree(pem).path("private_key").asText();
		String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		try
		{
			return KeyFactory.getInstance("RSA")
					.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)));
		}
		catch (InvalidKeySpecException | IllegalArgumentException e)
		{
			throw new IOException("The private key is not a PKCS#8 RSA key: " + e.getMessage(), e);
		}
	}

	/**
	 * The SHA256withRSA signature of the UTF-8 bytes of the text.
	 */
	public static byte[] getSignatureBytes(String text, PrivateKey key) throws IOException
	{
		try
		{
			Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(key);
			signer.update(text.getBytes(TextUtils.UTF8));
			return signer.sign();
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}
}
