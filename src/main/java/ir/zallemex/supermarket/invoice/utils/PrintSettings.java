/*
 * Mutable holder for printer layout values. Every int starts at 0 and bold starts at false, and no
 * method checks ranges or links one field to another.
 */
package ir.zallemex.supermarket.invoice.utils;

public class PrintSettings {
    /**
     * offset has no setter, so it changes only through the public field.
     */
    public int width = 0, height = 0, offset = 0, padding = 0, lineSpacing = 0, fontSize = 0;
    public boolean bold = false;

    public PrintSettings() {
    }

    public boolean isBold() {
        return bold;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOffset() {
        return offset;
    }

    public int getPadding() {
        return padding;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    /**
     * Sets only width, padding and line spacing; height, offset and font size stay 0 and bold
     * stays false.
     */
    public PrintSettings(int width, int padding, int lineSpacing) {
        this.width = width;
        this.padding = padding;
        this.lineSpacing = lineSpacing;
    }
}
