package PelvaLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBHost;
import belvomex.RSBItem;
import belvomex.as2profileops.GetSelf;

/**
 * HttpReceiveOperation served on both stations: B receives A's signed file, A receives B's
 * signed asynchronous MDN for it.
 */
public class HttpReceiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String profilesA;
    static String profilesB;

    public static class SelfA extends GetSelf {
        public void exec(RSBContext context) throws RSBException {
            setDataDir(profilesA);
            super.exec(context);
        }
    }

    public static class SelfB extends GetSelf {
        public void exec(RSBContext context) throws RSBException {
            setDataDir(profilesB);
            super.exec(context);
        }
    }

    private static List<RSBItem> run(String operation, String... inputs) throws RSBException {
        RSBItem input = new RSBItem();
        for (String nv : inputs) {
            input.setAttr(nv.substring(0, nv.indexOf('=')), nv.substring(nv.indexOf('=') + 1));
        }
        List<RSBItem> items = new ArrayList<>();
        RSBContext.run(operation, input, items::add, null);
        return items;
    }

    private String cert(String name) throws RSBException {
        CertificateCreator creator = new CertificateCreator();
        creator.setMode(2);
        creator.setPfxPath(new File(tmp.getRoot(), name + ".pfx").getPath());
        creator.setPassword("secret");
        creator.setOption("CertKeyLength=1024");
        creator.generate("CN=" + name, name.length());
        creator.writeCertificate(new File(tmp.getRoot(), name + ".cer").getPath());
        return new File(tmp.getRoot(), name).getPath();
    }

    private static Server serve(String self, String profiles) throws Exception {
        return RSBHost.start(new String[] {"0", "/as2=PelvaLix.HttpReceiveOperation", "selffeed=PelvaLix.HttpReceiveTest$" + self,
                "partnerfeed=belvomex.as2profileops.GetPartner", "orgname=[AS2-From]", "datadir=" + profiles});
    }

    private static String url(Server server) {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/as2";
    }

    @Test
    public void receivesFileAndAsyncMdn() throws Exception {
        profilesA = tmp.newFolder("A").getPath();
        profilesB = tmp.newFolder("B").getPath();
        String a = cert("A"), b = cert("B");
        Server serverA = serve("SelfA", profilesA), serverB = serve("SelfB", profilesB);
        try {
            run("belvomex.as2profileops.SetSelf", "datadir=" + profilesA, "orgname=AcmeA", "certpfx=" + a + ".pfx",
                    "certpassword=secret", "asyncmdnurl=" + url(serverA));
            run("belvomex.as2profileops.SetPartner", "datadir=" + profilesA, "neworgname=BetaB", "url=" + url(serverB),
                    "encryptcert=" + b + ".cer", "signoutgoing=true", "requestmdn=true", "reqmdnsync=false",
                    "reqmdnsigned=true", "safeinterval=0");
            run("belvomex.as2profileops.SetSelf", "datadir=" + profilesB, "orgname=BetaB", "certpfx=" + b + ".pfx",
                    "certpassword=secret");
            run("belvomex.as2profileops.SetPartner", "datadir=" + profilesB, "neworgname=AcmeA",
                    "encryptcert=" + a + ".cer", "signincoming=true");
            File po = new File(profilesA, "BetaB/Outgoing/po.edi");
            Files.write(po.toPath(), "ISA*00*order~".getBytes());

            List<RSBItem> items = run("belvomex.as2ops.SendFile", "selffeed=PelvaLix.HttpReceiveTest$SelfA",
                    "partnerfeed=belvomex.as2profileops.GetPartner", "orgname=BetaB", "datadir=" + profilesA, "file=" + po.getPath());

            assertEquals("1", items.get(0).getAttr("as2:result"));
            assertEquals("ISA*00*order~", new String(Files.readAllBytes(new File(profilesB, "AcmeA/Incoming/po.edi").toPath())));
            // the MDN moves the file to Sent, or, when it comes before the file is in Pending, leaves a marker
            File sent = new File(profilesA, "BetaB/Sent/po.edi");
            File marker = new File(profilesA, "BetaB/PendingInfo/" + items.get(0).getAttr("as2:encodedmessageid") + ".rcv");
            for (int i = 0; i < 100 && !sent.exists() && !marker.exists(); i++)
                Thread.sleep(100);
            assertTrue(sent.exists() || marker.exists());
        } finally {
            RSBHost.stop(serverA);
            RSBHost.stop(serverB);
        }
    }
}
