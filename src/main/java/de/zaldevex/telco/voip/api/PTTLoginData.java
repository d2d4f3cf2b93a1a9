package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.util.MD5;

/**
 * Login of a user by customer and username, or by IMSI. The password is kept as MD5 hex of the
 * password and the lower-cased username (the IMSI for an IMSI login); a password that already is
 * such a hash (32 hex digits) is kept as it is.
 */
public class PTTLoginData {
  private final String customer;
  private final String username;
  private final String imsi;
  private final String md5password;
  private String deviceTypeInfo = null;

  public PTTLoginData(String customer, String username, String password) {
    if (username == null)
      throw new IllegalArgumentException("username is null");
    this.customer = customer;
    this.username = username;
    this.imsi = null;
    this.md5password = hash(password, username);
  }

  public PTTLoginData(String imsi, String password) {
    if (imsi == null)
      throw new IllegalArgumentException("imsi is null");
    this.customer = null;
    this.username = null;
    this.imsi = imsi;
    this.md5password = hash(password, imsi);
  }

  private static String hash(String password, String name) {
    if (password == null)
      password = "";
    if (password.matches("[0-9a-fA-F]{32}"))
      return password;
    return MD5.getMD5HexAscii(password + name.toLowerCase());
  }

  public boolean useUsername() {
    return username != null;
  }

  public String getCustomer() {
    return customer;
  }

  public String getUsername() {
    return username;
  }

  public String getImsi() {
    return imsi;
  }

  public String getMd5password() {
    return md5password;
  }

  public String getDeviceTypeInfo() {
    return deviceTypeInfo;
  }

  public void setDeviceTypeInfo(String deviceTypeInfo) {
    this.deviceTypeInfo = deviceTypeInfo;
  }

  private static boolean same(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof PTTLoginData))
      return false;
    PTTLoginData other = (PTTLoginData) obj;
    return same(customer, other.customer) && same(username, other.username)
        && same(imsi, other.imsi) && same(md5password, other.md5password);
  }

  @Override
  public int hashCode() {
    return md5password.hashCode();
  }

  @Override
  public String toString() {
    return useUsername() ? username + "@" + customer : "imsi:" + imsi;
  }
}
