/*
 * Runs MailSender against a one-session SMTP server on loopback and checks that a refused
 * recipient and a refused connection both give AS2Exception code 761. The server thread replies
 * 250 to every command except EHLO and RCPT, so the test controls only the RCPT outcome.
 */
package PelvaLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * MailSender against a one-connection SMTP server on 127.0.0.1 that refuses the recipient.
 */
public class MailSenderTest {
    /**
     * Serves one session; rcptReply is the reply to RCPT TO.
     */
    private int serve(final String rcptReply) throws Exception {
        // Port 0 picks a free port and the backlog is 1. The socket is bound before the port is
        // returned, so the client can connect before accept runs.
        final ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            // Closes both sockets after the session; exceptions are swallowed, so a client that
            // disconnects early ends the thread quietly.
            try (ServerSocket s = server; Socket socket = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                OutputStream out = socket.getOutputStream();
                out.write("220 test ready\r\n".getBytes());
                String line;
                while ((line = in.readLine()) != null) {
                    String reply = "250 ok\r\n";
                    if (line.startsWith("EHLO")) {
                        // A multi-line EHLO reply, with a hyphen on each line but the last.
                        reply = "250-test\r\n250 8BITMIME\r\n";
                    } else if (line.startsWith("RCPT")) {
                        reply = rcptReply + "\r\n";
                    }
                    out.write(reply.getBytes());
                }
            } catch (Exception e) {
            }
        });
        thread.start();
        return server.getLocalPort();
    }

    private MailSender message(int port) {
        MailSender mail = new MailSender(null, null);
        mail.setMailServer("127.0.0.1:" + port);
        mail.setFrom("AS2 Station <as2@example.com>");
        mail.setTo("partner@example.com");
        mail.setHeaders("Subject: Message Disposition Notification\r\nContent-Type: text/plain\r\n");
        // The middle line starts with a dot, which SMTP DATA requires to be dot-stuffed.
        mail.setBody("first line\r\n.starts with a dot\r\nlast".getBytes(StandardCharsets.ISO_8859_1));
        return mail;
    }

    @Test
    public void failuresAreCode761() throws Exception {
        try {
            message(serve("550 no such user")).send();
            fail();
        } catch (AS2Exception e) {
            assertEquals(761, e.getCode());
            assertTrue(e.getMessage(), e.getMessage().contains("550 no such user"));
        }
        // Binding and then closing a socket yields a port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        try {
            message(port).send();
            fail();
        } catch (AS2Exception e) {
            assertEquals(761, e.getCode());
        }
    }
}
