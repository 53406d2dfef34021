// A stand-in for LiquidCore's JSValue (a native library not served here): a value of a Rhino
// script run by the JSContext stand-in. Only the members the project calls are here.
package org.liquidplayer.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Undefined;

public class JSValue {

    private final JSContext context;
    private final Object value;

    JSValue(JSContext context, Object value) {
        this.context = context;
        this.value = value;
    }

    /** The value as JSON text, or null when JSON has no text for it (undefined, functions). */
    public String toJSON() {
        Context cx = JSContext.enter();
        try {
            Object json = NativeJSON.stringify(cx, context.getScope(), value, null, null);
            return Undefined.isUndefined(json) ? null : json.toString();
        } finally {
            Context.exit();
        }
    }
}
