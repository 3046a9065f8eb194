/*
 * Unit tests of DictionaryReader.from on small JSON strings. A syntax error must surface as an
 * IOException. A well-formed array with fields left out must still give one Dictionary per
 * element, with empty strings and empty arrays where data is missing.
 */
package si.dratatia.dictionary;

import org.junit.Test;

import java.io.IOException;
import java.io.StringReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class DictionaryReaderTest
{
    @Test
    public void badJsonThrowsInsteadOfAPartialModel()
    {
        // The first element is complete but the second breaks off, so nothing built from the part
        // already read may be returned.
        assertThrows( IOException.class, () -> DictionaryReader.from( new StringReader(
                "[{\"category\":\"Televizorji\",\"entries\":[]},{\"category\":]" ) ) );
    }

    @Test
    public void missingFieldsAreEmpty() throws Exception
    {
        // The unknown colour key is skipped; the second element has no category and one entry that
        // has only a key.
        Dictionary[] dicts = DictionaryReader.from( new StringReader(
                "[{\"category\":\"Televizorji\",\"colour\":{\"name\":\"red\"}},{\"entries\":[{\"key\":\"3D\"}]}]" ) ).getDictionaries();
        assertEquals( 2, dicts.length );
        assertEquals( "", dicts[0].description );
        assertEquals( "", dicts[0].image );
        assertEquals( 0, dicts[0].entries.length );
        assertEquals( "", dicts[1].category );
        assertEquals( "3D", dicts[1].entries[0].key );
        assertEquals( "", dicts[1].entries[0].description );
        assertEquals( "", dicts[1].entries[0].image );
    }
}
