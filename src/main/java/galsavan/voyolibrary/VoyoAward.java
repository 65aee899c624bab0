/*
 * Plain mutable record of one award's display content: top and bottom text, an image and a
 * background image, and a numeric value with its units, plus displayed, cleared and deleted flags.
 * Fields are public and each has a getter. Every field except units also has a setter, so units
 * changes only through direct field access. Nothing here acts on the flags; they are only stored
 * and returned for callers to interpret.
 */
package galsavan.voyolibrary;

import android.media.Image;

import galsavan.voyolibrary.Enumerations.UnitType;

/**
 * One award: its texts, images, value and flags belong to this instance.
 */
public class VoyoAward
{
    public String topText;
    public Image backgroundImage;
    public Image image;
    public double value;
    /**
     * Has no setter, so assign the public field to move it off the NA default.
     */
    public UnitType units;
    public String bottomText;

    /**
     * The three flags are independent; setting one never changes the others.
     */
    public boolean displayed;
    public boolean cleared;
    public boolean deleted;

    /**
     * Starts with placeholder texts, no images, value 0, units NA and all flags false.
     */
    public VoyoAward()
    {
        topText = "Top Text";
        image = null;

        backgroundImage = null;
        value = 0;
        units = UnitType.NA;
        bottomText = "Bottom Text";

        deleted = false;
        cleared = false;
        displayed = false;
    }

    public String getTopText() {
        return topText;
    }

    public Image getBackgroundImage() {
        return backgroundImage;
    }

    public Image getImage() {
        return image;
    }

    public double getValue() {
        return value;
    }

    public UnitType getUnits() {
        return units;
    }

    public String getBottomText() {
        return bottomText;
    }

    public boolean getDisplayed()
    {
        return displayed;
    }

    public boolean getCleared()
    {
        return cleared;
    }

    public boolean getDeleted() { return deleted; }

    public void setTopText(String _topText) {
        topText = _topText;
    }

    public void setBackgroundImage(Image _backgroundImage) {
        backgroundImage = _backgroundImage;
    }

    public void setImage(Image _image) {
        image = _image;
    }

    public void setValue(double _value) {
        value = _value;
    }

    public void setBottomText(String _bottomText) {
        bottomText = _bottomText;
    }

    public void setDisplayed(boolean _displayed)
    {
        displayed = _displayed;
    }

    public void setCleared(boolean _cleared)
    {
        cleared = _cleared;
    }

    public void setDeleted(boolean _deleted)
    {
        deleted = _deleted;
    }
}
