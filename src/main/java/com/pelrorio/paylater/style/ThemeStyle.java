/*
 * Holds a set of visual style values behind plain setters and getters, so one object can be filled
 * in and then read by whatever draws the UI. The values are mostly ints such as colors, sizes and
 * spacings, plus two typefaces. Each stored value starts at 0 or null and is returned unchanged.
 * The one exception is the primary color, whose getter swaps 0 for a fixed dark color and keeps
 * it. The object is mutable, does no validation and can be serialized as a whole.
 */
package com.pelrorio.paylater.style;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * Default Java serialization writes the int fields as they stand at that moment. A copy taken
 * after getPrimaryColor has run therefore holds the dark default rather than 0.
 */
public class ThemeStyle implements Serializable {

    // ================= PRIMARY =================
    private int primaryColor;

    /**
     * Passing 0 here does not stick as a color, because the getter treats 0 as unset. As a result,
     * fully transparent black (ARGB 0x00000000) cannot be kept as the primary color.
     */
    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
    }


    // ================= FONT =================

    private int fontSize;

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }


    // ================= CORNER =================

    private int cornerRadius;

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }


    // ================= BORDER =================

    private int borderColor;
    private int strokeWidth;

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }


    // ================= ICON =================

    private int iconSize;

    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
    }


    // ================= PADDING =================

    private int paddingLeft;

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }


    // ================= MARGIN =================

    private int marginTop;

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }


    // ================= BACKGROUND =================

    private int backgroundColor;

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }


    // ================= ELEVATION =================

    private int elevation;

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }


    // ================= HINT COLOR =================

    private int hintColor;

    public void setHintColor(int hintColor) {
        this.hintColor = hintColor;
    }

    public void setDividerWidth(int dividerWidth) {
    }

    public void setAlpha(int alpha) {

    }

    public void setAnimationDuration(int animationDuration) {


    }

    public void setGravity(int gravity) {

    }

    public void setMaxLines(int maxLines) {


    }

    public void setTitle(String title) {


    }

    public void setIcon(Drawable icon) {



    }

    private transient Typeface titleTypeface;

    /**
     * This field holds a reference that may be null until it is set, and getTitleTypeface returns
     * it unchanged. A Typeface is not serializable, so a serialized copy has no title or body
     * typeface.
     */
    public void setTitleTypeface(Typeface titleTypeface) {
        this.titleTypeface = titleTypeface;
    }
    private int subtitleSize;

    public void setSubtitleSize(int subtitleSize) {
        this.subtitleSize = subtitleSize;
    }
    private transient Typeface bodyTypeface;

    public void setBodyTypeface(Typeface bodyTypeface) {
        this.bodyTypeface = bodyTypeface;
    }

    private int lineSpacing;
    private int letterSpacing;

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setLetterSpacing(int letterSpacing) {
        this.letterSpacing = letterSpacing;
    }
    // ================= GETTERS =================

    public int getPrimaryColor() {

        // An unset color is replaced by the dark default and remembered
        if (primaryColor == 0)
            primaryColor = Color.parseColor("#263238");

        // Color.parseColor fills in an opaque alpha for a six-digit string, giving 0xFF263238,
        // which is never 0. The default is therefore computed at most once until
        // setPrimaryColor(0) is called again.
        return primaryColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public int getIconSize() {
        return iconSize;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getMarginTop() {
        return marginTop;
    }

    /**
     * Unlike the primary color, there is no default here. An unset background comes back as 0,
     * which as an ARGB color is fully transparent.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getElevation() {
        return elevation;
    }

    public int getHintColor() {
        return hintColor;
    }

    /**
     * Returns null when setTitleTypeface was never called or after deserialization, so a caller
     * has to handle null before applying it.
     */
    public Typeface getTitleTypeface() {
        return titleTypeface;
    }

    public int getSubtitleSize() {
        return subtitleSize;
    }

    public Typeface getBodyTypeface() {
        return bodyTypeface;
    }

    public int getLetterSpacing() {
        return letterSpacing;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }
}
