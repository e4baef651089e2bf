/*
 * Supplies theme colours, an item height and a background image through a shared instance created
 * on first request. Each int getter follows the same fallback: a value given to its setter wins;
 * otherwise, if AppUtil reports an item for the getter's fixed number, that item's value is used;
 * otherwise a built-in default is returned. Passing null to a setter removes the override and
 * restores the fallback. getImage instead loads from imagePath on first use and otherwise falls
 * back to a cached AppUtil image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ThemeSettings {

    private static ThemeSettings instance = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards; the public
     * constructors can still create other instances, which this method never returns.
     */
    public static ThemeSettings getInstance()
    {
        if (instance == null) instance = new ThemeSettings();            
        return instance;            
    }

    /**
     * The Integer fields stay null until a setter is called; null is how a getter tells "no
     * override" apart from an explicit value such as 0.
     */
    private Integer bgColor      = null;
    private String  imagePath    = null;
    private Image   image        = null;
    private Integer itemHeight   = null;

    private Integer focusColor      = null;
    private Integer borderColor     = null;
    private Integer textColor       = null;
    private Integer shadowColor     = null;
    private Integer highlightColor  = null;
    private Integer linkColor       = null;
    private Integer errorColor      = null;
    private Integer accentColor     = null;
    private Integer hintColor       = null;
    private Integer disabledColor   = null;
    private Integer frameColor      = null;

    public ThemeSettings() {

    }

    /**
     * The argument is not stored; every field starts null, as with the no-argument constructor.
     */
    public ThemeSettings(Integer value) {

    }

    /**
     * With no override and no item 139 this returns 0xFFFFFF; after setBgColor(new
     * Integer(0x000080)) it returns 0x000080 whatever item 139 holds.
     */
    public final int getBgColor()
    {
        if (bgColor == null) {
            if (AppUtil.hasItem(139)) {
                return AppUtil.getItemValue(139);
            } else {
                return 0xFFFFFF;
            }
        } else {
            return bgColor.intValue();
        }
    }

    public final void setBgColor(Integer bgColor)
    {
        this.bgColor = bgColor;
    }

    public final String getImagePath() {
        return imagePath;
    }

    /**
     * Changing the path does not discard an image already loaded, so getImage keeps returning the
     * old image until setImage(null) is called.
     */
    public final void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Loads from imagePath only while image is null, so a successful load is reused on later
     * calls. If the path is unset or the load gives null, the cached image for item 140 is
     * returned, and the load is tried again on the next call.
     */
    public final Image getImage() {
        if ((imagePath != null) && (image == null))
        {
            image = MainCanvas.getImage(imagePath);
        }
        
        if (image == null)
        {
            return AppUtil.getCachedImage(140);
        }
        
        return image;
    }

    /**
     * An image set here takes precedence over imagePath, because loading happens only while image
     * is null.
     */
    public final void setImage(Image image) {
        this.image = image;
    }

    /**
     * With no override and no item 141 this returns 40.
     */
    public final int getItemHeight()
    {
        if (itemHeight == null) {
            if (AppUtil.hasItem(141)) {
                return AppUtil.getItemValue(141);
            } else {
                return 40;
            }
        } else {
            return itemHeight.intValue();
        }
    }

    public final void setItemHeight(Integer itemHeight) {
        this.itemHeight = itemHeight;
    }

    public final int getFocusColor()
    {
        if (focusColor == null) {
            if (AppUtil.hasItem(142)) {
                return AppUtil.getItemValue(142);
            } else {
                return 0x086834;
            }
        } else {
            return focusColor.intValue();
        }
    }

    public final void setFocusColor(Integer focusColor) {
        this.focusColor = focusColor;
    }

    public final int getBorderColor()
    {
        // The default of 0 matches what setBorderColor(new Integer(0)) returns, but only the
        // explicit value also overrides item 143.
        if (borderColor == null) {
            if (AppUtil.hasItem(143)) {
                return AppUtil.getItemValue(143);
            } else {
                return 0;
            }
        } else {
            return borderColor.intValue();
        }
    }

    public final void setBorderColor(Integer borderColor) {
        this.borderColor = borderColor;
    }

    public final int getTextColor()
    {
        if (textColor == null) {
            if (AppUtil.hasItem(144)) {
                return AppUtil.getItemValue(144);
            } else {
                return 0x406AC0;
            }
        } else {
            return textColor.intValue();
        }
    }

    public final void setTextColor(Integer textColor) {
        this.textColor = textColor;
    }

    public final int getShadowColor()
    {
        if (shadowColor == null) {
            if (AppUtil.hasItem(145)) {
                return AppUtil.getItemValue(145);
            } else {
                return 0x000000;
            }
        } else {
            return shadowColor.intValue();
        }
    }

    public final void setShadowColor(Integer shadowColor) {
        this.shadowColor = shadowColor;
    }

    public final int getHighlightColor()
    {
        if (highlightColor == null) {
            if (AppUtil.hasItem(146)) {
                return AppUtil.getItemValue(146);
            } else {
                return 0xFCC504;
            }
        } else {
            return highlightColor.intValue();
        }
    }

    public final void setHighlightColor(Integer highlightColor) {
        this.highlightColor = highlightColor;
    }

    public final int getLinkColor()
    {
        if (linkColor == null) {
            if (AppUtil.hasItem(147)) {
                return AppUtil.getItemValue(147);
            } else {
                return 0x000000;
            }
        } else {
            return linkColor.intValue();
        }
    }

    public final void setLinkColor(Integer linkColor) {
        this.linkColor = linkColor;
    }

    public final int getErrorColor()
    {
        if (errorColor == null) {
            if (AppUtil.hasItem(148)) {
                return AppUtil.getItemValue(148);
            } else {
                return 0x993300;
            }
        } else {
            return errorColor.intValue();
        }
    }

    public final void setErrorColor(Integer errorColor) {
        this.errorColor = errorColor;
    }

    public final int getAccentColor()
    {
        if (accentColor == null) {
            if (AppUtil.hasItem(149)) {
                return AppUtil.getItemValue(149);
            } else {
                return 0xFF0000;
            }
        } else {
            return accentColor.intValue();
        }
    }

    public final void setAccentColor(Integer accentColor) {
        this.accentColor = accentColor;
    }

    public final int getHintColor()
    {
        if (hintColor == null) {
            if (AppUtil.hasItem(150)) {
                return AppUtil.getItemValue(150);
            } else {
                return 0xFF7300;
            }
        } else {
            return hintColor.intValue();
        }
    }

    public final void setHintColor(Integer hintColor) {
        this.hintColor = hintColor;
    }

    public final int getDisabledColor()
    {
        if (disabledColor == null) {
            if (AppUtil.hasItem(151)) {
                return AppUtil.getItemValue(151);
            } else {
                return 0x000000;
            }
        } else {
            return disabledColor.intValue();
        }
    }

    public final void setDisabledColor(Integer disabledColor) {
        this.disabledColor = disabledColor;
    }

    /**
     * Uses item 138; the other int getters use 139 to 151 in field order, with 140 reserved for
     * the image.
     */
    public final int getFrameColor()
    {
        if (frameColor == null) {
            if (AppUtil.hasItem(138)) {
                return AppUtil.getItemValue(138);
            } else {
                return 0x9F9F9F;
            }
        } else {
            return frameColor.intValue();
        }
    }
    
    public final void setFrameColor(Integer frameColor) {
        this.frameColor = frameColor;
    }
    
}
