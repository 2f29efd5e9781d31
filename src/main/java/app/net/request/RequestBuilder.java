/*
 * A builder contract: build returns the finished object of type T.
 */
package app.net.request;

public interface RequestBuilder<T> {
    T build();
}
