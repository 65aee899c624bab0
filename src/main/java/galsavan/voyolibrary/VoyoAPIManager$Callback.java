package galsavan.voyolibrary;

/**
 * This is the interface for the callback for when the API has been loaded
 */
public interface VoyoAPIManager$Callback {
    /**
     * This is the function that will be called when the API is ready.
     * @param api This is the instance of the API
     */
    public void onVoyoAPIReady(VoyoAPI api);
}
