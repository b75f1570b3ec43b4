/*
 * Utils.split of "FAILED,UPDATE,," must give three fields, the last one empty.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void splitKeepsAnEmptyLastField() {
        assertArrayEquals(new String[] { "FAILED", "UPDATE", "" }, Utils.split("FAILED,UPDATE,,", ','));
    }
}
