/*
 * A server's answer as ApiClient returns it: the status code and the body text.
 */
package http;

public final class HttpResponse {
    public final int statusCode;
    public final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
