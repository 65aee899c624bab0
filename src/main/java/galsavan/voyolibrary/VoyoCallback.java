package galsavan.voyolibrary;

/**
 * This is an abstract class that provides a helper class to implement callbacks which are passed into API calls.
 * @param <TResult>     The type in which the callback will process
 * @param <TMetaResult> The type in which the callback will see (auxiliary result(s) passed with the callback)
 */
public abstract class VoyoCallback<TResult, TMetaResult>
{
    /**
     * This is the method that will be called by whatever API call the callback was passed into.
     * @param result     The result that was passed into the API call as a type
     * @param metaResult The auxiliary result(s) passed with the callback
     */
    public abstract void onNotify(TResult result, TMetaResult metaResult);
}
