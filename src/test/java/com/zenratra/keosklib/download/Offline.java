package com.zenratra.keosklib.download;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * For the download tests: takes the network away (every connection then goes to a proxy that does
 * not answer) until {@link #restore()}.
 */
public final class Offline extends ProxySelector {
  private static final ProxySelector NETWORK = ProxySelector.getDefault();

  private Offline() {
  }

  public static void cutNetwork() {
    ProxySelector.setDefault(new Offline());
  }

  public static void restore() {
    ProxySelector.setDefault(NETWORK);
  }

  @Override
  public List<Proxy> select(URI uri) {
    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
  }

  @Override
  public void connectFailed(URI uri, SocketAddress address, IOException e) {
  }
}
