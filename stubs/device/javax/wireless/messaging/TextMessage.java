/*
 * Stand-in for the called part of JSR-120 (WMA).
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
  void setPayloadText(String text);

  String getPayloadText();
}
