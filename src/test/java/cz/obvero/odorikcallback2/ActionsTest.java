/*
 * Runs each action class directly against the local API server that AppHost starts for every test,
 * using the demo account. The checks read the string an action returns: the server's JSON, an
 * "error ..." text, local_exception when nothing answers, or null and false when no public number
 * is given. Several tests also read back what the server recorded, its callback log, routes and
 * speed dials, to see what was really sent.
 */
package cz.obvero.odorikcallback2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.obvero.odorikcallback2.action.BalanceAction;
import cz.obvero.odorikcallback2.action.CallbackAction;
import cz.obvero.odorikcallback2.action.CallrouteActions;
import cz.obvero.odorikcallback2.action.LinesAction;
import cz.obvero.odorikcallback2.action.SpeedDialsActions;

/** The action classes against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    /**
     * A new host per test, so routes, dials and the callback log start from the same data in every
     * test.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception { host = new AppHost(); }

    @After
    public void tearDown() { host.stop(); }

    @Test
    public void callbackSendsTrimmedCredentialsZerosForPlusAndTheLineOnlyWhenGiven() {
        // Blanks around user, password and line are trimmed and a leading + becomes 00, as the log
        // below shows: "+420..." is logged as "00420..." and line "12 " as 12.
        assertEquals("callback_ordered", new CallbackAction(" demo ", "secret ", "+420606111222", "+420777123456", "12 ").exec());
        assertEquals("callback_ordered", new CallbackAction("demo", "secret", "606111222", "777123456", null).exec());
        assertEquals("error invalid_line", new CallbackAction("demo", "secret", "606111222", "777123456", "20 ").exec());
        assertEquals("error authentication_failed", new CallbackAction("demo", "wrong", "606111222", "777123456", null).exec());
        // Only the two accepted orders are logged; the refused ones leave no entry, and a null
        // line is logged as line=-.
        assertEquals("[callback user=demo caller=00420606111222 recipient=00420777123456 line=12, "
                + "callback user=demo caller=606111222 recipient=777123456 line=-]", host.standIn.callbacks().toString());
    }

    @Test
    public void everyActionAnswersLocalExceptionWhenTheServerIsGone() {
        // With the server stopped every connection fails, and each action returns the same
        // local_exception string instead of throwing.
        host.standIn.stop();
        assertEquals("local_exception", new BalanceAction("demo", "secret").exec());
        assertEquals("local_exception", new LinesAction("demo", "secret").exec());
        assertEquals("local_exception", new SpeedDialsActions("demo", "secret").exec());
        assertEquals("local_exception", new CallbackAction("demo", "secret", "1", "2", null).exec());
        assertEquals("local_exception", new CallrouteActions("demo", "secret", "00420212345678").exec());
    }

    @Test
    public void readsBalanceLinesAndPublicNumbersWithOrWithoutShared() {
        assertEquals("123.45", new BalanceAction("demo", "secret").exec());
        // Lines come back as the server's raw JSON, and a line without a public number carries
        // null there.
        assertEquals("[{\"id\":12,\"public_number\":\"00420212345678\"},{\"id\":13,\"public_number\":null}]", new LinesAction("demo", "secret").exec());
        CallrouteActions numbers = new CallrouteActions("demo", "secret", null);
        // true also asks for shared numbers, so a shared one appears; with false the word shared
        // must not occur anywhere in the answer.
        assertTrue(numbers.getPublicAndSharedNumbers(true).contains("00420212000001"));
        assertFalse(numbers.getPublicAndSharedNumbers(false).contains("shared"));
    }

    @Test
    public void routesOfANineDigitNumberGetThePrefixAndConditionedOnesAreDeletedBySource() {
        // The public number is given with nine digits and no prefix; requests are expected to add
        // 00420, as the JSON checked below shows.
        CallrouteActions routes = new CallrouteActions("demo", "secret", "212345678");
        // A null source sets the route for any caller, answered as source "*".
        assertTrue(routes.execSetRoute(null, "777000111", false).contains("\"source_number\":\"*\",\"ringing_number\":\"00420777000111\""));
        assertTrue(routes.execSetRoute("606999888", "777000222", false).contains("\"source_number\":\"00420606999888\""));
        // Deletes only the routes of that source; the two "*" routes, ids 1 and 3, remain in the
        // list checked next.
        assertTrue(routes.execDelAllConditionedRoutes("606999888"));
        assertEquals("[{\"id\":1,\"source_number\":\"*\",\"ringing_number\":\"00420606123456\"},"
                + "{\"id\":3,\"source_number\":\"*\",\"ringing_number\":\"00420777000111\"}]", routes.execGetRoutes());
        assertTrue(routes.execSetRoute(null, "777000333", true).contains("00420777000333"));
        // Counts quoted "*" by splitting: one occurrence gives two parts, so exactly one
        // any-caller route is left after the call with true.
        assertEquals(1, routes.execGetRoutes().split("\"\\*\"").length - 1);
    }

    @Test
    public void routeErrorsAndAMissingPublicNumber() {
        // An unknown public number makes the delete answer false rather than throw.
        assertFalse(new CallrouteActions("demo", "secret", "00420999999999").execDelAllConditionedRoutes("606999888"));
        assertEquals("error unauthorized", new CallrouteActions("demo", "secret", "00420311111111").execGetRoutes());
        assertEquals("error redirection_loop", new CallrouteActions("demo", "secret", "00420212345678").execSetRoute("606111222", "606111222", true));
        // Without a public number the route calls answer null and the delete answers false.
        CallrouteActions none = new CallrouteActions("demo", "secret", null);
        assertNull(none.execGetRoutes());
        assertNull(none.execSetRoute("1", "2", true));
        assertNull(none.execDelRoute("1"));
        assertFalse(none.execDelAllConditionedRoutes("606999888"));
    }

    @Test
    public void speedDialsAreInsertedUpdatedAndRemovedByShortcut() {
        SpeedDialsActions dials = new SpeedDialsActions("demo", "secret");
        // The answer is the stored entry as JSON, with the name containing & returned as typed.
        assertEquals("{\"shortcut\":\"7\",\"number\":\"00420606555666\",\"name\":\"Home & Co\"}", dials.insertSpeedDials("7", "Home & Co", "00420606555666"));
        assertEquals("error shortcut_already_used", dials.insertSpeedDials("7", "Again", "00420606555666"));
        assertEquals("{\"shortcut\":\"7\",\"number\":\"00420606555777\",\"name\":\"Home\"}", dials.updateSpeedDials("7", "Home", "00420606555777"));
        // A removal answers with an empty object; updating that shortcut afterwards fails with
        // nonexisting_shortcut.
        assertEquals("{}", dials.removeSpeedDials("7"));
        assertEquals("error nonexisting_shortcut", dials.updateSpeedDials("7", "Home", "00420606555777"));
        // After all the changes, exec returns exactly the server's current dial list for the
        // account.
        assertEquals(host.standIn.speedDials("demo"), dials.exec());
    }
}
