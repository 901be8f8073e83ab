// Stand-in for the Facebook SDK's GraphRequestBatch: runs its requests in order (each callback
// first), then the batch callbacks, on the main looper.
package com.facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sdkstubs.MainThread;

public class GraphRequestBatch {
    private final List<GraphRequest> requests;
    private final List<Callback> callbacks = new ArrayList<>();

    public GraphRequestBatch(GraphRequest... requests) {
        this.requests = new ArrayList<>(Arrays.asList(requests));
    }

    public void addCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public List<GraphResponse> executeAndWait() {
        List<GraphResponse> responses = new ArrayList<>();
        for (GraphRequest request : requests) {
            responses.add(request.executeAndWait());
        }
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onBatchCompleted(this);
        }
        return responses;
    }

    public void executeAsync() {
        // Runs on the main looper and returns void; the SDK's returns a GraphRequestAsyncTask and
        // works on a background thread.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                executeAndWait();
            }
        });
    }

    public int size() {
        return requests.size();
    }

    public interface Callback {
        void onBatchCompleted(GraphRequestBatch batch);
    }
}
