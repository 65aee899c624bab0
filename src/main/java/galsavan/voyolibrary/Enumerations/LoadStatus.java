/*
 * Names the states of a load: in progress, completed, failed or deleted.
 */
package galsavan.voyolibrary.Enumerations;

public enum LoadStatus {
    Loading, Completed, Failed, Deleted
}
