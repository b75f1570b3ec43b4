/*
 * Stand-in for the called part of JSR-75 PIM, which MicroEmulator does not ship. The phone book
 * is a text file, one "name;number" a line: the system property pim.contacts names it, else
 * ~/.microemulator/contacts.txt.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public abstract class PIM
{
  public static final int CONTACT_LIST = 1;
  public static final int READ_ONLY = 1;

  private static final PIM instance = new PIM()
  {
  };

  public static PIM getInstance()
  {
    return instance;
  }

  public PIMList openPIMList(int type, int mode) throws PIMException
  {
    String path = System.getProperty("pim.contacts",
        System.getProperty("user.home") + File.separator + ".microemulator" + File.separator + "contacts.txt");
    Vector entries = new Vector();
    File file = new File(path);
    if (file.exists())
    {
      try (BufferedReader in = new BufferedReader(new FileReader(file)))
      {
        for (String line; (line = in.readLine()) != null;)
        {
          int sep = line.indexOf(';');
          if (sep > 0)
            entries.addElement(new Contact.Entry(line.substring(0, sep).trim(), line.substring(sep + 1).trim()));
        }
      }
      catch (IOException e)
      {
        throw new PIMException(e.toString());
      }
    }
    return new PIMList(entries);
  }
}
