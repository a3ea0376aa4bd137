/*
 * Replaces network access with a static queue of canned reply strings for tests. setIsActive must
 * be called before the first Communicator.getInstance, because that singleton is created only
 * once. Each sendServerQuestion takes the next queued reply and hands it to the handler at once,
 * on the calling thread.
 */
package com.quarozo.Karlstadsbuss.core.http;

import android.content.Context;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;
import java.util.Queue;

public class TestCommunicator extends Communicator {
    protected static final String RS = "";
    public static final String SUCCESSFUL_TRAFFIC_INFO_EMPTY_RESPONSE = "" + RS;

    private static boolean active = false;

    private static Queue<String> responseQueue = new LinkedList<String>();

    public static TestCommunicator getInstance() {
        try{
            // If the singleton was already created as a plain Communicator, the cast throws
            // ClassCastException, which is turned into this RuntimeException.
            return (TestCommunicator) Communicator.getInstance();
        }
        catch(Exception e){
            throw new RuntimeException("Testcommunicator is not activated, setIsActive() not called");
        }
    }

    public static boolean isActive(){
        return active;
    }

    public static void setIsActive() {
        active = true;
    }

    @Override
    public boolean sendServerQuestion(Context ctx, CommunicatorParams params, ResponseHandler<?> handler){
        String testResponse;
        // An empty queue gives null, which ResponseHandler.onSuccess treats as an error reply.
        testResponse = responseQueue.poll();
        handler.onSuccess(200, new Header[0], testResponse);

        // Returns false even though the handler was already called.
        return false;
    }

    public static void setTestResponsesForTests(String... test_responses) {
        // Refuses to mix in replies left over from an earlier test, so each test must use up every
        // reply it queues.
        if (responseQueue.size() != 0) {
            throw new RuntimeException("Testresponses queue not empty. Could be leftover responses from old " +
                    "test, make sure all tests consume their responses properly.");
        }

        for (String response : test_responses) {
            responseQueue.add(response);
        }
    }

    /**
     * @return number of responses left.
     */
    public static int numberOfResponsesLeft() {
        return responseQueue.size();
    }

}
