/*
 * Opens a plain socket to the mail server and walks one SMTP session in fixed order: greeting,
 * EHLO, MAIL FROM, RCPT TO, DATA, the message, the terminating dot, and QUIT. Each command waits
 * for its expected reply code before the next is sent. The setters fill the fields that send
 * reads, so they must be called first.
 */
package PelvaLix;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends one message by SMTP (the asynchronous receipts to "mailto:" addresses): the headers, then
 * the body, dot-stuffed for DATA. The mail server is "host" or "host:port" (port 25 by default).
 * Failures are AS2Exceptions with code 761.
 */
public class MailSender {
    private String mailServer = "";
    private String from = "";
    private String to = "";
    private String headers = "";
    private byte[] body = new byte[0];

    /**
     * The engine's usual (listener, owner) pair; sending mail needs neither.
     */
    public MailSender(Object listener, Object owner) {
    }

    public void setMailServer(String mailServer) {
        this.mailServer = mailServer;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /**
     * The message headers, "Name: value" lines each ending in CRLF.
     */
    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void send() throws AS2Exception {
        String host = mailServer;
        int port = 25;
        // lastIndexOf splits at the final colon, so "host:2525" gives port 2525. With no colon, or
        // a colon at index 0, the whole string is the host and the port stays 25.
        int pos = mailServer.lastIndexOf(':');
        if (pos > 0) {
            host = mailServer.substring(0, pos);
            port = Integer.parseInt(mailServer.substring(pos + 1));
        }
        try {
            Socket socket = new Socket(host, port);
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                OutputStream out = socket.getOutputStream();
                expect(in, 220);
                // The client names itself by its local IP address in brackets.
                command(out, in, "EHLO [" + socket.getLocalAddress().getHostAddress() + "]", 250);
                command(out, in, "MAIL FROM:<" + address(from) + ">", 250);
                command(out, in, "RCPT TO:<" + address(to) + ">", 250);
                command(out, in, "DATA", 354);

                String head = "From: " + from + "\r\nTo: " + to + "\r\n" + headers;
                if (!head.endsWith("\r\n")) {
                    head += "\r\n";
                }
                // The From and To lines, the caller's headers, a blank line and then the body are
                // streamed through dot-stuffing as one sequence. The blank line is what ends the
                // header block.
                DotStuffingInputStream data = new DotStuffingInputStream(new SequenceInputStream(
                        new ByteArrayInputStream((head + "\r\n").getBytes(StandardCharsets.ISO_8859_1)),
                        new ByteArrayInputStream(body)));
                byte[] buffer = new byte[8192];
                int n;
                while ((n = data.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, n);
                }
                // DATA ends with CRLF "." CRLF, so a line break is added first when the body lacks
                // one. For a body "abc" the wire gets "abc\r\n.\r\n".
                boolean endsWithLine = body.length > 0 && body[body.length - 1] == '\n';
                command(out, in, (endsWithLine ? "" : "\r\n") + ".", 250);
                command(out, in, "QUIT", 221);
            } finally {
                // The socket is closed even when a reply code check fails partway.
                socket.close();
            }
        } catch (IOException e) {
            throw new AS2Exception(e, 761, "Could not send mail through " + mailServer + ": " + AS2Exception.describe(e));
        }
    }

    /**
     * The address part of "Name <address>".
     */
    private static String address(String mailbox) {
        // The angle-bracket part is taken only when '<' exists and a '>' follows it, so "Name
        // <addr>" gives "addr". Any other input is returned trimmed.
        int start = mailbox.indexOf('<');
        int end = mailbox.indexOf('>', start + 1);
        return start >= 0 && end > start ? mailbox.substring(start + 1, end) : mailbox.trim();
    }

    private static void command(OutputStream out, BufferedReader in, String line, int code) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        expect(in, code);
    }

    /**
     * Reads a reply (the last line of a multi-line one has a space after the code) and checks its
     * code.
     */
    private static void expect(BufferedReader in, int code) throws IOException {
        String line;
        // A line like "250-SIZE" has '-' at index 3 and is skipped, so only the final line of a
        // multi-line reply is checked.
        do {
            line = in.readLine();
            if (line == null) {
                throw new AS2Exception(761, "The mail server closed the connection.");
            }
        } while (line.length() > 3 && line.charAt(3) == '-');
        // Only a prefix match is done, so "250 OK" passes for 250.
        if (!line.startsWith(String.valueOf(code))) {
            throw new AS2Exception(761, "The mail server replied: " + line);
        }
    }
}
