package com.norvolor.guiswing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvolor.guiswing.net.StreamingConnection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Base64;
import java.util.List;

import javax.swing.JFrame;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A connection with ssh ticked logs in through a local port forward, against an SSH server on this machine. */
class SshTest {

  private SshServer sshd;

  @AfterEach
  void stop() throws Exception {
    Gui.logout();
    if (sshd != null) {
      sshd.stop(true);
    }
  }

  @Test
  void anSshConnectionLogsInThroughTheForward() throws Exception {
    Gui.start();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair client = generator.generateKeyPair();
    Path keyFile = Gui.home.resolve("ssh-test.pem");
    Files.writeString(keyFile, "-----BEGIN PRIVATE KEY-----\n"
        + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(client.getPrivate().getEncoded())
        + "\n-----END PRIVATE KEY-----\n");

    SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider(Gui.home.resolve("ssh-host.key"));
    hostKeys.setAlgorithm(KeyUtils.RSA_ALGORITHM);
    sshd = SshServer.setUpDefaultServer();
    sshd.setHost("127.0.0.1");
    sshd.setPort(0);
    sshd.setKeyPairProvider(hostKeys);
    sshd.setPublickeyAuthenticator((user, key, session) -> "admin".equals(user) && KeyUtils.compareKeys(key, client.getPublic()));
    sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
    sshd.start();
    PublicKey hostKey = hostKeys.loadKeys(null).iterator().next().getPublic();
    Files.createDirectories(Gui.home.resolve(".ssh"));
    Files.writeString(Gui.home.resolve(".ssh/known_hosts"),
                      "[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(hostKey) + "\n");

    Gui.addConnection("Stand-in ssh", "ws://127.0.0.1:" + Gui.server.port() + "/ws/", "dev", true,
                      String.valueOf(sshd.getPort()), keyFile.toString());
    List<JFrame> windows = Gui.login("Stand-in ssh", "admin", "admin123");
    assertEquals(1, windows.size());
    int forwarded = StreamingConnection.localForwardedPort();
    assertTrue(forwarded > 0 && forwarded != Gui.server.port(), "forwarded port " + forwarded);
    assertEquals(1, sshd.getActiveSessions().size());
  }
}
