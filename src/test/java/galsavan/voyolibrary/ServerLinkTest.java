/*
 * Tests the server link's classes directly. It covers reading and building big-endian values, and
 * ending a ServerConnect thread with close, either while it retries with no server listening or
 * while a previous reader is still attached.
 */
package galsavan.voyolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;

import app.device.link.MessageReader;
import galsavan.voyolibrary.Server.ParseHelper;
import galsavan.voyolibrary.Server.ServerConnect;
import galsavan.voyolibrary.Server.ServerMessage;
import galsavan.voyolibrary.Server.ServerPassthrough;
import galsavan.voyolibrary.Server.ServerUserCallback;

/** The server link's own classes where no job reaches them; no server stand-in runs here. */
@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {

    @Test
    public void valuesKeepEveryByte() {
        // an epoch in milliseconds, and a four-byte value with its high bit set
        List<Integer> bytes = List.of(0x00, 0x00, 0x01, 0x8B, 0xCF, 0xE5, 0x68, 0x00);
        // Bytes 0 to 7 read big-endian give 0x0000018BCFE56800, which is 1700000000000.
        assertEquals(1700000000000L, ParseHelper.multLong(0, 8, bytes));
        // Bytes 4 to 7 give 0xCFE56800 as a positive long, so the high bit is not sign-extended.
        assertEquals(0xCFE56800L, ParseHelper.multLong(4, 4, bytes));

        ServerMessage message = new ServerMessage();
        message.appendMessageArray(0x12345678L);
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, message.getMessage());

        // 145 is held as the signed byte -111 and must come back unsigned.
        assertEquals(145, new ServerPassthrough(new byte[]{0x5D, (byte) 145, 0, 1}).getBus());
    }

    @Test
    public void closeEndsTheLinkWhileItRetriesTheServer() throws Exception {
        ServerConnect link = new ServerConnect(new ServerUserCallback() {}, null, "Retry");
        link.activate();
        Thread.sleep(300); // no server listens, so the link sleeps between attempts
        link.close();
        link.thread.join(3000);
        assertFalse(link.thread.isAlive());
    }

    @Test
    public void closeEndsTheLinkWhileItWaitsForTheOldReader() throws Exception {
        ServerConnect link = new ServerConnect(new ServerUserCallback() {}, null, "Wait");
        // The piped stream never receives data, so this reader stays open and the link has an old
        // reader to wait for once activated.
        link.reader = new MessageReader(link, "Wait", new PipedInputStream(new PipedOutputStream()), false);
        link.activate();
        Thread.sleep(300);
        link.close();
        link.thread.join(3000);
        assertFalse(link.thread.isAlive());
        // The reader is stopped separately once the link's thread has ended.
        link.reader.stop();
    }
}
