// Stand-in for the desktop UI framework: holds the page's JavaScript functions that call Java.
package zalmeno.desktop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseController {

    /** Function name -> the Java code it runs; filled by InternalController, run by View.call. */
    final Map<String, Runnable> functions = new ConcurrentHashMap<>();

    public BaseController(View view) {
        view.controller = this;
    }
}
