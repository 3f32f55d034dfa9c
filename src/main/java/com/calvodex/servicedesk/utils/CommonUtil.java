/*
 * Provides shared helpers for a service desk server: XML file parsing, path lookup and writing,
 * HTTP requests built from a map of keys, file reading, writing and deletion with folder
 * containment checks, decimal formatting and per-module configuration lookups. HTTP calls start in
 * getResponseObjectFromURL or sendPostMultiPartData, which fill a HashMap and pass it to
 * getResponseObject. That method hands the map to getResponseAsConnection to set up proxy, TLS,
 * method, headers and body, then reads the reply through getResponseFromConnection. The single
 * instance keeps an SSL context and hostname verifier that initSecureConnection rebuilds on each
 * HTTPS request, and allowMethods changes a JVM-wide static method list.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CommonUtil {

	/**
	 * Lazily created instance returned by getInstance, so the two connection fields below are
	 * shared by every caller.
	 */
	private static CommonUtil commonUtil = null;
	/**
	 * Set by initSecureConnection and applied to each HTTPS connection in getResponseAsConnection;
	 * it stays null until the first HTTPS request.
	 */
	private HostnameVerifier hostnameVerifier;
	/**
	 * Replaced on every HTTPS request by initSecureConnection; if initialization throws, the
	 * exception is only printed.
	 */
	private SSLContext sslContext;
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(CommonUtil.class.getName());

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static CommonUtil getInstance() throws Exception {
		if (commonUtil == null) {
			commonUtil = new CommonUtil();
		}
		return commonUtil;
	}

	/**
	 * Parses the given xml file with XXE protection applied.
	 *
	 * @return Document xmlDocument to get the required elements/values
	 */
	public Document getXmlDocument(String filePath) throws Exception {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(docFactory);
		return docBuilder.parse(filePath);
	}

	/**
	 * Serializes the whole DOM with an identity transformer into xmlPath, replacing the file's
	 * contents; any failure is logged at INFO and swallowed, so the caller gets no signal that the
	 * write did not happen.
	 */
	public void updateXmlDocument(String xmlPath, Document xmlDoc) {
		try {
			DOMSource source = new DOMSource(xmlDoc);
			try (FileWriter writer = new FileWriter(xmlPath)) {
				StreamResult result = new StreamResult(writer);

				Transformer xformer = TransformerFactory.newInstance().newTransformer();
				logger.log(java.util.logging.Level.SEVERE, "Wrote to new file");
				xformer.transform(source, result);
				writer.flush();
			}
			logger.log(java.util.logging.Level.INFO, "Updated xml file: {0}", xmlPath);
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, "Exception while updateXmlDocumenting the xml>> {0}", e);
		}
	}

	/**
	 * Walks a path of '>'-separated segments, each a tag name or tag#attr=value, starting at the
	 * document element, so the first segment must name the root. A matching element moves the walk
	 * to its first child and the next segment; anything else, text nodes included, moves to the
	 * next sibling. Example: "config>server#name=main>port" descends into config, then into the
	 * server whose name is "main", and returns its port child.
	 */
	public Node findElement(Document doc, String query) {
		int j = 0;
		String[] split = query.split(">");
		int n = split.length;
		Node parentNode = doc.getDocumentElement();
		Node childNode = doc.getDocumentElement();

		int i = 0;
		while (i < n && childNode != null) {

			if (split[i].indexOf("#") == -1) {
				/*
				 * Without requirement of attribute and attribute value
				 */
				if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName() != null
						&& childNode.getNodeName().equals(split[i])) {
					// Breaking here leaves childNode on the final match, which is what gets
					// returned below.
					if (i == n - 1) {
						break;
					}
					parentNode = childNode;
					childNode = childNode.getFirstChild();
					i++;
				} else {
					childNode = childNode.getNextSibling();
				}
			} else {
				/*
				 * With attribute and attribute value
				 */
				String[] splitForAttr = split[i].split("#");
				String tags = splitForAttr[0];
				String[] splitForAttrVal = splitForAttr[1].split("=");
				String tagIDName = splitForAttrVal[0];
				String attrValMap = splitForAttrVal[1];
				if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName() != null
						&& childNode.getNodeName().equals(tags)) {
					Element element = (Element) childNode;
					if (element.getAttribute(tagIDName) != null && element.getAttribute(tagIDName).equals(attrValMap)) {
						if (i == n - 1) {
							break;
						}
						parentNode = childNode;
						childNode = childNode.getFirstChild();
						i++;
					} else {
						childNode = childNode.getNextSibling();
					}
				} else {
					childNode = childNode.getNextSibling();
				}
			}
		}

		// If the siblings ran out before every segment matched, the deepest element matched so far
		// is returned. For example, a server with no port child returns the server itself, so a
		// partial match can't be told apart from a full one by a null result.
		if (childNode != null) {
			return childNode;
		} else {
			return parentNode;
		}
	}

	/**
	 * Serializes the node to an XML string and converts it with org.json's XML.toJSONObject, so
	 * attributes and child elements both become keys and numeric text becomes numbers: <a
	 * id="1"><b>x</b></a> gives {"a":{"id":1,"b":"x"}}. On any failure the empty object created up
	 * front is returned.
	 */
	public org.json.JSONObject convertXmlNodeToJsonObject(Node node) {
		String xmlString = null;
		org.json.JSONObject obj = new org.json.JSONObject();
		try {
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance()
					.newTransformer();
			javax.xml.transform.dom.DOMSource source = new javax.xml.transform.dom.DOMSource(node);
			transformer.transform(source, result);
			xmlString = writer.toString();
			obj = org.json.XML.toJSONObject(xmlString);
		} catch (Exception ex) {
			logger.log(java.util.logging.Level.INFO, "Exception while converting xml to json >> " + ex);

		}
		return obj;
	}

	/**
	 * ishttps is true when the URL starts with "https:" in any letter case. content is added only
	 * when it is not null, so a null content sends no body. The returned string is the response
	 * body, or the error body for statuses of 400 and above.
	 */
	public String getResponseObjectFromURL(String url, String requestType, String content) throws Exception {
		logger.log(Level.FINE,new StringBuilder().append("URL---->").append(url).append(", DATA---->").append(content).toString());

		HashMap hmp = new HashMap();
		hmp.put("url", url);
		hmp.put("requestType", requestType);
		boolean ishttps = false;
		if (url.toLowerCase().startsWith("https:")) {
			ishttps = true;
		}
		hmp.put("ishttps", Boolean.valueOf(ishttps));
		if (content != null) {
			hmp.put("content", content);
		}
		String jsonString = (String) getResponseObject(hmp);
		logger.log(Level.FINE,new StringBuilder().append("RESPONSE---->").append(jsonString).toString());
		return jsonString;
	}

	/**
	 * Reusable method used to get response from servers after making GET/POST
	 * requests. Returns the response body as a String.
	 */
	public Object getResponseObject(HashMap connectionDetails) throws UnsupportedEncodingException, Exception {
		Object result = null;
		// The map must hold "ishttps" as a Boolean; a missing entry fails here with a
		// NullPointerException on unboxing.
		Boolean isHttps = (Boolean) connectionDetails.get("ishttps");
		HttpURLConnection conn = getResponseAsConnection(connectionDetails, isHttps.booleanValue());
		result = getResponseFromConnection(conn);

		return result;
	}

	/**
	 * Builds a fresh TLS context and takes the JVM's current default hostname verifier on each
	 * call; exceptions are printed, not rethrown.
	 */
	public void initSecureConnection() {
		try {
			hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

			sslContext = SSLContext.getInstance("SSL");
			// null trust managers: use the platform's default certificate validation
			sslContext.init(null, null, new SecureRandom());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * getResponseCode sends the request if it has not gone out yet and reads the status. Statuses
	 * below 400 read the normal stream and others the error stream, which can be null and then
	 * yields "". Lines are joined with no separator, so a body "{\n \"a\": 1\n}" comes back as "{
	 * \"a\": 1}". An IOException is logged and the text read so far is returned.
	 */
	public String getResponseFromConnection(HttpURLConnection httpUrlConnection) throws IOException {
		String result = "";
		InputStream responseInputStream = null;
		int responseCode = -1;
		try {
			responseCode = httpUrlConnection.getResponseCode();

			if (responseCode < 400) {
				responseInputStream = httpUrlConnection.getInputStream();
			} else if (responseCode >= 400) {
				responseInputStream = httpUrlConnection.getErrorStream();
			}

			if (responseInputStream != null) {
				// The reader decodes with the platform default charset, not the charset the
				// response declares.
				BufferedReader in = new BufferedReader(new InputStreamReader(responseInputStream));
				String line;
				while ((line = in.readLine()) != null) {
					result = result + line.toString();
				}
				in.close();
			}

		} catch (IOException e) {
			logger.log(java.util.logging.Level.INFO, "Exception while getting Response from Connection >> " + e);
		} finally {
			if (responseInputStream != null) {
				try {
					responseInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Opens and configures a connection from the request map, writes any body or file part, and
	 * returns the connection with its response still unread for getResponseFromConnection. Keys
	 * read are url, content, protected_param, requestType, authorization, accessToken,
	 * serviceName, encodedPass, api_key, Content-Type, headers and file_attachment. Exceptions are
	 * logged and rethrown, and the file stream is closed in finally.
	 */
	public HttpURLConnection getResponseAsConnection(HashMap requestObj, boolean isHttps) throws Exception {
		String urlStr = (String) requestObj.get("url");
		String data = (String) requestObj.get("content");

		HttpURLConnection conn = null;
		OutputStreamWriter wr = null;
		FileInputStream fileInputStream = null;
		try {
			// Only the part before '?' is logged, which keeps query parameters out of the log.
			logger.log(java.util.logging.Level.INFO, "Getting Response for url >> {0}", urlStr.split("\\?")[0]);

			// Appended after the log line, so it never reaches the log; it is joined with '&', so
			// url is expected to carry a query string already.
			if (requestObj != null && requestObj.get("protected_param") != null) {
				urlStr = urlStr + "&" + requestObj.get("protected_param");
			}

			URL url = new URL(urlStr);

			HashMap<String, String> httpProxy = HttpClientUtil.fetchProxyDetails();
			// A proxy is used only when both host and port are non-empty, and then the username
			// and password entries must be present too. The port must parse as an integer, or the
			// NumberFormatException is logged and rethrown.
			if (httpProxy != null && !httpProxy.get("proxyHost").isEmpty() && !httpProxy.get("proxyPort").isEmpty()) {
				Proxy proxyname = new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress(httpProxy.get("proxyHost"), Integer.parseInt(httpProxy.get("proxyPort"))));
				if (!httpProxy.get("proxyUsername").isEmpty() && !httpProxy.get("proxyPassword").isEmpty()) {
					Authenticator authenticator = new Authenticator() {
						protected PasswordAuthentication getPasswordAuthentication() {
							// Answers only proxy challenges, so a server's own authentication
							// request gets no credentials from this authenticator.
							if (getRequestorType() != Authenticator.RequestorType.PROXY) {
								return null;
							}
							return new PasswordAuthentication(httpProxy.get("proxyUsername"),
									httpProxy.get("proxyPassword").toCharArray());
						}
					};
					// Authenticator.setDefault is JVM-wide, so these proxy credentials also answer the proxy
					// challenges of every other connection in the process.
					Authenticator.setDefault(authenticator);
				}
				conn = (HttpURLConnection) url.openConnection(proxyname);

			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			// A failure while setting the socket factory or verifier is logged and the connection
			// continues with its defaults.
			if (isHttps) {
				try {
					initSecureConnection();
					((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
					((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
				} catch (Exception e) {
					logger.log(java.util.logging.Level.INFO,
							"Exception while setting http socket and hostname verifyer params");
					e.printStackTrace();
				}
			}

			// Connect timeout is 20000 ms, that is 20 seconds; doOutput is enabled up front so a
			// body or file can be written below.
			conn.setConnectTimeout(20000);
			conn.setDoOutput(true);
			String charset = "UTF-8";
			String serviceName = null;


			// -------------making request post/get-----------
			String requestType = (String) requestObj.get("requestType");
			// Names are compared case-insensitively; null or any name not listed falls back to
			// GET.
			if (requestObj != null && requestType != null && requestType.equalsIgnoreCase("POST")) {
				conn.setRequestMethod("POST");

			} else if ("PUT".equalsIgnoreCase(requestType)) {
				conn.setRequestMethod("PUT");
			} else if (requestObj != null && requestType != null && requestType.equalsIgnoreCase("delete")) {
				conn.setRequestMethod("DELETE");

			} else if("PATCH".equalsIgnoreCase(requestType)){
				// HttpURLConnection.setRequestMethod throws a ProtocolException for names missing
				// from its static method list, so PATCH is added to that list first.
				allowMethods("PATCH");
				conn.setRequestMethod("PATCH");
			} else {
				conn.setRequestMethod("GET");
			}

			// -------Setting authorization data in http url connection header based on key ("authorization")
			if (requestObj != null && requestObj.get("authorization") != null) {
				String authorizationData = (String) requestObj.get("authorization");
				// Removes the platform line separator so a value wrapped across lines becomes one
				// header line; HttpURLConnection rejects header values that contain line breaks.
				authorizationData = authorizationData.replace(System.getProperty("line.separator"), "");
				conn.setRequestProperty("Authorization", authorizationData);
			}

			/*
			 * -----------Setting access token in http url connection header based on key
			 * ("accessToken")
			 */
			if (requestObj != null && requestObj.get("accessToken") != null) {
				// Header writes here are ordered: a later setRequestProperty for the same name
				// replaces the earlier value. So an Authorization set here replaces the one from
				// "authorization", entries in "headers" override everything set before them, and a
				// file attachment finally replaces Content-Type with the multipart type.
				String accessToken = (String) requestObj.get("accessToken");
				if (serviceName != null && serviceName.equals("Shopify")) {
					conn.setRequestProperty("X-Shopify-Access-Token", accessToken);
				} else if (serviceName != null && serviceName.equals("Highrise")) {
					conn.setRequestProperty("Authorization", "Basic " + accessToken);
				} else {
					conn.setRequestProperty("Authorization", "Bearer " + accessToken);
				}
			}

			// -----------Setting basic authorization for BigStock, then api_key in http url
			// connection header based on key ("api_key")
			if (requestObj != null && "BigStock".equals(requestObj.get("serviceName"))) {
				// encodedPass is used exactly as given after "Basic " and replaces any earlier
				// Authorization value.
				conn.setRequestProperty("Authorization", "Basic " + requestObj.get("encodedPass"));
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			if (requestObj != null && requestObj.get("api_key") != null) {
				String api_key = (String) requestObj.get("api_key");
				conn.setRequestProperty("api_key", api_key);
			}

			// set Content-Type. content-type may be like "application/json",
			// "application/x-www-form-urlencoded"
			if (requestObj != null && requestObj.get("Content-Type") != null) {
				// Form encoding is the default when the map has no Content-Type key.
				conn.setRequestProperty("Content-Type", (String) requestObj.get("Content-Type"));
			} else {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			// -----------setting header parameters if it is available
			if (requestObj != null && requestObj.get("headers") != null) {
				// The "headers" value must be an org.json JSONObject; each key becomes a header
				// whose value is read through getString.
				JSONObject headerParameters = (JSONObject) requestObj.get("headers");
				Iterator<String> headerParametersItr = headerParameters.keys();
				while (headerParametersItr.hasNext()) {
					String key = headerParametersItr.next();
					String value = headerParameters.getString(key);
					conn.setRequestProperty(key, value);
				}
			}

			// -----------------------Pumping values to server if data present-----------
			if (data != null) {
				// getBytes and the OutputStreamWriter below both use the platform default charset,
				// so the declared length matches the bytes written; "a=é" counts 4 bytes under
				// UTF-8.
				int contentLength = data.getBytes().length;
				conn.setRequestProperty("Content-Length", Integer.toString(contentLength));
				try {
					// Send req
					wr = new OutputStreamWriter(conn.getOutputStream());
					wr.write(data);
					wr.flush();
				} catch (IOException ioe) {
					logger.log(java.util.logging.Level.INFO, "I/O Error while connecting to crm server.");
					throw ioe;
				}
			}
			// file_attachment must be a JSONObject; without a file_path entry nothing is sent for
			// it.
			if (requestObj != null && requestObj.containsKey("file_attachment")) {
				org.json.JSONObject fileAttachmentObj = (org.json.JSONObject) requestObj.get("file_attachment");
				if (fileAttachmentObj.has("file_path")) {
					if (fileAttachmentObj.has("charset")) {
						charset = fileAttachmentObj.getString("charset");
					}
					String file_path = fileAttachmentObj.getString("file_path");
					File fileName = new File(file_path);
					// The boundary is the current time in milliseconds written in hex. Part
					// headers are encoded in UTF-8 unless the object has a "charset" entry.
					String boundary = Long.toHexString(System.currentTimeMillis());
					String CRLF = "\r\n";
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					OutputStream output = conn.getOutputStream();
					PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, charset), true);
					writer.append("--" + boundary).append(CRLF);
					writer.append(
							"Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName.getName() + "\"")
							.append(CRLF);
					writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(file_path)).append(CRLF);
					writer.append(CRLF);
					writer.flush();
					fileInputStream = new FileInputStream(new File(file_path));

					// The buffer is sized once from the first available() value, capped at 10 MB.
					// For a 25 MB local file the reads return 10, 10 and 5 MB; then available() is
					// 0, a zero-length read returns 0 and the loop stops. An empty file writes no
					// bytes.
					int bytesAvailable = fileInputStream.available();
					int maxBufferSize = 10 * 1024 * 1024;
					int bufferSize = Math.min(bytesAvailable, maxBufferSize);
					byte[] buffer = new byte[bufferSize];

					// read file and write it into form...
					int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

					while (bytesRead > 0) {
						output.write(buffer, 0, bytesRead);

						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);

						bytesRead = fileInputStream.read(buffer, 0, bufferSize);

					}
					// File bytes go straight to the stream under the PrintWriter, so the writer is
					// flushed before the copy and the closing CRLF and boundary are written after
					// it; closing the PrintWriter also closes that stream.
					output.flush();
					writer.append(CRLF).flush();
					writer.append("--" + boundary + "--").append(CRLF).flush();
					writer.close();
					output.close();
				}
			}			
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, "Exception while initiating Response >> " + e);
			throw e;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return conn;
	}

	/**
	 * readFile returns null for a null path, a missing file or a read error, and each of those
	 * gives an empty object. An empty file gives "", which the JSONObject parser rejects by
	 * throwing.
	 */
	public org.json.JSONObject readJSONFile(String filePath) throws Exception {
		org.json.JSONObject obj = new org.json.JSONObject();
		String detailsLine = readFile(filePath);

		if (detailsLine != null) {
			obj = new org.json.JSONObject(detailsLine);
		}

		return obj;
	}
	
	/**
	 * Same rules as readJSONFile, with the text parsed as an array.
	 */
	public org.json.JSONArray readJSONArrayFile(String filePath) throws Exception {
		org.json.JSONArray obj = new org.json.JSONArray();
		String detailsLine = readFile(filePath);

		if (detailsLine != null) {
			obj = new org.json.JSONArray(detailsLine);
		}

		return obj;
	}

	/**
	 * Returns "success" when the file was deleted or did not exist. Returns "failure" when delete
	 * returns false, as for a non-empty directory, or when an exception is thrown.
	 */
	public String deleteFile(String filepath) throws Exception {
		File file = new File(filepath);
		String value = "failure";
		try {
			if (file.exists()) {
				if (file.delete()) 
					value = "success";
			}else 
				value = "success";
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	// Adds the given methods to HttpURLConnection's allowed request methods via reflection
	private static void allowMethods(String... methods) {
		try {
			Field methodsField = HttpURLConnection.class.getDeclaredField("methods");

			Field modifiersField = Field.class.getDeclaredField("modifiers");
			modifiersField.setAccessible(true);
			// Clears the FINAL bit in the field's modifiers so the static array can be replaced
			// through reflection.
			modifiersField.setInt(methodsField, methodsField.getModifiers() & ~Modifier.FINAL);

			methodsField.setAccessible(true);

			String[] oldMethods = (String[]) methodsField.get(null);
			// LinkedHashSet keeps the existing order and drops duplicates, so calling this again
			// with PATCH leaves the list unchanged.
			Set<String> methodsSet = new LinkedHashSet<>(Arrays.asList(oldMethods));
			methodsSet.addAll(Arrays.asList(methods));
			String[] newMethods = methodsSet.toArray(new String[0]);

			// The array is static, so the added methods stay allowed for every connection in the
			// JVM from now on.
			methodsField.set(null/* static field */, newMethods);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			// Lookup or access failures become an IllegalStateException, which
			// getResponseAsConnection logs and rethrows.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Reads the configured maximum for "project" or "worklog", in any letter case, from the
	 * MAX_ALLOWED_FIELDS category; any other module, or an exception during lookup, returns null.
	 */
	public static String getMaxUDFCount(String module) {
		try {
			if("project".equalsIgnoreCase(module)) {
			return GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS", "Projects_Additional_Fields");
		}	else if("worklog".equalsIgnoreCase(module)) {
			return GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS", "WorkLog_Additional_Fields");
		}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Whether the parent module's sub-entity (its field of that name) is configured with the
	 * setting: the sub-entity's configuration holds it as true.
	 */
	public boolean isConfigSupported(String configName, String parentEntityName, String subEntityName) {
		// Each missing link in the chain (module, sub-entity, configuration or the key itself)
		// gives false rather than an exception.
		com.calvodex.servicedesk.v3api.entity.SDModule module = com.calvodex.servicedesk.v3api.utils.SDModuleUtil.getModuleDetails(parentEntityName);
		com.calvodex.servicedesk.v3api.entity.SubEntity subEntity = module == null ? null : module.getSubEntities().get(subEntityName);
		JSONObject configuration = subEntity == null ? null : subEntity.getConfiguration();
		return configuration != null && configuration.optBoolean(configName, false);
	}

	/**
	 * Maps the same two module names as getMaxUDFCount to fixed key strings; any other name
	 * returns null.
	 */
	public String getUDFTitleKey(String module) {
		if("project".equalsIgnoreCase(module)) {
			return "sdp.admin.project.customfields.title";
		}else if("worklog".equalsIgnoreCase(module)) {
			return "sdp.admin.leftnav.WorkLogAdditionalFields";
		}
		return null;
	}

	/**
	 * FileWriter truncates an existing file and writes in the platform default charset.
	 * createNewFile does not create missing parent folders, and every failure is printed rather
	 * than thrown.
	 */
	public void writeFile(String fileName, String data) {
		try {
			File file = new File(fileName);

			// if file doesn't exists, then create it
			if (!file.exists()) {
				file.createNewFile();
			}
			Writer wc = new FileWriter(file);
			wc.flush();
			wc.write(data);
			wc.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the file as writeFile(fileName, data) does, only when it lies inside the folder (its
	 * canonical path under the folder's); otherwise nothing is written and it is logged.
	 */
	public void writeFile(String fileName, String data, String folderPath) {
		try {
			if (!isInsideFolder(folderPath, fileName)) {
				logger.log(Level.SEVERE, "The file {0} is not inside {1}: not written", new Object[] { fileName, folderPath });
				return;
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "The file's path can't be resolved: " + fileName, e);
			return;
		}
		writeFile(fileName, data);
	}

	/**
	 * Method to read a file into string
	 *
	 * @param filepath
	 * @return file content
	 */
	public String readFile(String filepath) {
		return readFile(filepath, true);
	}
	
/**
 * When isNewLine is true every line, the last included, is followed by "\n", so "a\r\nb" reads as
 * "a\nb\n"; with false it reads as "ab". A null path, a missing file or an I/O error mid-read
 * returns null, since inputData is set only after the whole file is read.
 */
public String readFile(String filePath, boolean isNewLine) {

		String inputData = null;
		if (filePath == null) {
			return inputData;
		}
		try {
			BufferedReader br = new BufferedReader(new FileReader(filePath));
			try {
				StringBuilder sb = new StringBuilder();
				String line = br.readLine();
				while (line != null) {
					sb.append(line);
					if (isNewLine) {
						sb.append("\n");
					}
					line = br.readLine();
				}
				inputData = sb.toString();
			} catch (IOException e) {
				logger.log(java.util.logging.Level.INFO, "I/O exception while reading file->" + filePath);
				e.printStackTrace();
			} finally {
				try {
					br.close();
				} catch (IOException ex) {
					logger.log(java.util.logging.Level.INFO, "I/O exception while reading file->" + filePath);
				}
			}
		} catch (FileNotFoundException f) {
			logger.log(java.util.logging.Level.INFO, "File not found exception while reading file->" + filePath);
		}
		return inputData;
	}

	public static String getDoubleAsString(Double d) {
		return getDoubleAsString(d, 2);
	}

	/**
	 * At least two decimals are kept: the pattern starts as "#0.00" and gains one '0' per extra
	 * place. So 4 gives "#0.0000", while 0 or 1 still give two places, and 3.14159 with 3 gives
	 * "3.142". A null value prints as "0.00". DecimalFormat rounds half-even and uses the default
	 * locale's decimal separator.
	 */
	public static String getDoubleAsString(Double d, int numOfDecPoints) {
		if (d == null) {
			d = new Double(0.0);
		}
		String pattern = "#0.00";
		while (numOfDecPoints > 2) {
			pattern += "0";
			numOfDecPoints--;
		}
		DecimalFormat df = new DecimalFormat(pattern);
		return df.format(d);
	}

	public static String getDoubleAsStringBasedOnGlobalConfig(Double d) throws Exception {
		// The configured count goes through getDoubleAsString, so a setting below 2 still yields
		// two decimals.
		int numOfDecPoints = ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed();
		return getDoubleAsString(d, numOfDecPoints);
	}
	
	/**
	 * Deletes only the regular files directly in filePath whose names are not keys of file_obj.
	 * Subfolders and their contents stay, failed deletes are ignored, and the method returns true
	 * whenever it returns.
	 */
	public static boolean deleteDirectory(String filePath,JSONObject file_obj) {

		File directory = new File(filePath);
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if (null != files) {
				for (int i = 0; i < files.length; i++) {
					if (!files[i].isDirectory()) {
						String file = files[i].getName();
						if(!file_obj.has(file)) {
							files[i].delete();
						}
					}
				}
			}
		}
		return (true);
	}
	/**
	 * Method to check the given executor file name is already exist or not
	 *
	 * @param executor_file_name
	 * @return boolean
	 * @throws Exception
	 */
	public boolean isExecutorFileExist(String executor_file_name) throws Exception {
		try {
			// The root dir string is joined without a separator, so it must end with one for this
			// to name the executor_files folder.
			String base_path = SDDataManager.getInstance().getRootDir() + "integration" + File.separator + "custom_scripts" + File.separator + "executor_files";
			return isFileExist(executor_file_name, base_path);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Compares names exactly and case-sensitively against regular files directly in path. A
	 * missing or unreadable folder makes listFiles return null, and the exception that follows is
	 * caught and gives false.
	 */
	public boolean isFileExist(String fileName, String path) throws Exception {
		try {
			File folder = new File(path);
			File[] listOfFiles = folder.listFiles();

			for (File file : listOfFiles) {
				if (file.isFile()) {
					String existing_file = file.getName();
					if (existing_file.equals(fileName)) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public String getExecutorFileContent(String executor_file) throws Exception {
		String file_content = "";
		try {
			String base_path = SDDataManager.getInstance().getRootDir() + "integration" + File.separator + "custom_scripts" + File.separator + "executor_files";
			String file_path = base_path + File.separator + executor_file;
			// The canonical path check rejects names that climb out of the folder, such as
			// "../x.txt"; these return "" and are logged. A missing file inside the folder returns
			// null from readFile.
			if (isInsideFolder(base_path, file_path)) {
				file_content = readFile(file_path);
			} else {
				logger.log(java.util.logging.Level.INFO, "Executor file is outside the executor files folder->" + executor_file);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return file_content;
	}
	
	/**
	 * Canonical paths resolve ".", ".." and symbolic links before comparing. A separator is
	 * appended to the base so a sibling folder sharing its prefix fails: with base
	 * /r/executor_files, /r/executor_files2/a.txt does not start with "/r/executor_files/". The
	 * base folder itself does not count as inside.
	 */
	private static boolean isInsideFolder(String basePath, String filePath) throws IOException {
		String base = new File(basePath).getCanonicalPath();
		String target = new File(filePath).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Posts the file as one multipart part, with user_pass used as the whole Authorization header
	 * value and a no-check token header. Returns true only when the body parses as a JSON array
	 * whose first object has a "created" key; a non-array body, an empty array or any request
	 * error returns false.
	 */
	public boolean sendPostMultiPartData(String url, String file_path, String user_pass,boolean is_https) {
		try {
			org.json.JSONObject fileAttachmentObj = new org.json.JSONObject();
			fileAttachmentObj.put("file_path", file_path);
			HashMap hmpConnectionDetails = new HashMap();
			hmpConnectionDetails.put("file_attachment", fileAttachmentObj);
			hmpConnectionDetails.put("ishttps",is_https);
			hmpConnectionDetails.put("url", url);
			hmpConnectionDetails.put("requestType", "POST");
			JSONObject headers = new org.json.JSONObject();
			headers.put("X-Atlassian-Token", "no-check");
			headers.put("Authorization", user_pass);
			hmpConnectionDetails.put("headers", headers);
			String result = (String)this.getResponseObject(hmpConnectionDetails);
			org.json.JSONArray obj = new org.json.JSONArray(result);
			if (!obj.getJSONObject(0).has("created")) {
                   return  false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Check for valid executor file name
	 * @param executorFile
	 * @return boolean
	 */
	public boolean isValidExecutorFile(String executorFile) {
		// Empty names, names containing a space, and names not ending in ".txt" or ".TXT" fail, so
		// the mixed-case "run.Txt" fails too. A trailing space also fails: split drops the
		// trailing empty piece, but "a.txt " then no longer ends in ".txt".
		boolean isValid = false;
		if (executorFile.isEmpty() || executorFile.split(" ").length > 1) {
			isValid = false;
		}
		else if (executorFile.endsWith(".txt") || executorFile.endsWith(".TXT")) {
			isValid = true;
		}
		return isValid;
	}
}
