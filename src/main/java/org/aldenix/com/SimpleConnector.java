package org.aldenix.com;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

// Real implementation of OFSConnector, directly or through a SOCKS proxy
public class SimpleConnector implements OFSConnector {
	
	private boolean UseProxy;
	private String ProxyHost;
	private int ProxyPort;
	
	public SimpleConnector(boolean useproxy, String proxyhost, int proxyport)
	{
		UseProxy = useproxy;
		ProxyHost = proxyhost;
		ProxyPort = proxyport;
	}

	/**
	 * ip is "host:port". Through the proxy the host name is left for the proxy to resolve.
	 */
	@Override
	public OFSSocket connect(String ip) throws IOException {
		int c = ip.lastIndexOf(':');
		if (c < 0)
			throw new IOException("Location has no port: " + ip);
		String host = ip.substring(0, c);
		int port;
		try {
			port = Integer.parseInt(ip.substring(c + 1));
		} catch (NumberFormatException e) {
			throw new IOException("Location has no port: " + ip);
		}
		Socket s;
		if (UseProxy) {
			s = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(ProxyHost, ProxyPort)));
			s.connect(InetSocketAddress.createUnresolved(host, port));
		} else {
			s = new Socket(host, port);
		}
		return new SimpleSocket(s);
	}

}
