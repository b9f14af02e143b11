package com.nd.sms;

import com.nd.stub.server.ReplacementServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Serves the code's *.example hosts for one test: starts the replacement server of stubs/
 * (com.nd.stub.server.ReplacementServer) on port 80 over a fresh data folder, and stops it after.
 * The hosts reach it through -Djdk.net.hosts.file=stubs/hosts in the surefire argLine.
 * Use: {@code @Rule public ServerRule server = new ServerRule();}, then {@code server.get()}.
 */
public class ServerRule extends ExternalResource {
  private final TemporaryFolder folder = new TemporaryFolder();
  private ReplacementServer server;

  @Override
  protected void before() throws Throwable {
    folder.create();
    server = ReplacementServer.start(80, folder.newFolder("server"));
  }

  @Override
  protected void after() {
    if (server != null) {
      server.stop();
    }
    folder.delete();
  }

  public ReplacementServer get() {
    return server;
  }
}
