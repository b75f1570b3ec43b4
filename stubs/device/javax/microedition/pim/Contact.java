/*
 * Stand-in for the called part of JSR-75 PIM: a contact with a formatted name and one number.
 */
package javax.microedition.pim;

public interface Contact
{
  int FORMATTED_NAME = 105;
  int TEL = 115;

  int countValues(int field);

  String getString(int field, int index);

  final class Entry implements Contact
  {
    private final String name;
    private final String tel;

    Entry(String name, String tel)
    {
      this.name = name;
      this.tel = tel;
    }

    public int countValues(int field)
    {
      String value = field == TEL ? this.tel : field == FORMATTED_NAME ? this.name : null;
      return value == null || value.length() == 0 ? 0 : 1;
    }

    public String getString(int field, int index)
    {
      if (countValues(field) == 0 || index != 0)
        throw new IndexOutOfBoundsException("no value " + index + " for field " + field);
      return field == TEL ? this.tel : this.name;
    }
  }
}
