package com.norvolor.guiswing.service.preferences;

import com.norvolor.guiswing.net.StreamingConnection;

import java.util.List;
import java.util.Map;

public record ConnectionConfiguration(List<WindowState> windowStates, String connectionId, 
		String connectionUrl, String environmentName, boolean sshConnection, int sshPort,
		String keyFileName, 
		Map<String, String> properties) {

	public String restEndPoint() {
		if (sshConnection()) {
			// Over SSH the REST calls go to localhost on whatever port() resolves.
			return "http://localhost:"+port();
		} else {
			return connectionUrl().replace("ws://", "http://").replace("/ws/", "");	
		}		
	}
	
	public String hostName() {
		return connectionUrl().replace("ws://", "").replace("/ws/", "").split(":")[0];
	}
	
	public String localForwardingUrl() {
		return "ws://localhost:"+port()+"/ws/";
	}
	
	// a locally forwarded port takes precedence over the port in the connection url
	public int port() {
		return StreamingConnection.localForwardedPort() > 0 ? 
			StreamingConnection.localForwardedPort() :
			  Integer.parseInt(connectionUrl().replace("ws://", "").replace("/ws/", "").split(":")[1]);
	}
	
}
