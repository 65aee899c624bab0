/*
 * Holds a pop-up message and tells its callbacks when it is ready. It can be filled in two ways:
 * from a server byte buffer through parse, or from given strings through configure. Both then call
 * notifyMeta(SUCCESS), which stores the pop-up itself as the result. Any callback added later is
 * handed the held result right away. setDisplayed clears that result, so callbacks added
 * afterwards are not told about a pop-up that has already been shown.
 */
package galsavan.voyolibrary;

import java.util.ArrayList;

import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Server.ParseHelper;

public class VoyoPopUp extends VoyoNotifier<VoyoPopUp, VoyoError> {
    public String text;
    public long timestamp;

    public String title;
    public String accept; // accept button text
    public String decline; // decline button text
    public String postpone; // postpone button text

    public boolean playStorePopup;

    /**
     * The buffer holds a text length at index 0, then the text entries, then a title length, then
     * the title entries. For example, with [2, t1, t2, 1, x], textLen is 2 and textStart is 1. The
     * title length is then read at index 3 and the title starts at index 4. The accept, decline
     * and postpone labels are left unchanged.
     */
    public void parse(ArrayList<Integer> buffer) {
        playStorePopup = false;
        timestamp = System.currentTimeMillis();

        int textLenIndex = 0;
        int textLen = buffer.get(textLenIndex);
        int textStart = textLenIndex +1;
        text = ParseHelper.multChar(textStart,textLen,buffer);

        int titleLen = buffer.get(textStart+textLen);
        int titleStart = textStart+textLen+1;
        title = ParseHelper.multChar(titleStart,titleLen,buffer);

        notifyMeta(VoyoError.SUCCESS);
    }

    /**
     * Marks this as a Play Store pop-up and replaces all five strings, then notifies the
     * callbacks. timestamp is left unchanged.
     */
    public void configure(String title, String message, String accept, String decline, String postpone) {
        playStorePopup = true;
        this.title = title;
        this.text = message;
        this.accept = accept;
        this.decline = decline;
        this.postpone = postpone;

        notifyMeta(VoyoError.SUCCESS);
    }

    public String getText(){ return text; }

    public String getTitle(){ return title; }

    public String getAccept(){ return accept; }

    public String getDecline(){ return decline; }

    public String getPostpone(){ return postpone; }

    public boolean isPlayStorePopup() { return playStorePopup; }

    public long getAgeMillis() { return (System.currentTimeMillis() - timestamp); }

    /**
     * reset2 clears result and meta. Because of this, callbackAdded no longer replays the pop-up
     * to callbacks added later.
     */
    public void setDisplayed() { reset2(); }

}
