package galsavan.voyolibrary;

import android.media.Image;

import galsavan.voyolibrary.Enumerations.UnitType;

/**
 * Every field is static, so all instances share one award; creating a new instance resets the
 * shared values for every holder.
 */
public class VoyoAward
{
    public static String topText;
    public static Image backgroundImage;
    public static Image image;
    public static double value;
    public static UnitType units;
    public static String bottomText;

    public static boolean displayed;
    public static boolean cleared;
    public static boolean deleted;

    /**
     * Resets the shared state to placeholder texts, no images, value 0, units NA and all flags
     * false.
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

    /**
     * Writes the shared static field, visible through every other instance.
     */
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
