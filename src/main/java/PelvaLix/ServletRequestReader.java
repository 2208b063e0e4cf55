/*
 * Reads a servlet request once, in the constructor: each header becomes a CRLF-terminated "Name:
 * value" line in one string, and the whole body is read into memory, so the getters only return
 * what was captured.
 */
package PelvaLix;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads a servlet request at once: its headers as "Name: value" lines and its body.
 */
class ServletRequestReader {
    private String headers = "";
    private byte[] body = null;

    ServletRequestReader(HttpServletRequest request) throws AS2Exception {
        StringBuffer text = new StringBuffer();
        for (Enumeration names = request.getHeaderNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            // getHeader returns only the first value of a repeated header, so each name yields
            // exactly one line.
            text.append(name + ": " + request.getHeader(name) + "\r\n");
        }
        headers = text.toString();

        try {
            body = request.getInputStream().readAllBytes();
        } catch (IOException e) {
            throw new AS2Exception(e, 703, "Cannot read request: " + AS2Exception.describe(e));
        }
    }

    public String getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }
}
