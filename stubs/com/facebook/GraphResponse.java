// Stand-in for the Facebook SDK's GraphResponse: the JSON answer or the error of a GraphRequest.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final GraphRequest request;
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, JSONObject jsonObject, FacebookRequestError error) {
        this.request = request;
        this.jsonObject = jsonObject;
        this.error = error;
    }

    static GraphResponse error(GraphRequest request, int code, String message) {
        return new GraphResponse(request, null, new FacebookRequestError(code, message));
    }

    public GraphRequest getRequest() {
        return request;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public String getRawResponse() {
        return jsonObject != null ? jsonObject.toString() : null;
    }

    /** The request for the next or previous page, or null when the list has no such page. */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        if (jsonObject == null) {
            return null;
        }
        JSONObject paging = jsonObject.optJSONObject("paging");
        if (paging == null) {
            return null;
        }
        JSONObject cursors = paging.optJSONObject("cursors");
        if (cursors == null) {
            return null;
        }
        // Both directions are rebuilt from this stub's numeric cursors on a copy of the request;
        // the SDK follows the "next" or "previous" URL in the paging object.
        if (direction == PagingDirection.NEXT) {
            if (paging.optString("next").isEmpty()) {
                return null;
            }
            return request.requestForPage(cursors.optString("after"));
        }
        String before = cursors.optString("before");
        if (before.isEmpty() || before.equals("0")) {
            return null;
        }
        int previous = Math.max(0, Integer.parseInt(before) - Integer.parseInt(request.getParameters().getString("limit", "25")));
        return request.requestForPage(String.valueOf(previous));
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? error : getRawResponse()) + "}";
    }

    public enum PagingDirection {
        NEXT,
        PREVIOUS
    }
}
