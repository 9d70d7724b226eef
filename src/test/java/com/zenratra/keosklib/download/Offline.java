package com.zenratra.keosklib.download;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * For the download tests: waits for the background tasks, and takes the network away (every
 * connection then goes to a proxy that does not answer) until {@link #restore()}.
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

  /**
   * Runs the main looper until the condition holds (10 s at most).
   */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Override
  public List<Proxy> select(URI uri) {
    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
  }

  @Override
  public void connectFailed(URI uri, SocketAddress address, IOException e) {
  }
}
