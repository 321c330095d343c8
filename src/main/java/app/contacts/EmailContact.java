package app.contacts;

import java.io.Serializable;

/**
 * Represents the information from a row of contact data, simplified just to the parts we care about.
 */
@SuppressWarnings("unused")
public class EmailContact implements Serializable
{
  private final String name;
  private final String address;

  public EmailContact(String name, String address)
  {
    this.name = name;
    this.address = address;
  }

  public String getAddress()
  {
    return address;
  }

  public String getName()
  {
    return name;
  }

  @Override
  public String toString()
  {
    // Returns only the name, so a list or adapter that shows this contact displays the name and
    // not the address.
    return name;
  }
}
