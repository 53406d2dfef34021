// A stand-in for LiquidCore's JSContext (a native library not served here), running scripts on
// Rhino. Only the members the project calls are here.
package org.liquidplayer.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class JSContext {

    private final ScriptableObject scope;

    public JSContext() {
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    /** Runs the script in this context's global scope; top-level vars become its properties. */
    public JSValue evaluateScript(String script) {
        Context cx = enter();
        try {
            // Script errors throw Rhino exceptions here, not LiquidCore's JSException.
            return new JSValue(this, cx.evaluateString(scope, script, "script", 1, null));
        } finally {
            Context.exit();
        }
    }

    /** A global property, undefined when it is not set. */
    public JSValue property(String name) {
        return new JSValue(this, ScriptableObject.getProperty(scope, name));
    }

    ScriptableObject getScope() {
        return scope;
    }

    // Rhino binds a Context to the calling thread, so each call enters its own.
    static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }
}
