/*
 * Runs under Robolectric so that Uri.parse gives working Uri objects, then checks UriDecoder from
 * both sides: links it accepts, with the room code or action read from them, and links it must
 * turn away with null.
 */
package cn.sytarex.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The meeting-link rules that J10 rests on. */
@RunWith(RobolectricTestRunner.class)
public class UriDecoderTest {

    @Test
    public void linksOfListedHostsAndTheAppSchemeGiveTheirRoomCode() {
        assertEquals("123456", UriDecoder.decodeUri(Uri.parse("sytarex://any.host/?sytarex_code=123456")).sytarex_code);
        // Expects the upper-case host to match and the code to come from the segment after /r/
        // despite the trailing slash.
        assertEquals("654321", UriDecoder.decodeUri(Uri.parse("https://WWW.meetsite-cn.example/r/654321/")).sytarex_code);
        assertEquals(UriDecoder.ACTION_METTING,
                UriDecoder.getAction(Uri.parse("http://meetsite-com.example/j?action=meeting&sytarex_code=1")));
    }

    @Test
    public void linksOfOtherHostsOrSchemesAreIgnored() {
        // The path has the accepted shape, so only the host here, and the scheme on the next line,
        // decide the null result.
        assertNull(UriDecoder.decodeUri(Uri.parse("https://evil.example/r/654321")));
        assertNull(UriDecoder.decodeUri(Uri.parse("ftp://meetsite-cn.example/r/654321")));
        // A null Uri must give null rather than throw.
        assertNull(UriDecoder.getAction(null));
    }
}
