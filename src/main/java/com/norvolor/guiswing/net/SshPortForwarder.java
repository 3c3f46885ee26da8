/*
 * Opens an SSH session with a key file and forwards a local port to a port on the remote host's
 * loopback interface. getLocalPort is meaningful only after connectForwarder returns true;
 * disconnect sets it to -1 but keeps the last allocated port, so the next connectForwarder asks
 * for that port again.
 */
package com.norvolor.guiswing.net;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.service.preferences.ConnectionConfiguration;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SshPortForwarder {

    private final static Logger log = LogManager.getLogger(SshPortForwarder.class);

    private static final String STRICT_HOST_KEY_CHECKING_KEY = "StrictHostKeyChecking";
    /**
     * Set through the static JSch.setConfig, so it applies to every JSch session in the process:
     * hosts missing from known_hosts or with a changed key are refused.
     */
    private static final String STRICT_HOST_KEY_CHECKING_VALUE = "yes";
    private Session session;
    // -1 once disconnected
    private int localPort = 0;
    private int previousLocalPort = 0;

    public boolean connectForwarder(
            String user,
            ConnectionConfiguration configuration) throws JSchException, IOException {
        final String remoteHost = configuration.hostName();
        final int remotePort = configuration.port();
        final String sshKeyFile = configuration.keyFileName();
        // A configured SSH port below 1, such as 0, falls back to 22.
        final int sshPort = configuration.sshPort() < 1 ? 22 : configuration.sshPort();

        final File keyFile = new File(sshKeyFile);
        // Without the key file, its folder is created and opened on the desktop, an error is shown
        // and false is returned before any connection is attempted.
        if (!keyFile.exists()) {
            File parentFile = keyFile.getAbsoluteFile().getParentFile();
            parentFile.mkdirs();
            GuiMain.showError("Missing key file", "Required file: " + sshKeyFile);
            Desktop.getDesktop().open(parentFile);
            return false;
        }
        final JSch jsch = new JSch();
        jsch.setKnownHosts(new File(new File(System.getProperty("user.home"), ".ssh"), "known_hosts").getPath());
        session = jsch.getSession(user, remoteHost, sshPort);
        jsch.addIdentity(sshKeyFile);
        JSch.setConfig(STRICT_HOST_KEY_CHECKING_KEY, STRICT_HOST_KEY_CHECKING_VALUE);
        log.info("connecting to remote host");
        session.connect();
        log.info("local port forwarding port:{}", previousLocalPort);
        // Passing 0 on the first call lets a free local port be chosen; the returned port is kept,
        // so a reconnect after port 53124 was chosen asks for 53124 again.
        this.previousLocalPort = session.setPortForwardingL(previousLocalPort, "127.0.0.1", remotePort);
        localPort = previousLocalPort;
        log.info("connected ssh port forwarding localhost:{} -> {}:{}", localPort, remoteHost, remotePort);
        return true;
    }

    public void disconnect() {
        log.info("disconnecting ssh port forwarder");
        localPort = -1;
        if (session != null) {
            session.disconnect();
        }
    }

    public int getLocalPort() {
        return localPort;
    }
}
