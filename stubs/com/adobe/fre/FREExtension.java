// Stand-in for the AIR runtime's com.adobe.fre.FREExtension: the class AIR loads for an extension.
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
