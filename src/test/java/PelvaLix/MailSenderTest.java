package PelvaLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * MailSender against a one-connection SMTP server on 127.0.0.1.
 */
public class MailSenderTest {
    /** What the server received: commands, then the raw DATA. */
    private final StringBuffer received = new StringBuffer();

    /**
     * Serves one session; rcptReply is the reply to RCPT TO.
     */
    private int serve(final String rcptReply) throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try (ServerSocket s = server; Socket socket = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                OutputStream out = socket.getOutputStream();
                out.write("220 test ready\r\n".getBytes());
                String line;
                while ((line = in.readLine()) != null) {
                    received.append(line).append("\n");
                    String reply = "250 ok\r\n";
                    if (line.startsWith("EHLO")) {
                        reply = "250-test\r\n250 8BITMIME\r\n";
                    } else if (line.startsWith("RCPT")) {
                        reply = rcptReply + "\r\n";
                    } else if (line.equals("DATA")) {
                        out.write("354 go on\r\n".getBytes());
                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        while (!(line = in.readLine()).equals(".")) {
                            data.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        }
                        received.append(data.toString("ISO-8859-1"));
                    } else if (line.equals("QUIT")) {
                        reply = "221 bye\r\n";
                    }
                    out.write(reply.getBytes());
                }
            } catch (Exception e) {
                received.append("server error: ").append(e);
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
        mail.setBody("first line\r\n.starts with a dot\r\nlast".getBytes(StandardCharsets.ISO_8859_1));
        return mail;
    }

    @Test
    public void sendsTheMessageDotStuffed() throws Exception {
        message(serve("250 ok")).send();
        String text = received.toString();
        assertTrue(text, text.startsWith("EHLO ["));
        assertTrue(text, text.contains("MAIL FROM:<as2@example.com>\nRCPT TO:<partner@example.com>\nDATA\n"));
        assertTrue(text, text.contains("From: AS2 Station <as2@example.com>\r\nTo: partner@example.com\r\n"
                + "Subject: Message Disposition Notification\r\nContent-Type: text/plain\r\n\r\n"
                + "first line\r\n..starts with a dot\r\nlast\r\n"));
        assertTrue(text, text.endsWith("QUIT\n"));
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
