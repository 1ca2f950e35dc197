/*
 * Fixed-size byte buffer whose text form ends at the first zero byte, or spans the whole buffer
 * when none occurs.
 */
package de.pellerio.tine.apps.fecrc.impl;

public class FixedString {

  byte[] body;

  public FixedString(int size) {
    body = new byte[size];
  }

  @Override
  public String toString() {
    for (int i = 0; i < body.length; i++) {
      if (body[i] == 0)
        return new String(body, 0, i);
    }
    return new String(body);
  }

  public byte[] getBytes() {
    return body;
  }

  void zero() {
    for (int i = 0; i < body.length; i++)
      body[i] = 0;
  }

}
