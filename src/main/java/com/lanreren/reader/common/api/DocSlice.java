package com.lanreren.reader.common.api;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a requirement's text: each row is a line of text or an image.
 */
public final class DocSlice {
    private final List<Object> rows = new ArrayList<>();

    public void addText(String text) {
        rows.add(text);
    }

    public void addImage(Image image) {
        rows.add(image);
    }

    public int length() {
        return rows.size();
    }

    /** The row of the first image, -1 when there is none. */
    public int indexOfFirstImage() {
        for (int row = 0; row < rows.size(); row++) {
            if (rows.get(row) instanceof Image) {
                return row;
            }
        }
        return -1;
    }

    /** The image of a row, null for a text row. */
    public Image getImageAt(int row) {
        return rows.get(row) instanceof Image image ? image : null;
    }
}
