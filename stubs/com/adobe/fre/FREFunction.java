// Stand-in for the AIR runtime's com.adobe.fre.FREFunction: a function ActionScript calls by name.
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
