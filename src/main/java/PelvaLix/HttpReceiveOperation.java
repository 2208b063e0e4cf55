package PelvaLix;

import javax.servlet.http.HttpServletRequest;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.as2ops.ReceiveFile;
import belvomex.as2ops.ReceiveMDN;

/**
 * Receives a message from a trading partner over the host's HTTP request. An asynchronous MDN
 * (a multipart/report, or a multipart/signed request that asks for no MDN itself) goes to the MDN
 * receive operation; anything else, a file or a HEAD probe, to the file receive operation.
 */
public class HttpReceiveOperation implements RSBOperation
{
	public String info()
	{
		return "<rsb:info desc='Receive a message from a trading partner'>" +
		"<ns prefix='as2' name='http://www.belvomex.com/ns?As2Ops/v2/'/>" +
		"<input name='selffeed' desc='The self infomation feed.' required='true'/>" +
		"<input name='partnerfeed' desc='The trading partner feed.' required='true'/>" +
		"<input name='localsettingsfeed' desc='The local settings feed.' />" +
		"<input name='mailfeed' desc='The send mail feed.' />" +

		"<output name='as2from' desc='The sender of the transmission.' />" +
		"<output name='file' desc='The file being received.' />" +
		"<output name='messageid' desc='The message id of the transmission.' />" +
		"<output name='encodedmessageid' desc='The encoded message id of the transmission.' />" +
		"</rsb:info>";
	}

	public void exec(RSBContext context) throws RSBException
	{
		HttpServletRequest request = FileProcessor.getRequest2(context);
		String type = As2Util.valueOrDefault(request.getContentType(), "").toLowerCase();

		if (type.startsWith("multipart/report") ||
				(type.startsWith("multipart/signed") && request.getHeader("Disposition-Notification-To") == null))
			new ReceiveMDN().exec(context);
		else
			new ReceiveFile().exec(context);
	}
}
