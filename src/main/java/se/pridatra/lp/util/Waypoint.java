/*
 * Reads a route waypoint's start time, end time and kind, and adds their 10 bytes (two ints and
 * one short) to the shared read counter.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;

/// A route waypoint.
public class Waypoint {
  public int startTime = 0;
  public int endTime   = 0;
  public int kind      = 0;
  public Waypoint(DataInputStream dis) throws IOException {
    startTime  = dis.readInt();
    endTime    = dis.readInt();
    kind       = dis.readShort();
    ServerRequest.bytesRead += 10;
  }
}
