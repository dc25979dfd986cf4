// Stand-in for the Chromium WebView's support-library glue, which androidx.webkit loads through WebView.getWebViewClassLoader().
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;

import org.robolectric.shadow.api.Shadow;

import pl.daldeza.app.ChromiumWebView;

public class SupportLibReflectionUtil {
    public static InvocationHandler createWebViewProviderFactory() {
        return (factory, method, args) -> {
            // Only WEB_MESSAGE_LISTENER is reported, unlike the real glue.
            if (method.getName().equals("getSupportedFeatures")) return new String[] {"WEB_MESSAGE_LISTENER"};
            if (!method.getName().equals("createWebView")) return null;
            ChromiumWebView web = Shadow.extract(args[0]);
            return (InvocationHandler) (provider, call, values) -> {
                if (call.getName().equals("addWebMessageListener")) web.listen((String[]) values[1], (InvocationHandler) values[2]);
                return null;
            };
        };
    }
}
