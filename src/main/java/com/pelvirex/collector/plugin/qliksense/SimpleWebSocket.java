/*
 * Wraps a Jetty WebSocket session to send Qlik Sense method calls and match replies to them by
 * numeric id. Latches turn the socket's callbacks into blocking waits. The caller waits with
 * awaitConnect after opening, then for each call runs callMethod, awaitMethod(id) and
 * getResult(id), and finally awaitClose. onMessage runs on the socket's thread: it stores each
 * parsed reply, records errors and the authentication-information message, then releases the latch
 * for that id. Every wait uses the one timeout, in seconds, given to the constructor.
 */
package com.pelvirex.collector.plugin.qliksense;

import com.pelvirex.collector.plugin.qliksense.entities.method.QlikSenseMethod;
import com.pelvirex.collector.plugin.qliksense.entities.response.QlikSenseError;
import com.pelvirex.collector.plugin.qliksense.entities.response.QlikSenseResponse;
import com.pelvirex.collector.plugin.qliksense.utils.CustomGsonFactory;
import com.pelvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSocket(maxTextMessageSize = 16 * 1024 * 1024) // bytes (16 megabytes)
public class SimpleWebSocket {
    private static Logger logger = LoggerFactory.getLogger(SimpleWebSocket.class);
    /**
     * Each of these latches starts at one and is released once, by onClose or onConnect.
     */
    private final CountDownLatch closeLatch;
    private final CountDownLatch connectLatch;
    /**
     * Keyed by the request id; the reply with the same id releases the waiting caller. The
     * synchronized maps are shared between the caller's thread and the socket's message thread.
     */
    private Map<Integer, CountDownLatch> methodLatches = Collections.synchronizedMap(new HashMap<>());
    private Map<Integer, QlikSenseResponse> results = Collections.synchronizedMap(new HashMap<>());
    private Map<Integer, QlikSenseMethod> requests = Collections.synchronizedMap(new HashMap<>());
    private List<QlikSenseError> errors = Collections.synchronizedList(new ArrayList<>());


    /**
     * Written on the socket's thread and read by the caller; holds the most recent
     * authentication-information message.
     */
    private QlikSenseResponse onAuthInfoResponse;


    private Session session;

    /**
     * Timeout in seconds, shared by the connect, close, send and per-method waits.
     */
    private int waitDuration;

    public SimpleWebSocket(int _waitDuration) {
        closeLatch = new CountDownLatch(1);
        connectLatch = new CountDownLatch(1);
        this.waitDuration = _waitDuration;
    }

    public void awaitClose() throws InterruptedException, TimeoutException {
        boolean res = closeLatch.await(waitDuration, TimeUnit.SECONDS);
        if (!res) {
            logger.error("Close connection timeout.");
            throw new TimeoutException("Close connection timeout.");
        }
    }

    public void awaitConnect() throws InterruptedException, TimeoutException {
        boolean res = connectLatch.await(waitDuration, TimeUnit.SECONDS);
        if (!res) {
            logger.error("Open connection timeout.");
            throw new TimeoutException("Open connection timeout.");
        }
    }

    /**
     * callMethod must have registered this id first; otherwise the latch lookup returns null. On
     * timeout the message names the method stored for the id.
     */
    public void awaitMethod(int id) throws InterruptedException, TimeoutException {
        CountDownLatch latch = methodLatches.get(id);
        boolean res = latch.await(waitDuration, TimeUnit.SECONDS);
        if (!res) {
            String name = requests.get(id).getMethod();
            String mes = String.format("Method %s calling timeout.", name);
            logger.error(mes);
            throw new TimeoutException(mes);
        }
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        logger.debug("Connection closed: {} - {}", statusCode, reason);
        // Clearing the session makes any later callMethod fail inside its try block, where the
        // failure is only logged.
        this.session = null;
        closeLatch.countDown(); // trigger latch
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        logger.debug("Got connect: {}", session);
        this.session = session;
        connectLatch.countDown();
    }

    /**
     * The latch and request are stored before sending, so a reply that arrives quickly still finds
     * its latch. Send errors and timeouts are logged rather than thrown, and the id is returned
     * anyway, so a failed send shows up as a timeout in awaitMethod.
     */
    public int callMethod(QlikSenseMethod method) {
        try {
            String message = method.toJSON();
            methodLatches.put(method.getId(), new CountDownLatch(1));
            requests.put(method.getId(), method);
            logger.debug("Send msg: {}", message);
            Future<Void> task = this.session.getRemote().sendStringByFuture(message);
            task.get(waitDuration, TimeUnit.SECONDS);
        } catch (Exception ex) {
            logger.error("Method call failed: {}", ex.getMessage());
        }
        return method.getId();
    }

    @OnWebSocketMessage
    public void onMessage(String msg) {

        logger.debug("Got msg: {}", StringUtils.trimToSize(msg, 300));
        try {
            // A reply with an id seen before overwrites the earlier result. A reply whose id has
            // no latch, such as a message the server sends unasked, only produces a warning in
            // countDown.
            QlikSenseResponse response = CustomGsonFactory.getGson().fromJson(msg, QlikSenseResponse.class);
            results.put(response.getId(), response);
            if (response.isError()) {
                errors.add(response.getError());
            }
            // The latest authentication-information message replaces any earlier one, with a
            // warning.
            if ("OnAuthenticationInformation".equals(response.getMethod())) {
                if (onAuthInfoResponse != null) {
                    logger.warn("Unexpected behavior. Duplicated \"OnAuthenticationInformation\" response.");
                }
                onAuthInfoResponse = response;
            }

            countDown(response.getId());
        } catch (Exception ex) {
            logger.error("Getting result failed: {}", ex.getMessage());

        }
    }

    public QlikSenseResponse getResult(int id) {
        return results.get(id);
    }


    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * Throws only the first recorded error. With an empty list, get(0) throws instead, so check
     * hasErrors first, as testForError does.
     */
    public void throwFirstError() throws Exception {
        throw errors.get(0).getAsException();
    }

    public void testForError() throws Exception {
        if (hasErrors()) {
            logger.error("Has error!");
            try {
                throwFirstError();
            } catch (Exception e) {
                logger.error("Error: {}", e.toString());
                throw e;
            }
        }

    }

    private void countDown(int id) {
        CountDownLatch latch = methodLatches.get(id);
        if (latch == null) {
            logger.warn("CountDownLatch with id '{}' not found", id);
        } else {
            latch.countDown();
        }
    }

    public QlikSenseResponse getOnAuthInfoResponse() {
        return onAuthInfoResponse;
    }

    /**
     * Errors accumulate across calls until cleared, so without clearing, testForError after a
     * later call still throws an earlier error.
     */
    public void clearErrors() {
        logger.error("Clear errors!");
        errors.clear();
    }
}
