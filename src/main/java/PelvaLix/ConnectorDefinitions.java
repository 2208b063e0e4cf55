/*
 * Holds shared static text and numbers describing connector inputs and outputs: XML-like ns, input
 * and output fragments with name, desc, default or values attributes, parameter-name strings equal
 * to the name attributes of those inputs, integer mode and option codes, and a banner string.
 * Callers concatenate fragments into their own descriptions and look inputs up by the parameter
 * names, so a rename must change both the fragment and its name constant. Every field is public,
 * static and not final, and the two methods build namespace fragments.
 */
package PelvaLix;

/** 
 * The definitions for the As2Connector
 */

public class ConnectorDefinitions
{
	/**
	 * Private so the class is used only through its static members.
	 */
	private ConnectorDefinitions()
	{
	}

	/**
	 * Namespace declarations that bind the ssl and meta prefixes to fixed names; the ssl: output
	 * names below use the first prefix.
	 */
	public static String sslNamespace = "<ns prefix='ssl' name='http://www.belvomex.com/ns?ssl/' />";

	public static String metaNamespace = "<ns prefix='meta' name='http://www.belvomex.com/ns?meta/' />";

	/**
	 * The values list fixes the order that sslModeNone through sslModeAuto follow, 0 to 3.
	 */
	public static String sslModeInput =
			"<input name=sslmode              desc='The SSL mode to use while connecting to your server.' default='NONE' values='NONE,IMPLICIT,EXPLICIT,AUTO' />";

	/**
	 * DEFAULT, ASCII and BINARY line up with transferModeDefault, transferModeAscii and
	 * transferModeBinary, 0 to 2; transferModeOther, 3, has no entry in this list.
	 */
	public static String transferModeInput =
			"<input name=transfermode         desc='The mode to be used to transfer the file.' values='DEFAULT,ASCII,BINARY' default='DEFAULT'/>";

	/**
	 * Both inputs are marked required and carry a source attribute; the secret key is given the
	 * password style.
	 */
	public static String accessKeyInputs =
			"<input name=accesskey           desc='The Amazon Web Services access key.' required=true source='aws_accesskey'/>"
					+ "<input name=secretkey           desc='The Amazon Web Services secret key.' required=true source='aws_secretkey' style='password'/>";

	/**
	 * Paired inputs whose names equal headerNameParam and headerValueParam plus a trailing #.
	 */
	public static String customHeaderInputs =
												"<input name=header:name#            desc='The name for each custom header to pass with the request.' />"
														+ "<input name=header:value#           desc='The value for each custom header to pass with the request.' />";

	public static String sslIssuerOutput =
											"<output name=ssl:issuer          desc='The issuer of the SSL certificate.' />";

	public static String sslSubjectOutput =
											"<output name=ssl:subject         desc='The subject of the SSL certificate.' />";

	/**
	 * Concatenated once during class initialization from sslIssuerOutput and sslSubjectOutput,
	 * which are declared above it and so already set; assigning either field later leaves this
	 * string unchanged.
	 */
	public static String sslOutputs =
										sslIssuerOutput
												+ sslSubjectOutput
												+ "<output name=ssl:effectivedate    desc='A date before which the certificate is not valid.'/>"
												+ "<output name=ssl:expirationdate   desc='A date after which the certificate is not valid.'/>"
												+ "<output name=ssl:publickey        desc='The public key of the certificate.'/>"
												+ "<output name=ssl:serialnum        desc='The serial number of the certificate encoded as a String.'/>"
												+ "<output name=ssl:status#          desc='Shows the progress of the secure connection. Only returned if &apos;showsslstatus&apos; is TRUE.'/>";

	public static String logOutput =
										"<output name=log#                desc='The log for all the communication between the client and the server. Only returned if &apos;showlog&apos; is TRUE.'/>";

	public static String errorOutput =
										"<output name=error#              desc='List of any non-fatal errors encountered during the operation.'/>";

	/**
	 * The name attribute must stay equal to sslCertParam.
	 */
	public static String sslCertInput =
										"<input name=sslcert             desc='The SSL certificate to be accepted from the server. Any other certificate will "
												+
												"be rejected. This can take the form of a full PEM certificate, the path to a file containing the certificate, "
												+
												"the public key, the MD5 thunbprint or the SHA1 thumbprint. If not specified any valid certificate will be "
												+
												"accepted.' def='TRUSTED'/>";

	public static String showSslStatusInput =
												"<input name=showsslstatus       "
														+
														"desc='Whether to return the list of SSL status messages.' values='FALSE,TRUE' default='FALSE'/>";

	public static String showLogInput =
											"<input name=showlog             desc='Whether to return the list of log messages generated during the operation.'"
													+ " value='FALSE,TRUE' default='FALSE'/>";

	public static String sslCertParam = "sslcert";

	public static String charsetInput =
			"<input name='charset'           desc='The charset of exchange/transferred data.' default='UTF-8'/>";

	public static String logFileInput =
			"<input name='logfile'           desc='The connector will log the exchange/transferred data to this file.'/>";

	/**
	 * Defaults to 60 seconds; the description defines 0 as no timeout.
	 */
	public static String timeoutInput =
			"<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />";

	public static String internalConfigInput =
												"<input name=internalconfig#     desc='Sets a configuration setting on component.'/>";
	/**
	 * Each name matches a firewall*Param constant below, and source repeats the name except for
	 * firewall_server, whose source is firewall_host.
	 */
	public static String firewallInputs =
			"<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' />"
					+ "<input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' />"
					+ "<input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' />"
					+ "<input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' />"
					+ "<input name='firewall_type'     desc='The type of the firewall.' values='TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='TUNNEL'/>";

	/**
	 * All eight names have a matching proxy*Param constant below, so renaming an input means
	 * renaming its constant too.
	 */
	public static String proxyInputs =
			"<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' />"
					+
					"<input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes "
					+
					"precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' />"
					+ "<input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' />"
					+ "<input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' />"
					+
					"<input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' />"
					+
					"<input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  "
					+ "values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' />"
					+ "<input name='proxy_authtoken'   desc='The proxy authentication token.' />"
					+ "<input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  "
					+ "values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>";

	/**
	 * Lookup names for the inputs declared in firewallInputs and proxyInputs.
	 */
	public static String firewallTypeParam = "firewall_type";

	public static String firewallServerParam = "firewall_server";

	public static String firewallPortParam = "firewall_port";

	public static String firewallUserParam = "firewall_user";

	public static String firewallPasswordParam = "firewall_password";

	public static String proxyServerParam = "proxy_server";

	public static String proxyAutoParam = "proxy_auto";

	public static String proxyPortParam = "proxy_port";

	public static String proxyUserParam = "proxy_user";

	public static String proxyPasswordParam = "proxy_password";

	public static String proxySslTypeParam = "proxy_ssltype";

	public static String proxyAuthSchemeParam = "proxy_authscheme";

	public static String proxyAuthTokenParam = "proxy_authtoken";

	/**
	 * Names of the timeout, transfermode, header and internalconfig inputs; the header and
	 * internalconfig names leave off the trailing # their fragments use.
	 */
	public static String timeoutParam = "timeout";

	public static String transferModeParam = "transfermode";

	public static String headerNameParam = "header:name";

	public static String headerValueParam = "header:value";

	public static String internalConfigParam = "internalconfig";

	/**
	 * Codes for the sslmode values, numbered in the order of that input's values list.
	 */
	public static int sslModeNone = 0;

	public static int sslModeImplicit = 1;

	public static int sslModeExplicit = 2;

	public static int sslModeAuto = 3;

	public static int transferModeDefault = 0;

	public static int transferModeAscii = 1;

	public static int transferModeBinary = 2;

	public static int transferModeOther = 3;

	/**
	 * Declared out of numeric order, so read the value rather than inferring it from position.
	 */
	public static int modeDefault = 0;

	public static int modeThree = 3;

	public static int modeTwo = 2;

	public static int modeFour = 4;

	public static int modeOne = 1;

	public static int optionZero = 0;

	public static int optionOne = 1;
	
	public static int optionTwo = 2;
	
	public static int optionThree = 3;
	
	public static String engineBanner = "BelvoMex Data Provider Engine - www.belvomex.com";

	/**
	 * Shorthand for buildOpsNamespace with the connector name as prefix and version 1.
	 */
	public static String opsNamespace(String connectorName)
	{
		return buildOpsNamespace(connectorName, connectorName, 1);
	}

	/**
	 * The name attribute ends in the connector name, "Ops/v", the version and a slash, so
	 * connector "Demo" with version 2 ends in DemoOps/v2/; the arguments are inserted unescaped.
	 */
	public static String buildOpsNamespace(String connectorName, String nsPrefix, int version)
	{
		return "<ns prefix='" + nsPrefix + "' name='http://www.belvomex.com/ns?" + connectorName + "Ops/v" + version + "/' />";
	}
}
