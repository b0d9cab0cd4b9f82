/*
 * Plain mutable holder for the look and placement of a visible signature. It stores two corner
 * points as left and right x/y integers, a page number, text, location and reason strings, and an
 * image-only flag. The image is given either as an in-memory AWT image or as a path to a custom
 * image file. No method checks, converts or copies a value, so callers decide the units, the
 * corner order and which image source wins.
 */
package pellavel.pdf;

import java.awt.Image;

public class ArubaPDFApparence {

    private int leftX;
    private int leftY;
    private int rightX;
    private int rightY;
    private int page;
    private String text;
    private String location;
    private String reason;
    /**
     * Starts false; only setOnly_image changes it.
     */
    private boolean onlyImage = false;
    /**
     * Public as well as reachable through its getter and setter, so callers may write it directly;
     * the same holds for customImagePath.
     */
    public Image awtImage;
    public String customImagePath;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getLeftx() {
        return leftX;
    }

    public void setLeftx(int leftX) {
        this.leftX = leftX;
    }

    public int getLefty() {
        return leftY;
    }

    public void setLefty(int leftY) {
        this.leftY = leftY;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getReason() {
        return this.reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getRightx() {
        return rightX;
    }

    public void setRightx(int rightX) {
        this.rightX = rightX;
    }

    public int getRighty() {
        return rightY;
    }

    public void setRighty(int rightY) {
        this.rightY = rightY;
    }

    public String getTesto() {
        return text;
    }

    public void setTesto(String text) {
        this.text = text;
    }

    public boolean isOnly_image() {
        return onlyImage;
    }

    public void setOnly_image(boolean onlyImage) {
        this.onlyImage = onlyImage;
    }

    public Image getAwtImage() {
        return awtImage;
    }

    public void setAwtImage(Image awtImage) {
        this.awtImage = awtImage;
    }

    public String getCustomImagePath() {
        return customImagePath;
    }

    public void setCustomImagePath(String customImagePath) {
        this.customImagePath = customImagePath;
    }
}
