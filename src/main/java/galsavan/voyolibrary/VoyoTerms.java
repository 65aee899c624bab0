/*
 * Holds the terms text and its id, loaded from the database when created and then refreshed by a
 * download.
 */
package galsavan.voyolibrary;

import app.database.Visitable;
import app.database.DeviceDatabase;

import galsavan.voyolibrary.Enumerations.VoyoError;

public class VoyoTerms extends VoyoNotifier<VoyoTerms, VoyoError> {

    public int id = 0;
    public String terms = "";
    public DeviceDatabase store = null;
    public Visitable storeListener = new Visitable() {
        @Override
        public void accept(DeviceDatabase db) { db.storeTerms(VoyoTerms.this); }

        @Override
        public String toString() { return VoyoTerms.this.toString(); }
    };

    /**
     * db must not be null. The download is started with the id as it stands after loadTerms has
     * run.
     */
    public VoyoTerms(DeviceDatabase db) {
        store = db;
        store.loadTerms(this);
        new KotlinTermsDownload(this, id);
    }
    public String getTerms() { return terms; }
    public int getID() { return id; }
    /**
     * Notifies callbacks with this object as the result. It then saves to the database unless
     * skip_db is set or no store is present.
     */
    public void update(int newID, String newTerms, boolean skip_db) {
        id = newID;
        terms = newTerms;
        notifyMeta(VoyoError.SUCCESS);
        if (!skip_db && store != null) {
            store.store(storeListener);
        }
    }

    @Override
    public String toString() {
        return  "VoyoTerms {ID="+id+"}";
    }
}
