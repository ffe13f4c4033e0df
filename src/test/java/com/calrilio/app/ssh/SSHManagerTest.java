/*
 * Runs a private sshd on a loopback port for the whole class, with its own host key and config in
 * a temporary directory. Each test then exercises SSHManager against it: config persistence across
 * a reset, password and key logins with commands and an upload, failure reports, and the SSH tool
 * lines through ToolLinesBase. startSshd blocks until the port accepts connections, and stopSshd
 * kills sshd and deletes the directory.
 */
package com.calrilio.app.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrilio.app.TestSupport;
import com.calrilio.app.service.ToolLinesBase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * SSHManager's public calls and the SSH tool lines against Debian's sshd on a loopback port.
 * Needs what .ci/run sets up: the user sshtest with password sshtest-pw, and a key pair
 * ~/.ssh/id_ed25519 for the user running the tests; key logins go to that user (root on CI).
 */
@RunWith(RobolectricTestRunner.class)
public class SSHManagerTest extends ToolLinesBase {

    /**
     * Password of the sshtest user; the wrong-password case uses any other value.
     */
    private static final String PASS = "sshtest-pw";
    private static File dir;
    private static Process sshd;
    private static int port;

    /**
     * Runs an external command and waits for it; output goes to cmd.log, rewritten by each call,
     * and the exit status is not checked.
     */
    private static void cmd(String... cmd) throws Exception {
        new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "cmd.log")).start().waitFor();
    }

    @BeforeClass
    public static void startSshd() throws Exception {
        dir = Files.createTempDirectory("sshd").toFile();
        // sshd expects /run/sshd to exist; mkdirs does nothing if it is already there.
        new File("/run/sshd").mkdirs();
        // Creates an ed25519 host key with an empty passphrase inside the temporary directory.
        cmd("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir + "/host");
        // The running user's public key is saved as <user>.keys, matching AuthorizedKeysFile's %u
        // pattern, which sshd replaces with the login name.
        Files.copy(Paths.get(System.getProperty("user.home"), ".ssh", "id_ed25519.pub"),
                dir.toPath().resolve(System.getProperty("user.name") + ".keys"));
        // Opens a socket on port 0 to learn a free port, then closes it so sshd can take it.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // Only the test user's own key is authorized, so sshtest logs in by password alone.
        Files.write(dir.toPath().resolve("sshd_config"), ("Port " + port + "\nListenAddress 127.0.0.1\nHostKey " + dir
                + "/host\nPidFile " + dir + "/pid\nAuthorizedKeysFile " + dir + "/%u.keys\nStrictModes no\nUsePAM no\n"
                + "KbdInteractiveAuthentication no\nSubsystem sftp internal-sftp\n").getBytes());
        // A host key left by an earlier run on the same port would make ssh refuse this one.
        cmd("ssh-keygen", "-R", "[127.0.0.1]:" + port);
        // -D keeps sshd in the foreground so this Process object owns it; -e sends its log to
        // stderr, which lands in sshd.log.
        sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir + "/sshd_config")
                .redirectErrorStream(true).redirectOutput(new File(dir, "sshd.log")).start();
        // Tries to connect every 100 ms, for about 10 seconds at most, and fails with sshd's log
        // if the limit passes or sshd exits.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (Exception e) {
                if (i > 100 || !sshd.isAlive()) throw new AssertionError("sshd: " + Files.readString(dir.toPath().resolve("sshd.log")));
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopSshd() throws Exception {
        sshd.destroy();
        // Removes the host key that ssh stored for this port during the run.
        cmd("ssh-keygen", "-R", "[127.0.0.1]:" + port);
        // Only plain files are created in the directory, so deleting them lets the directory
        // itself be deleted.
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    private SSHManager manager() {
        return SSHManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private SSHConfig pw(String name, String pass) {
        return new SSHConfig(name, "127.0.0.1", port, "sshtest", pass);
    }

    @Test
    public void configsAreKeptAcrossRestart() {
        // a2 reuses a's id, so update replaces a; b is then deleted.
        SSHConfig a = pw("a", PASS), b = pw("b", PASS);
        manager().add(a);
        manager().add(b);
        SSHConfig a2 = pw("a2", PASS);
        a2.setId(a.getId());
        manager().update(a2);
        manager().delete(b.getId());
        // After the reset a fresh manager must reload from storage, which proves the changes were
        // saved; a2 counts as enabled without calling setEnabled.
        TestSupport.reset();
        SSHManager m = manager();
        assertEquals(1, m.getAll().size());
        assertEquals("a2", m.get(a.getId()).getName());
        assertEquals(1, m.getEnabled().size());
        assertNull(m.get(b.getId()));
    }

    @Test
    public void passwordAndKeyLoginsRunCommandsAndUpload() throws Exception {
        SSHManager m = manager();
        SSHConfig c = pw("本机", PASS);
        assertTrue(m.testConnection(c).startsWith("✓"));
        // The remote shell evaluates $((6*7)) to 42, and whoami prints sshtest; the output is
        // compared without its trailing newline.
        SSHManager.SSHResult r = m.executeAsync(c, "echo $((6*7)) $(whoami)", 20000).get();
        assertTrue(r.toString(), r.success);
        assertEquals("42 sshtest", r.output);

        File local = new File(dir, "up.txt");
        Files.write(local.toPath(), "上传内容".getBytes("UTF-8"));
        // The remote path is relative, so the file lands in sshtest's home directory, where cat
        // reads it back.
        r = m.uploadFile(c, local.getPath(), "up.txt", 20000);
        assertTrue(r.output, r.success);
        assertEquals("上传内容", m.executeCommand(c, "cat up.txt", 20000).output);

        // With an empty password the login uses the key, and sshd accepts only the running user's
        // key.
        SSHConfig key = new SSHConfig("key", "127.0.0.1", port, System.getProperty("user.name"), "");
        r = m.executeCommand(key, "whoami", 20000);
        assertTrue(r.toString(), r.success);
        assertEquals(System.getProperty("user.name"), r.output);
        m.closeAll();
    }

    @Test
    public void failuresAreReported() throws Exception {
        SSHManager m = manager();
        SSHManager.SSHResult r = m.executeCommand(pw("x", "wrong"), "true", 20000);
        assertFalse(r.success);
        assertTrue(r.exitCode != 0);
        // A 5-second sleep against a 1000 ms limit must give the timeout message rather than a
        // result.
        r = m.executeCommand(pw("x", PASS), "sleep 5", 1000);
        assertEquals("命令执行超时 (1000ms)", r.output);
        int closed;
        // The port is bound and then released, so nothing listens on it and the connection is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        assertTrue(m.testConnection(new SSHConfig("x", "127.0.0.1", closed, "u", "")).startsWith("✗ 连接失败"));
        // A host that accepts the connection and never answers stalls scp; the upload still times out.
        try (ServerSocket silent = new ServerSocket(0)) {
            SSHConfig c = new SSHConfig("x", "127.0.0.1", silent.getLocalPort(), "u", "");
            // Running the upload on another thread with a 15-second cap makes a hang fail the test
            // instead of blocking it.
            r = CompletableFuture.supplyAsync(() -> m.uploadFile(c, dir + "/cmd.log", "x", 1000)).get(15, TimeUnit.SECONDS);
            assertEquals("上传超时", r.output);
        }
    }

    @Test
    public void sshToolLinesListAndRunConfirmedCommand() throws Exception {
        manager().add(pw("本机", PASS));
        // The SSH_EXEC fields are host, port, user and password, separated by colons; everything
        // after the fourth colon is the command, so its own "a:b" survives.
        String out = run("[SSH_LIST]\n[SSH_EXEC:127.0.0.1:" + port + ":sshtest:" + PASS + ":echo a:b; whoami]");
        assertTrue(out, out.contains("- 本机 (sshtest@127.0.0.1)"));
        assertTrue(out, out.contains("✓ [127.0.0.1] echo a:b; whoami"));
        assertTrue(out, out.contains("a:b\nsshtest"));
        // The next SSH confirmation is declined, so touch must not run, which the test -e check
        // afterwards confirms.
        cancelOnce = "SSH";
        out = run("[SSH_EXEC:127.0.0.1:" + port + ":sshtest:" + PASS + ":touch cancelled]");
        assertTrue(out, out.contains("**[SSH]** 取消"));
        assertFalse(manager().executeCommand(pw("x", PASS), "test -e cancelled", 20000).success);
    }
}
