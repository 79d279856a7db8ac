/*
 * Computes and checks HMAC-SHA1 signatures as Base64 strings. The query-string form keeps only
 * values, in query order, and skips 'signature', 'hash' and keys without a value. It hands them to
 * the list form, which URL-decodes each, joins them with no separator, trims, and signs with the
 * Base64-decoded secret. checkSignature recomputes and compares. The UrlEncoded variants
 * URL-encode the result for use in a query.
 */
package com.torvator.ruru.common.sign;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class Signer {

	private static final String MAC_ALGORITHM = "HmacSHA1";
	private static final Logger logger = Logger.getLogger(Signer.class.getName());

	public static String calcSignature(String query, String secret) {
		List<String> params = new ArrayList<>();
		String[] queryParams = query.split("&");
		for (String queryPair : queryParams) {
			// Keys never enter the signature, only value order does. With more than one '=', only
			// the text between the first and second '=' is used.
			String[] keyValue = queryPair.split("=");
			// 'a=' splits to a single piece, so an empty value is skipped just like a missing one.
			if (!"signature".equals(keyValue[0]) && !"hash".equals(keyValue[0]) && keyValue.length > 1) {
				params.add(keyValue[1]);
			}
		}
		return calcSignature(params, secret);
	}

	public static String calcSignature(List<String> parameters, String secret) {
		StringBuilder   requestBuilder = new StringBuilder();

		for (String param : parameters) {
			if (param != null) {
                try {
                    // Decoding makes encoded and raw input sign alike, for example '%20' and '+'
                    // both become a space.
                    param = URLDecoder.decode(param, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    logger.log(Level.SEVERE, "Parameter decoding exception for " + param);
                }
                requestBuilder.append(param);
			}
		}
		String requestStringToEncode = requestBuilder.toString();
		// Trimming the joined string means leading spaces of the first value and trailing spaces
		// of the last do not change the signature.
		requestStringToEncode = requestStringToEncode.trim();
		try {
			// The secret must be Base64. Malformed input throws IllegalArgumentException, which
			// the catch below does not handle.
			byte[] key = Base64.getDecoder().decode(secret);
			SecretKeySpec secretSpec = new SecretKeySpec(key, MAC_ALGORITHM);
			Mac mac = Mac.getInstance(MAC_ALGORITHM);
			mac.init(secretSpec);
			// The bytes come from the platform default charset.
			byte[] digest = mac.doFinal(requestStringToEncode.getBytes());
			return DatatypeConverter.printBase64Binary(digest);
		} catch (InvalidKeyException | NoSuchAlgorithmException | IllegalStateException e) {
			logger.log(Level.SEVERE, "Exception on calculating signature", e);
			// An empty string is the failure result, never null.
			return "";
		}
	}

	public static boolean checkSignature(List<String> parameters, String secret, String signatureToCheck) {
		String signature = calcSignature(parameters, secret);
		// The comparison is exact and case-sensitive, on the un-encoded Base64 form.
		return signature != null && signature.equals(signatureToCheck);
	}

	public static String calcSignatureUrlEncoded(List<String> parameters, String secret) {
		try {
			// Base64 output can contain '+', '/' and '=', which are special in query strings, so
			// it is percent-encoded.
			return URLEncoder.encode(calcSignature(parameters, secret), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.log(Level.SEVERE, "Exception on calculating signature", e);
			return "";
		}
	}

	public static String calcSignatureUrlEncoded(String query, String secret) {
        try {
            return URLEncoder.encode(calcSignature(query, secret), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.log(Level.SEVERE, "Exception on calculating signature", e);
            return "";
        }
    }

}
