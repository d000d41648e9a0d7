/*
 * Stand-in for the district's server, written from the app's own calls: an HTTP error status
 * with its message, thrown by a handler and turned into the response.
 */
package districtserver;

final class HttpError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    final int status;

    HttpError(int status, String message) {
        super(message);
        this.status = status;
    }
}
