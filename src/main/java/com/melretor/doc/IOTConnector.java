package com.melretor.doc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melretor.is.WebEntryPoint;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Connector to a remote service protected by OAuth 2. The session keeps one connector per service
 * endpoint in its GetServiceConnectors() table. The provider sends the browser back with
 * WCI=OAuth, the authorization "code" and a "state" holding the endpoint in Base64;
 * RequestAccessToken then trades the code for a token at the provider's token endpoint.
 * (package com.melretor.doc)
 */
public class IOTConnector implements Serializable {
	
	public String Endpoint = ""; // Indirizzo del servizio
	public String TokenUrl = ""; // Token endpoint del provider OAuth
	public String RedirectUrl = ""; // redirect_uri usata nella richiesta di autorizzazione
	public String ClientID = "";
	public String ClientSecret = "";
	
	public String AccessToken = ""; // Token ottenuto
	public String RefreshToken = "";
	public String TokenType = "";
	public long TokenExpiry = 0; // Scadenza del token in millisecondi (0 = non indicata)
	
	transient WebEntryPoint MainFrm;
	
	public IOTConnector(String Endpoint) {
		this.Endpoint = Endpoint;
	}
	
	/**
	 * Returns the connector the session holds for the endpoint, bound to the given entry point; the
	 * first call for an endpoint creates it and registers it in GetServiceConnectors().
	 * @param MainFrm WebEntryPoint
	 * @param Endpoint String
	 * @return IOTConnector
	 */
	public static IOTConnector ServiceConnector(WebEntryPoint MainFrm, String Endpoint) {
		// The endpoint string is the key, compared exactly as given.
		IOTConnector conn = (IOTConnector)MainFrm.GetServiceConnectors().get(Endpoint);
		if (conn == null) {
			conn = new IOTConnector(Endpoint);
			MainFrm.GetServiceConnectors().put(Endpoint, conn);
		}
		// MainFrm is transient, so it is bound again on every lookup; after the session is read
		// back it would otherwise be null.
		conn.MainFrm = MainFrm;
		return conn;
	}
	
	/**
	 * Reads the authorization code of the current request and asks the token endpoint for an
	 * access token (grant_type authorization_code). Errors go to the debug messages and leave the
	 * previous token in place.
	 */
	public void RequestAccessToken() {
		String error = MainFrm.Request.getParameter("error");
		String code = MainFrm.Request.getParameter("code");
		// The provider's refusal or a missing code stops here, before any request, and leaves the
		// previous token.
		if (error != null || code == null || code.length() == 0) {
			MainFrm.DTTObj.AddMsg(1, "", 100, "IOTConnector.RequestAccessToken", "Authorization refused: " + (error != null ? error : "no code"));
			return;
		}
		try {
			// Form values are URL-encoded. OAuth 2 requires redirect_uri to equal the one sent in
			// the authorization request, or the provider refuses the code.
			String body = "grant_type=authorization_code"
					+ "&code=" + URLEncoder.encode(code, "UTF-8")
					+ "&redirect_uri=" + URLEncoder.encode(RedirectUrl, "UTF-8")
					+ "&client_id=" + URLEncoder.encode(ClientID, "UTF-8")
					+ "&client_secret=" + URLEncoder.encode(ClientSecret, "UTF-8");
			HttpURLConnection req = (HttpURLConnection)new URL(TokenUrl).openConnection();
			req.setRequestMethod("POST");
			req.setDoOutput(true);
			req.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			req.setRequestProperty("Accept", "application/json");
			OutputStream os = req.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			
			int status = req.getResponseCode();
			// For a status of 400 or more getInputStream throws, so the body is read from the
			// error stream, which may be null.
			InputStream is = status < 400 ? req.getInputStream() : req.getErrorStream();
			String reply = "";
			if (is != null) {
				reply = new String(is.readAllBytes(), "UTF-8");
				is.close();
			}
			if (status >= 400) {
				MainFrm.DTTObj.AddMsg(1, "", 100, "IOTConnector.RequestAccessToken", "Token request failed (" + status + "): " + reply);
				return;
			}
			
			// A reply that is not a JSON object throws here and is reported by the catch below.
			JsonObject tok = JsonParser.parseString(reply).getAsJsonObject();
			if (!tok.has("access_token")) {
				MainFrm.DTTObj.AddMsg(1, "", 100, "IOTConnector.RequestAccessToken", "No access token in reply: " + reply);
				return;
			}
			AccessToken = tok.get("access_token").getAsString();
			JsonElement e = tok.get("refresh_token");
			// A refresh token or token type missing from the reply leaves the previous value.
			if (e != null && !e.isJsonNull()) RefreshToken = e.getAsString();
			e = tok.get("token_type");
			if (e != null && !e.isJsonNull()) TokenType = e.getAsString();
			e = tok.get("expires_in");
			// expires_in is in seconds: 3600 gives now + 3,600,000 ms. When it is missing, 0 means
			// no expiry was given.
			TokenExpiry = (e != null && !e.isJsonNull()) ? System.currentTimeMillis() + e.getAsLong() * 1000 : 0;
			MainFrm.DTTObj.AddMsg(3, "", 100, "IOTConnector.RequestAccessToken", "Access token received for " + Endpoint);
		}
		catch (Exception ex) {
			MainFrm.DTTObj.AddMsg(1, "", 100, "IOTConnector.RequestAccessToken", "Token request failed: " + ex.getMessage());
		}
	}
}
