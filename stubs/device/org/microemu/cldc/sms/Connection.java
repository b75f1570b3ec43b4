/*
 * Stand-in for the phone's SMS sending, plugged into MicroEmulator's Connector for "sms://"
 * addresses. Nothing leaves the machine: each message sent is appended, as "number<TAB>text",
 * to the file the system property sms.log names, else ~/.microemulator/sms-sent.txt.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection
{
  public javax.microedition.io.Connection open(String name) throws IOException
  {
    final String number = name.substring(name.indexOf("://") + 3);
    if (number.length() == 0)
      throw new IllegalArgumentException("no number in " + name);
    return new MessageConnection()
    {
      public Message newMessage(String type)
      {
        return new TextMessage()
        {
          private String text;

          public void setPayloadText(String text)
          {
            this.text = text;
          }

          public String getPayloadText()
          {
            return this.text;
          }
        };
      }

      public void send(Message message) throws IOException
      {
        String path = System.getProperty("sms.log",
            System.getProperty("user.home") + File.separator + ".microemulator" + File.separator + "sms-sent.txt");
        new File(path).getAbsoluteFile().getParentFile().mkdirs();
        try (Writer out = new FileWriter(path, true))
        {
          out.write(number + "\t" + ((TextMessage) message).getPayloadText() + "\n");
        }
      }

      public void close()
      {
      }
    };
  }
}
