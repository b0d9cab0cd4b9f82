package it.ralvanex.urlutils;

/**
 * One request header: name and value.
 */
public class Parameters {

  private final String nama;
  private final String value;

  public Parameters(String nama, String value) {
    this.nama = nama;
    this.value = value;
  }

  public String getNama() {
    return nama;
  }

  public String getValue() {
    return value;
  }
}
