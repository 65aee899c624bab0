/*
 * Callback taking one VoyoError, passed through startScanner to the scanner's onStart.
 */
package galsavan.voyolibrary;

import galsavan.voyolibrary.Enumerations.VoyoError;

public abstract class VoyoErrorCallback {
    public abstract void onNotify(VoyoError voyoError);
}
