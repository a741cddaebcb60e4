/*
 * Serves one canned HTTP response from a local socket and runs CloudHttpClient's DownloadThread
 * against it. The server thread records the request line and skips headers up to the blank line.
 * It then answers with filetype and totalblock headers and an eight-byte body. The test checks
 * that the body was stored in a file named from the parameters and the filetype, that a single
 * progress value was reported, and that the request was a GET for the given path.
 */
package com.ellelor.communication.cloud.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudHttpClientTest {

  @Test
  public void aFirmwarePartIsStoredUnderItsModelAndVersionsWithItsProgress() throws Exception {
    List<String> requests = new ArrayList<>();
    // Port 0 lets the system pick a free port; a backlog of 1 is enough for the single connection.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Thread firmwareServer = new Thread(() -> {
        try (Socket socket = server.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
          requests.add(in.readLine());
          while (!in.readLine().isEmpty()) {
            // headers
          }
          OutputStream out = socket.getOutputStream();
          out.write(("HTTP/1.1 200 OK\r\nfiletype: 1\r\ntotalblock: 16\r\nContent-Length: 8\r\nConnection: close\r\n\r\n"
              + "FIRMWARE").getBytes(StandardCharsets.US_ASCII));
          out.flush();
        } catch (Exception e) {
          // Errors are added to requests, so a failure in the server thread shows up in the
          // message of the last assertion.
          requests.add(e.toString());
        }
      });
      firmwareServer.start();

      List<Integer> progress = new ArrayList<>();
      Map<String, String> params = Map.of("productmodel", "BP5S", "hardwareversion", "2", "version", "101");
      CloudHttpClient client = new CloudHttpClient();
      client.new DownloadThread(params, "UTF-8", "http://127.0.0.1:" + server.getLocalPort() + "/firmware?",
          progress::add).run();
      // The join is bounded at 5 s, so a stuck server thread cannot hold the test forever.
      firmwareServer.join(5000);

      // The name joins productmodel BP5S, hardwareversion 2 and version 101, then an underscore
      // and the filetype 1 from the response headers.
      File stored = new File(LocalStorage.getStoragePath() + "/iHealth/BP5S2101_1.txt");
      assertEquals("FIRMWARE", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.US_ASCII));
      assertEquals(List.of(25), progress);
      assertTrue(requests.get(0), requests.get(0).startsWith("GET /firmware?"));
    }
  }
}
