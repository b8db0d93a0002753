package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.util.StringTokenizer;

/**
 * A note on the canvas: a box with a title strip holding lines of text, which is its
 * label. A note opens for editing when it is added to a <code>GraphCanvas</code>; the
 * text entered becomes its label.
 */
public class NoteObject extends GraphicObject {
    // height of the title strip, in model units
    private static final int TITLE_HEIGHT = 8;
    /**
     * Scaled by the horizontal zoom when drawn, and used both beside and above the text.
     */
    private static final int MARGIN = 4;

    private Color noteColor = new Color(255, 255, 204);
    private Color frameColor = Color.gray;
    private Color textColor = Color.black;
    private Color titleColor = new Color(255, 238, 153);
    /**
     * -1 means no font was set; the canvas font is used.
     */
    private int fontKey = -1;

    /**
     * Creates a note.
     * @param text the text of the note
     * @param position the model position
     * @param size the model size
     */
    public NoteObject(String text, Point position, Dimension size) {
        super(text, position, size);
    }

    /**
     * Opens a text area over the note to edit its text.
     */
    public void edit() {
        GraphCanvas canvas = getGraphCanvas();
        if (canvas == null)
            return;
        // The text area starts below the title strip.
        canvas.setTextArea(this, getLabel(), new Point(0, TITLE_HEIGHT));
        // the text area is sized by the canvas layout
        canvas.revalidate();
    }

    void setNoteColors(Color color, Color colorFrame, Color colorText, Color colorTitle) {
        noteColor = color;
        frameColor = colorFrame;
        textColor = colorText;
        titleColor = colorTitle;
    }

    void setNoteFont(Font font) {
        // A null font leaves the current font in place.
        if (font != null)
            fontKey = FontManager.get().addFont(font);
    }

    public void setLabel(String label) {
        super.setLabel(label);
        repaint();
    }

    public void drawMe(Graphics g) {
        GraphCanvas canvas = getGraphCanvas();
        if (canvas == null)
            return;
        int w = getWidth();
        int h = getHeight();
        // The title strip scales with the vertical zoom, so it keeps its share of the note.
        int title = (int) Math.round(TITLE_HEIGHT * canvas.getZoomFactorY());
        g.setColor(noteColor);
        g.fillRect(0, 0, w, h);
        g.setColor(titleColor);
        g.fillRect(0, 0, w, title);
        g.setColor(frameColor);
        // One pixel is taken off so the frame lies inside the component.
        g.drawRect(0, 0, w - 1, h - 1);
        g.drawLine(0, title, w - 1, title);

        Font font = (fontKey == -1) ? canvas.getFont() : FontManager.get().getFont(canvas, fontKey);
        g.setFont(font);
        g.setColor(textColor);
        FontMetrics fm = g.getFontMetrics();
        int margin = (int) Math.round(MARGIN * canvas.getZoomFactorX());
        int y = title + margin + fm.getAscent();
        // StringTokenizer skips empty tokens, so blank lines in the label are not drawn.
        StringTokenizer lines = new StringTokenizer(getLabel(), "\n");
        // Stops at the first line whose top would fall below the note.
        while (lines.hasMoreTokens() && y - fm.getAscent() < h) {
            g.drawString(lines.nextToken(), margin, y);
            y += fm.getHeight();
        }
    }
}
