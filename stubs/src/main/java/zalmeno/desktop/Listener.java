// Stand-in for the desktop UI framework: a callback taking one value.
package zalmeno.desktop;

public interface Listener<T> {

    void handle(T value);
}
