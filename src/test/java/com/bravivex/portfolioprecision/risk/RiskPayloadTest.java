/*
 * Tests the risk connector's payload building and SFTP upload against a workspace that is read
 * from a classpath XML resource before each test and destroyed after it. Each payload is a zip
 * file, and read() flattens it into each entry's name followed by that entry's lines, so the
 * assertions find rows by their offset from an entry name or from the end. The upload tests start
 * an in-process Apache SSHD server on the loopback address. They also point the user.home system
 * property at a temporary folder, so the ~/.ssh/known_hosts seen during the test is one the test
 * writes, and they restore the property and stop the server in finally blocks. The positions-file
 * tests write small CSV files and check which rows survive.
 */
package com.bravivex.portfolioprecision.risk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.xml.WorkspaceReader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RiskPayloadTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards; the output folders, the SFTP root
     * and the fake home folder are all created inside it.
     */
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    private Workspace ws_;

    @Before
    public void load() throws Exception {
        WorkspaceReader wsr = new WorkspaceReader(false);
        // The workspace is read anew for every test, so changes one test makes to it cannot reach
        // the next.
        wsr.loadWorkspace(getClass().getResource("/risk/workspace.xml"), new ProcessingInfo(), null);
        ws_ = wsr.getWorkspace();
    }

    @After
    public void destroy() {
        // JUnit runs @After even when the test fails, so every workspace that was loaded is
        // destroyed.
        ws_.destroy();
    }

    /**
     * The name goes into every file name of the payload, for example "Acct1" with date 20240628
     * gives Payload_Acct1_20240628.zip. Each call makes its own output folder, so payloads built
     * from different properties never share a folder.
     */
    private Properties props(String name) throws Exception {
        Properties p = new Properties();
        p.setProperty(IAxiomaRiskConnector.PROP_NAME, name);
        p.setProperty(IAxiomaRiskConnector.PROP_CLIENT_ID_MAP, "Client");
        p.setProperty(IAxiomaRiskConnector.PROP_BATCH_GROUP, "Daily");
        p.setProperty(IAxiomaRiskConnector.PROP_OUTPUT_DIR, tmp_.newFolder().getPath());
        return p;
    }

    /** Zip entry name, then its lines. */
    private static List<String> read(File zip) throws Exception {
        // Entries keep the zip's order. For each entry, its name comes first, then its header row,
        // then its data rows, which is why the lookups skip two lines after a name.
        List<String> lines = new ArrayList<>();
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                lines.add(e.getName());
                // Lines are split on CRLF, and String.split drops trailing empty strings, so a
                // final line break adds no empty line. The bytes are decoded with the platform's
                // default charset.
                lines.addAll(Arrays.asList(new String(zf.getInputStream(e).readAllBytes()).split("\r\n")));
            }
        }
        return lines;
    }

    /** Payload from an account's holdings, uploaded to a local SFTP server; a wrong password is refused. */
    @Test
    public void portfolioPayloadUploadsOverSftp() throws Exception {
        IAxiomaRiskConnector c = AxiomaRiskConnectorFactory.getAxiomaRiskConnector();
        File zip = c.createPayloadFromPortfolio(ws_.getAccount("Acct1"), ws_, List.of("market.CUSIP Map"),
                List.of("Beta"), props("Acct1"));
        assertEquals("Payload_Acct1_20240628.zip", zip.getName());
        List<String> lines = read(zip);
        // CCC has no client id and is left out; quantities are the holdings, attributes the group's values.
        assertEquals(List.of("Acct1,20240628,C1,CUSIP=111,400.0,NumberOfInstruments,USD,Alpha Inc,,,,",
                "Acct1,20240628,C2,CUSIP=222,500.0,NumberOfInstruments,USD,Beta,,,,"),
                lines.subList(lines.indexOf("Positions_Acct1_20240628.csv") + 2, lines.indexOf("PositionsAttributes_Acct1_20240628.csv")));
        // The final two lines belong to the zip's last entry, the attributes file, which holds one
        // Beta value per client id.
        assertEquals(List.of("Acct1,20240628,C1,Beta,1.5", "Acct1,20240628,C2,Beta,0.5"), lines.subList(lines.size() - 2, lines.size()));

        File root = tmp_.newFolder("sftp");
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the operating system pick a free port, which sshd.getPort() reports once the
        // server has started.
        sshd.setPort(0);
        // The host key is generated when the server starts, so its public half must be written
        // into known_hosts below before the connector can accept the server.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only user "risk" with password "secret" gets in, which the wrong-password upload below
        // relies on.
        sshd.setPasswordAuthenticator((user, password, session) -> "risk".equals(user) && "secret".equals(password));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // The SFTP view is rooted at the root folder, so an upload lands at root/<zip name>, as
        // the check below expects.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.start();
        // the server's host key is listed in ~/.ssh/known_hosts
        String home = System.getProperty("user.home");
        File ssh = new File(tmp_.newFolder("home"), ".ssh");
        ssh.mkdir();
        // This is the OpenSSH known_hosts form for a port other than 22: "[host]:port", then the
        // key type and its base64 data.
        Files.writeString(new File(ssh, "known_hosts").toPath(), "[127.0.0.1]:" + sshd.getPort() + " "
                + PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
        // System properties are shared by the whole JVM, so the old value is kept in home and put
        // back in finally.
        System.setProperty("user.home", ssh.getParent());
        try {
            c.testConnection("127.0.0.1", "risk", "secret", sshd.getPort(), 10000);
            c.uploadPayload(zip, "127.0.0.1", "risk", "secret", sshd.getPort(), 10);
            // The uploaded copy must match the local zip byte for byte.
            assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(new File(root, zip.getName()).toPath()));
            try {
                c.uploadPayload(zip, "127.0.0.1", "risk", "wrong", sshd.getPort(), 10);
                // This line is reached only if the upload with the wrong password returns
                // normally.
                fail();
            } catch (AxiomaRiskConnectionException e) {
                assertEquals("Authentication failed.", e.getMessage());
            }
        } finally {
            System.setProperty("user.home", home);
            sshd.stop();
        }
    }

    /** A server whose host key is not in ~/.ssh/known_hosts is refused before the password is sent. */
    @Test
    public void sftpServerWithUnknownHostKeyIsRefused() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Any password is accepted, so a refusal can only come from the host-key check.
        sshd.setPasswordAuthenticator((user, password, session) -> true);
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.start();
        String home = System.getProperty("user.home");
        // The new folder has no .ssh directory, so no known_hosts lists this server.
        System.setProperty("user.home", tmp_.newFolder().getPath());
        try {
            new AxiomaRiskConnector().testConnection("127.0.0.1", "risk", "secret", sshd.getPort(), 10000);
            fail();
        } catch (AxiomaRiskConnectionException expected) {
        } finally {
            System.setProperty("user.home", home);
            sshd.stop();
        }
    }

    /** Payloads from asset sets (one instrument each) and from position files (rows without a client id dropped). */
    @Test
    public void workspaceAndFilePayloads() throws Exception {
        IAxiomaRiskConnector c = AxiomaRiskConnectorFactory.getAxiomaRiskConnector();
        // Built from the master asset set, so each instrument gets quantity 1.0.
        List<String> lines = read(c.createPayloadFromWorkspace(ws_, List.of(ws_.getMasterSet()),
                List.of("market.CUSIP Map"), props("Set")));
        assertEquals(List.of("Set,20240628,C1,CUSIP=111,1.0,NumberOfInstruments,USD,Alpha Inc,,,,",
                "Set,20240628,C2,CUSIP=222,1.0,NumberOfInstruments,USD,Beta,,,,"), lines.subList(lines.size() - 2, lines.size()));

        File pos = tmp_.newFile("pos.csv");
        // The second row has an empty ClientId and is left out of the payload.
        Files.writeString(pos.toPath(), "Portfolio,PositionDate,ClientId,Instrument Lookup,Quantity\n"
                + "P,20240101,X1,TICKER=X1,10\nP,20240101,,TICKER=X2,5\n");
        Properties p = props("Files");
        // The file's rows carry 20240101, but the payload uses this date and the name "Files" in
        // every row and file name.
        p.setProperty(IAxiomaRiskConnector.PROP_PORTFOLIO_DATE, "20240705");
        lines = read(c.createPayloadFromFiles(List.of(pos), p));
        assertEquals("Files,20240705", lines.get(lines.indexOf("PortfoliosToRunInBatch_Files_20240705.csv") + 2));
        assertEquals("Files,20240705,X1,TICKER=X1,10,NumberOfInstruments,,,,,,", lines.get(lines.size() - 1));
        // The positions entry's name is third from the end, which means it is the last entry and
        // holds one header and one data row.
        assertEquals("Positions_Files_20240705.csv", lines.get(lines.size() - 3));

        // a row that ends before the client id column is dropped; the rest of the file is read
        Files.writeString(pos.toPath(), "Instrument Lookup,Quantity,Portfolio,PositionDate,ClientId\n"
                + "TICKER=X3,7,P,20240101,X3\nTICKER=X4,8,P,20240101\n");
        // The columns are in a different order, so the parser must find them by header name. The
        // second row has only four fields, so it has no client id and is dropped.
        lines = read(c.createPayloadFromFiles(List.of(pos), p));
        assertEquals("Files,20240705,X3,TICKER=X3,7,NumberOfInstruments,,,,,,", lines.get(lines.size() - 1));
    }

    /** A positions file whose header lacks the client id column has its rows dropped instead of failing the parse. */
    @Test
    public void positionsFileWithoutClientIdColumn() throws Exception {
        File pos = tmp_.newFile("noclient.csv");
        Files.writeString(pos.toPath(), "Portfolio,PositionDate,InstrumentLookup,Quantity\nP,20240101,TICKER=X1,10\n");
        // Because the header has no client id column, the parse returns an empty list instead of
        // throwing.
        assertEquals(List.of(), AxiomaRiskPositionParser.parsePositionsFile(pos));
    }
}
