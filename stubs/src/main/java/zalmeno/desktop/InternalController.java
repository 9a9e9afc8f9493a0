// Stand-in for the desktop UI framework: publishes the @JSFunction methods of a subclass to the page.
package zalmeno.desktop;

import zalmeno.desktop.annotation.JSFunction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class InternalController {

    /**
     * Each @JSFunction method of the runtime class becomes a global page function of the same name
     * that calls it through the view.
     */
    public InternalController(BaseController base, View view) {
        for (Method m : getClass().getMethods()) {
            if (m.isAnnotationPresent(JSFunction.class)) {
                m.setAccessible(true);
                base.functions.put(m.getName(), () -> invoke(m));
                view.execute("window." + m.getName() + "=function(){zd.call(\"" + m.getName() + "\");};");
            }
        }
    }

    private void invoke(Method m) {
        try {
            m.invoke(this);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
