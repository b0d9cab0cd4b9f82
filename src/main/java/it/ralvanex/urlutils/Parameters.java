/*
 * Holds one request header as an immutable name and value pair; both fields are final and are set
 * only by the constructor.
 */
package it.ralvanex.urlutils;

/**
 * One request header: name and value.
 */
public class Parameters {

  private final String name;
  private final String value;

  public Parameters(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
