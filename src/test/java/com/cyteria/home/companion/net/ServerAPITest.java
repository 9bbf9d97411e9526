/*
 * ServerAPI requests and ResultFuture behaviour are run against the fake backend and against a
 * local HTTP server that always rejects. Covered here: a support ticket carrying diagnostics, the
 * refresh and resend after a rejected token, the status a final rejection fails with, and how
 * ResultFuture passes errors to its callbacks. rejection waits for a future's error and reads its
 * HTTP status.
 */
package com.cyteria.home.companion.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cyteria.home.companion.ServiceTestBase;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.DeviceRepository;
import com.cyteria.home.companion.diagnostics.DiagnosticInfo;
import com.cyteria.home.companion.diagnostics.FeedbackForm;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ServerAPITest extends ServiceTestBase {

    @Test
    public void aSupportTicketReachesTheBackendWithTheDiagnostics() {
        AuthUser user = signUp("max@example.com");
        // The diagnostics are built from a version string of "2.1.0_45" and a sub-version of "45".
        DiagnosticInfo diagnostics = new DiagnosticInfo("2.1.0_45", "45");
        FeedbackForm form = new FeedbackForm(user.getEmail(), "Max", "Support", "It beeps " + diagnostics.getInfo());

        assertEquals("ticket-1", serverApi.createSupportTicket(user.getUid(), user.getToken(), form).join());
        String ticket = backend.getTickets().get(0);
        // The ticket holds the form's text with the diagnostics appended; "2.1.0_45" appears as
        // App Version=2.1.0 with App Sub Version=45.
        assertTrue(ticket, ticket.contains("It beeps {App Version=2.1.0, App Sub Version=45"));
        assertTrue(ticket, ticket.contains(user.getUid()));
    }

    @Test
    public void aRejectedTokenIsRefreshedAndTheRequestSentAgain() {
        AuthUser user = signUp("ned@example.com");
        backend.registerDevice("ned-1", "Hall", 1, user.getUid());

        // The token "expired" goes through the repository, and the device is still returned by way
        // of the refresh and resend.
        assertEquals("ned-1", await(new DeviceRepository(serverApi).loadDevices(user.getUid(), "expired", true))
                .getValue().get(0).getId());
    }

    @Test
    public void aRequestStillRejectedFailsWithItsStatus() throws IOException {
        // Signed out, there is no token to refresh.
        assertEquals(401, rejection(serverApi.listDevices("expired")));

        // Signed in, a server that keeps answering 401 gets the request once more, with a fresh token.
        signUp("ola@example.com");
        AtomicInteger requests = new AtomicInteger();
        // Port 0 has the system pick a free port, which is read back below for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Answers every request with 401, and -1 sends no body.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        try {
            assertEquals(401, rejection(new ServerAPI("http://127.0.0.1:" + server.getAddress().getPort()).listDevices("expired")));
            // Two requests means the first and one resend, with no further retries.
            assertEquals(2, requests.get());
        } finally {
            // Stopped in finally so the server is shut down even when an assertion fails.
            server.stop(0);
        }
    }

    private static int rejection(ResultFuture<?, ?> request) {
        Throwable[] seen = new Throwable[1];
        request.exceptionally(error -> seen[0] = error);
        until(() -> seen[0] != null);
        // The error must be a NetException; any other failure makes this cast throw.
        return ((ServerAPI.NetFuture.NetException) seen[0]).getError().getStatusCode();
    }

    @Test
    public void aFunctionThatThrowsFailsTheFuture() {
        ResultFuture<String, Integer> request = new ResultFuture<>(Integer::parseInt);
        Throwable[] seen = new Throwable[1];
        request.exceptionally(error -> seen[0] = error);

        // Parsing "twelve" throws, which fails the future; the callback runs straight away, with
        // no waiting.
        request.onComplete("twelve");
        assertTrue(seen[0] instanceof NumberFormatException);
        // get then throws the failure wrapped in an ExecutionException.
        assertThrows(ExecutionException.class, request::get);
    }

    @Test
    public void anErrorBeforeThenStillReachesExceptionally() {
        ResultFuture<String, String> request = new ResultFuture<>(body -> body);
        request.onError(new IOException("refused"));
        Throwable[] seen = new Throwable[1];

        // A chain added after the failure still passes the earlier error on to exceptionally at
        // once.
        request.then(body -> body).exceptionally(error -> seen[0] = error);
        assertEquals("refused", seen[0].getMessage());
    }
}
