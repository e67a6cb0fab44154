package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;

/// Information about a server-based service.
public class ServiceInfo {
  public short   type        = 0;
  public boolean enabled     = false;
  public String  name        = null;
  public String  shortName   = null;
  public String  url         = null;
  public String  phone       = null;
  public String  description = null;
  public String  website     = null;

  public ServiceInfo(DataInputStream dis, StringIo strHelp)
    throws IOException
  {
    type        = dis.readShort();
    enabled     = dis.readBoolean();
    name        = strHelp.readByteString(dis);
    shortName   = strHelp.readByteString(dis);
    url         = strHelp.readShortString(dis);
    phone       = strHelp.readByteString(dis);
    description = strHelp.readByteString(dis);
    website     = strHelp.readShortString(dis);
    // Counts the fixed fields only: the short type is 2 bytes and the boolean is 1.
    ServerRequest.bytesRead += 3;
  }

  /// Return true if this object represents a service the client can currently support.
  public boolean isSupported() {
    // The supported types are 1–7 and 9.
    if (type == 8)
      return false;
    if (type == 10)
      return false;
    return (type > 0 && type <= 10);
  }

  /// Get the name of the icon to represent this service.
  public String getIconName() {
    // Any type without its own icon falls back to the generic services icon.
    switch (type) {
    case 6:   return "tripReport_28x28";
    case 7:   return "weather_28x28";
    case 10:  return "publicTransport_28x28";
    default:  return "services_28x28";
    }
  }
}
