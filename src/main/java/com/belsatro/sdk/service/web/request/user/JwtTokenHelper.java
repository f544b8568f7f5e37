/*
 * Builds, parses and checks HS256-signed JSON Web Tokens held as a header object, a payload object
 * and a secret. The edit methods change the header and payload. getToken serializes both to
 * URL-safe unpadded Base64, joins them with a dot, appends an HMAC-SHA256 signature made with the
 * current secret and stores the result as the token. decodeToken goes the other way, filling
 * header and payload from an existing token without checking its signature. isValid recomputes the
 * stored token's signature with the secret and compares.
 */
package com.belsatro.sdk.service.web.request.user;

import android.util.Base64;

import com.belsatro.sdk.service.log.QLog;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convenience JWT (JSON Web Token) header payload signature decoder / encoder.
 */
public class JwtTokenHelper {

	private final static String TAG = "C-JwtTokenHelper";

	private String token;
	private String secret;
	/**
	 * Header and payload start as empty objects, so edits work even when no constructor argument
	 * supplies them.
	 */
	private JSONObject header = new JSONObject();

	private JSONObject payload = new JSONObject();

	public JwtTokenHelper() {
		this.secret = null;
	}

	public JwtTokenHelper(JSONObject header, JSONObject payload, String secret) {
		this.header = header;
		this.payload = payload;
		this.secret = secret;
	}

	public JwtTokenHelper(String headerJson, String payloadJson, String secret) {
		try {
			this.header = new JSONObject(headerJson);
			// If either string is not valid JSON the failure is only logged, and each of header
			// and payload keeps whatever it holds at that point, starting from an empty object.
			this.payload = new JSONObject(payloadJson);
		} catch (JSONException e) {
			QLog.w(e, TAG, "Error creating JWT Token");
		}

		this.secret = secret;
	}

	public JwtTokenHelper(String secret) {
		this.secret = secret;
	}

	public JwtTokenHelper(String token, String secret) {
		this.token = token;
		this.secret = secret;

		// Keeps the token for isValid but leaves header and payload empty; call decodeToken to
		// fill them, because getToken would otherwise replace the token with one built from empty
		// objects.
		this.header = new JSONObject();
		this.payload = new JSONObject();
	}

	private int getEncodingFlags()
	{
		// Gives the URL-safe alphabet with no line breaks and no trailing padding, and the same
		// flags are used when decoding.
		return Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
	}

	private byte[] getBytes(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private byte[] getBytes(JSONObject json)
	{
		return getBytes(json.toString());
	}

	private String buildToken(String secret) throws NoSuchAlgorithmException, InvalidKeyException
	{
		String unsignedToken = Base64.encodeToString(getBytes(header), this.getEncodingFlags()) + "." + Base64.encodeToString(getBytes(payload), this.getEncodingFlags());
		return unsignedToken + "." + signToHMacBase64(unsignedToken, secret);
	}

	private String signToHMacBase64(String message, String secret) throws NoSuchAlgorithmException, InvalidKeyException
	{
		Mac sha256Mac = Mac.getInstance("HmacSHA256");
		sha256Mac.init(new SecretKeySpec(getBytes(secret), "HmacSHA256"));

		return Base64.encodeToString(
				sha256Mac.doFinal(message.getBytes(StandardCharsets.UTF_8)),
				this.getEncodingFlags()
		);
	}

	public void decodeToken(String token)
	{
		this.token = token;

		// The token must have at least two dot-separated parts, or the indexing below throws
		// outside the try. For a.b.c, a is the header and b the payload, and the signature part c
		// is not used here.
		String[] tokenArray = token.split("\\.");
		String headerBase64 = tokenArray[0];
		String bodyBase64 = tokenArray[1];

		try {
			String header;
			String body;

			byte[] headerBytes = Base64.decode(headerBase64, this.getEncodingFlags());
			byte[] bodyBytes = Base64.decode(bodyBase64, this.getEncodingFlags());

			Charset charset = StandardCharsets.UTF_8;
			header = new String(headerBytes, charset);
			body = new String(bodyBytes, charset);

			this.header = new JSONObject(header);
			this.payload = new JSONObject(body);
		}
		catch (Exception e) {
			// Any decode or JSON failure is only logged, so header and payload may stay as they
			// were or only the header may be replaced.
			QLog.e(e, TAG, "Error decoding JWT header and payload");
		}
	}

	/* Setters */

	public void editHeader(String key, String value)
	{
		try {
			if (value != null) {
				this.header.put(key, value);
			} else {
				this.header.remove(key);
			}
		} catch (JSONException e) {
			QLog.w(e, TAG, "Error adding header key[%s] value[%s]"
					, key
					, value
			);
		}
	}

	public void editPayload(String key, Long value)
	{
		try {
			if (value != null) {
				this.payload.put(key, value);
			} else {
				this.payload.remove(key);
			}
		} catch (JSONException e) {
			QLog.w(e, TAG, "Error adding payload key[%s] value[%s]"
					, key
					, value
			);
		}
	}

	public void editPayload(String key, String value)
	{
		try {
			if (value != null) {
				this.payload.put(key, value);
			} else {
				this.payload.remove(key);
			}
		} catch (JSONException e) {
			QLog.w(e, TAG, "Error adding payload key[%s] value[%s]"
					, key
					, value
			);
		}
	}

	public void setSecret(String key)
	{
		this.secret = key;
	}

	/* Getters */

	public JSONObject getHeader()
	{
		return this.header;
	}

	public JSONObject getPayload()
	{
		return this.payload;
	}

	public String getSecret()
	{
		return this.secret;
	}

	public String getToken()
	{
		try {
			// Rebuilds the token on every call from the current header, payload and secret; if
			// signing fails, the previously stored token is returned unchanged.
			this.token = this.buildToken(this.secret);
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			QLog.w(e, TAG, "Error building JWT token");
		}

		return this.token;
	}

	public boolean isValid()
	{
		// Checks only the stored token's signature, not any payload claim, and the token needs
		// three dot-separated parts.
		String[] tokenArray = this.token.split("\\.");
		String unsignedToken = tokenArray[0] + "." + tokenArray[1];
		String signature = tokenArray[2];
		String localSignature = null;

		try {
			localSignature = this.signToHMacBase64(unsignedToken, this.secret);
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			e.printStackTrace();
		}

		// A signing failure leaves localSignature null, which makes this comparison false.
		return signature.equals(localSignature);
	}
}
