/*
 * Drives each job kind through a live channel loop on a loopback socket and asserts on the decoded
 * reply strings. Each test opens a Peer, usually loads the test UDF jar under its own session id,
 * then sends execute requests and checks results, error codes and the sandbox's static maps,
 * RequestHandler.sessionMap and ObJavaUDFSandboxMain.loaderCache. The Oracle-mode tests answer the
 * sandbox's class fetches and obsolescence checks through Peer.ora and compare the order of those
 * requests in a log.
 */
package com.veldevel.internal.sandbox;

import static com.veldevel.internal.sandbox.Peer.UDF;
import static com.veldevel.internal.sandbox.Peer.args;
import static com.veldevel.internal.sandbox.Peer.column;
import static com.veldevel.internal.sandbox.Peer.jar;
import static com.veldevel.internal.sandbox.Peer.micros;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Each job through ObJavaUDFSandboxMain.channelLoop on a loopback socket, this test acting as the server. */
class SandboxChannelTest {
    /**
     * Reply prefix when no loader exists for the given ids; tests compare with startsWith.
     */
    private static final String NOT_FOUND = "error 1 ClassLoader not found";

    private static byte[] udfJar() throws Exception {
        // Every non-Oracle test UDF in one jar, loaded per test under that test's ids.
        return jar(UDF + "Plus", UDF + "Split", UDF + "Pair", UDF + "Sum", UDF + "Prop", UDF + "Sleep", UDF + "Spin");
    }

    private static byte[] ints(Integer... values) {
        // One Integer column whose row count is the number of values, nulls included.
        return args(column(Integer.class, (Object[]) values));
    }

    @Test
    void destroySessionDropsOnlyItsLoaders() throws Exception {
        try (Peer peer = new Peer()) {
            // CREATE_SESSION and DESTROY_SESSION get no reply, so none is read.
            peer.send(MsgType.CREATE_SESSION, Peer.id(21));
            assertEquals("ok", peer.loadJar(21, 1, 1, 1, micros(5000), udfJar()));
            // Same udf and context ids under session 22; only the session id differs from the load
            // above.
            assertEquals("ok", peer.loadJar(22, 1, 1, 1, micros(5000), udfJar()));
            assertTrue(RequestHandler.sessionMap.containsKey(21L));
            peer.send(MsgType.DESTROY_SESSION, Peer.id(21));
            // After DESTROY_SESSION the session's loader is gone, so the call finds no loader.
            assertTrue(peer.exec(21, 1, 1, UDF + "Plus", "evaluate", "java.lang.Integer", ints(1)).startsWith(NOT_FOUND));
            assertFalse(RequestHandler.sessionMap.containsKey(21L));
            // Session 22 keeps its loader, so Plus turns 1 into 2.
            assertEquals("ok [2]", peer.exec(22, 1, 1, UDF + "Plus", "evaluate", "java.lang.Integer", ints(1)));
        }
    }

    @Test
    void loadJarRepliesAndRefusesShortOrLate() throws Exception {
        try (Peer peer = new Peer()) {
            assertEquals("ok", peer.loadJar(31, 1, 1, 0, micros(5000), udfJar()));
            // 41 bytes is one short of the 42 fixed bytes loadJar sends before the jar.
            assertEquals("error 1 LOAD_JAR payload too short", peer.call(MsgType.LOAD_JAR, new byte[41]));
            // A deadline already past gives error code 2, and no loader is left cached under
            // session 31, udf 2, context 1.
            assertTrue(peer.loadJar(31, 2, 1, 0, micros(-1), udfJar()).startsWith("error 2 "));
            assertFalse(ObJavaUDFSandboxMain.loaderCache.containsKey(new JarKey(31, 2, 1)));
        }
    }

    @Test
    void evaluateRunsEachRowWithNulls() throws Exception {
        try (Peer peer = new Peer()) {
            peer.loadJar(41, 1, 1, 0, micros(5000), udfJar());
            // The null row comes back as null between the two results.
            assertEquals("ok [2, null, 4]",
                    peer.exec(41, 1, 1, UDF + "Plus", "evaluate", "java.lang.Integer", ints(1, null, 3)));
            // A UDF exception becomes error code 1 with the exception's toString as the message.
            assertEquals("error 1 java.lang.IllegalArgumentException: negative -1",
                    peer.exec(41, 1, 1, UDF + "Plus", "evaluate", "java.lang.Integer", ints(-1)));
        }
    }

    @Test
    void processFlattensArrayResultsIntoRows() throws Exception {
        try (Peer peer = new Peer()) {
            peer.loadJar(51, 1, 1, 0, micros(5000), udfJar());
            // "a-b" yields two rows and "c" one, so two input rows give three output rows.
            assertEquals("ok [a, b, c]", peer.exec(51, 1, 1, UDF + "Split", "process", "java.lang.String",
                    args(column(String.class, "a-b", "c"))));
            assertEquals("ok [1, 2, 5, 6]", peer.exec(51, 1, 1, UDF + "Pair", "process", "java.lang.Integer", ints(1, 5)));
        }
    }

    @Test
    void iterateKeepsItsObjectUntilTerminate() throws Exception {
        try (Peer peer = new Peer()) {
            peer.loadJar(61, 1, 1, 0, micros(5000), udfJar());
            // iterate yields one null per row and keeps the same UDF object across requests; 1 + 2
            // + 4 gives 7 at terminate.
            assertEquals("ok [null, null]", peer.exec(61, 1, 1, UDF + "Sum", "iterate", "", ints(1, 2)));
            assertEquals("ok [null]", peer.exec(61, 1, 1, UDF + "Sum", "iterate", "", ints(4)));
            // terminate gets a one-row batch with no columns, only a row count.
            assertEquals("ok [7]", peer.exec(61, 1, 1, UDF + "Sum", "terminate", "java.lang.Long", args(1, List.of())));
            // After terminate the object is gone, so a second terminate fails.
            assertEquals("error 1 no UDF object for terminate",
                    peer.exec(61, 1, 1, UDF + "Sum", "terminate", "java.lang.Long", args(1, List.of())));
        }
    }

    @Test
    void permissionPolicyDecidesPropertyRead() throws Exception {
        // TYPE NAME ACTION, the form Peer.args splits on spaces.
        String grant = "java.util.PropertyPermission user.home read";
        try (Peer peer = new Peer()) {
            peer.loadJar(71, 1, 1, 0, micros(5000), udfJar());
            String denied = "error 1 java.lang.SecurityException: Permission denied";
            // With no grant the read is denied and the message goes on after a colon.
            assertTrue(readHome(peer, List.of()).startsWith(denied + ": "));
            assertEquals("ok [" + System.getProperty("user.home") + "]", readHome(peer, List.of(grant)));
            // The same permission granted and denied: the deny wins and the message says
            // blacklisted.
            assertTrue(readHome(peer, List.of(grant, "!" + grant)).startsWith(denied + " (blacklisted)"));
        }
    }

    private static String readHome(Peer peer, List<String> policy) throws Exception {
        // Same ids as the load in the test above; only the policy changes between calls.
        return peer.exec(71, 1, 1, UDF + "Prop", "evaluate", "java.lang.String",
                args(1, policy, column(String.class, "user.home")));
    }

    @Test
    void deadlineTimesOutOrReportsStuckWorker() throws Exception {
        try (Peer peer = new Peer()) {
            peer.loadJar(81, 1, 1, 0, micros(5000), udfJar());
            // Both calls get a 300 ms deadline; the Sleep call is expected to end with error code
            // 2 and the Spin call with code 3, the stuck-worker case of the test name.
            assertTrue(peer.call(MsgType.EXECUTE_REQ, Peer.request(81, micros(300), (byte) 0, 1, 1, UDF + "Sleep",
                    "evaluate", "java.lang.Integer", null, ints(3000))).startsWith("error 2 "));
            assertTrue(peer.call(MsgType.EXECUTE_REQ, Peer.request(81, micros(300), (byte) 0, 1, 1, UDF + "Spin",
                    "evaluate", "java.lang.Integer", null, ints(1500))).startsWith("error 3 "));
        }
    }

    @Test
    void evictDropsStatementLoadersOnly() throws Exception {
        try (Peer peer = new Peer()) {
            // Same session and context 9, scope 0 for udf 1 and scope 1 for udf 2.
            peer.loadJar(91, 1, 9, 0, micros(5000), udfJar());
            peer.loadJar(91, 2, 9, 1, micros(5000), udfJar());
            // EVICT_STATEMENT for context 9 drops the scope-0 loader and keeps the scope-1 one.
            peer.send(MsgType.EVICT_STATEMENT, Peer.id(9));
            assertTrue(peer.exec(91, 1, 9, UDF + "Plus", "evaluate", "java.lang.Integer", ints(1)).startsWith(NOT_FOUND));
            assertEquals("ok [2]", peer.exec(91, 2, 9, UDF + "Plus", "evaluate", "java.lang.Integer", ints(1)));
        }
    }

    @Test
    void oracleModeFetchesClassesAndMapsTypes() throws Exception {
        byte[] jar = jar(UDF + "Ora", UDF + "Helper");
        List<String> log = new ArrayList<>();
        try (Peer peer = new Peer()) {
            // BigDecimal 2 and 5 are narrowed to the declared int on the way in and the result is
            // mapped to BigDecimal, giving the expected 4 and 10.
            assertEquals("ok [4, 10]", peer.ora(101, UDF + "Ora", "twice", "java.math.BigDecimal",
                    new String[] {"int"}, args(column(BigDecimal.class, new BigDecimal(2), new BigDecimal(5))),
                    jar, 0, log));
            // Ora is fetched first with hint 0 and gets the whole jar; Helper follows with hint 1
            // and is answered as cached.
            assertEquals(List.of("testudf/Udfs$Ora hint=0", "testudf/Udfs$Helper hint=1"), log);
            // Long 1 is mapped to Integer for inc; the null row stays null.
            assertEquals("ok [2, null]", peer.ora(101, UDF + "Ora", "inc", "java.lang.Integer",
                    new String[] {"java.lang.Integer"}, args(column(Long.class, 1L, null)), jar, 0, log));
            // On this second call Ora is not fetched again; its class is checked with
            // CHECK_OBSOLETE, logged third.
            assertEquals("check testudf/Udfs$Ora", log.get(2));
            // testudf.Nope is not on the test class path, so its fetch is answered with kind 3 and
            // the call fails with ClassNotFoundException.
            String reply = peer.ora(101, "testudf.Nope", "twice", "java.lang.Integer", new String[0], ints(1), jar, 0, log);
            assertTrue(reply.startsWith("error 1 java.lang.ClassNotFoundException: testudf.Nope"), reply);
        }
    }

    @Test
    void oracleModeChangedClassResetsSession() throws Exception {
        byte[] jar = jar(UDF + "Ora", UDF + "Helper");
        byte[] args = args(column(Long.class, 1L));
        List<String> log = new ArrayList<>();
        try (Peer peer = new Peer()) {
            peer.ora(111, UDF + "Ora", "inc", "java.lang.Integer", new String[] {"java.lang.Integer"}, args, jar, 0, log);
            // The check is answered with 1, so the call fails with ObJavaSessionStateChanged.
            assertTrue(peer.ora(111, UDF + "Ora", "inc", "java.lang.Integer", new String[] {"java.lang.Integer"}, args,
                    jar, 1, log).startsWith("error 1 com.veldevel.internal.ObJavaSessionStateChanged"));
            // The log is cleared so only the third call's requests are compared.
            log.clear();
            assertEquals("ok [2]", peer.ora(111, UDF + "Ora", "inc", "java.lang.Integer",
                    new String[] {"java.lang.Integer"}, args, jar, 0, log));
            // After the reset Ora is fetched again with hint 0 and no check is made.
            assertEquals(List.of("testudf/Udfs$Ora hint=0"), log);
        }
    }

    @Test
    void framesSkipUnknownTypesAndEndOnBadMagic() throws Exception {
        try (Peer peer = new Peer()) {
            // Type 0x7F is unknown to the loop; it skips the frame and still answers the next
            // request.
            peer.send((byte) 0x7F, new byte[] {1, 2, 3});
            assertEquals("ok", peer.loadJar(121, 1, 1, 0, micros(5000), udfJar()));
            // A header-sized run of zero bytes is not a valid frame start; the loop thread is
            // expected to end, checked after a join of up to 5000 ms.
            peer.sendRaw(new byte[SandboxFrame.HEADER_SIZE]);
            peer.loop.join(5000);
            assertFalse(peer.loop.isAlive());
        }
    }
}
