package cn.gundam.sdk.shell.param;

import java.util.Collections;
import java.util.HashMap;

/**
 * The parameters of a call to the SDK; the function it runs is kept under "function".
 */
public class SDKParams extends HashMap<String, Object> {
    public SDKParams() {
    }

    public SDKParams(SDKParams other) {
        super(other == null ? Collections.<String, Object>emptyMap() : other);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : (T) value;
    }

    public void setFunction(String function) {
        put("function", function);
    }
}
