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
	/** The inputs and outputs are those of the file receive operation. */
	public String info()
	{
		return new ReceiveFile().info();
	}

	public void exec(RSBContext context) throws RSBException
	{
		HttpServletRequest request = FileProcessor.getRequest(context);
		String type = As2Util.valueOrDefault(request.getContentType(), "").toLowerCase();

		if (type.startsWith("multipart/report") ||
				(type.startsWith("multipart/signed") && request.getHeader("Disposition-Notification-To") == null))
			new ReceiveMDN().exec(context);
		else
			new ReceiveFile().exec(context);
	}
}
