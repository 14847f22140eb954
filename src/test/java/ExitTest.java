/*
 * Starts its own game and opens the title with SOFT_RIGHT, which leaves soundOn false. It then
 * selects the item at cursor 0 and waits until the displayable is no longer a GameCanvas.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {

    @Test
    public void noLeavesMusicOffAndExitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.awaitScreen(1, 8000);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.screen());
        assertEquals(false, Phone.get(Phone.canvas().getClass(), "soundOn"));
        Phone.key(Phone.LEFT);
        assertEquals(0, Phone.num(Phone.canvas(), "cursor"));
        Phone.key(Phone.SELECT);
        Phone.waitFor(() -> !Phone.canvas().getClass().getName().equals("GameCanvas"), 5000);
    }
}
