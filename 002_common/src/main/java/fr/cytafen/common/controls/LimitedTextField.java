package fr.cytafen.common.controls;

import javafx.scene.control.TextField;

/**
 * LimitedTextField is an extension of TextField with the maximum character to be entered (optional)
 */
public class LimitedTextField extends TextField {

    boolean limit;
    int limitSize;

    /**
     * Give the possibility to create a Limited TextField
     */
    public LimitedTextField() {
        limit = false;
    }

    /**
     * Give the possibility to create a Limited TextField
     *
     * @param limit Number of maximum number of characters
     */
    public LimitedTextField(int limit) {
        this.limitSize = limit;
        this.limit = true;
    }

    @Override
    public void replaceText(int start, int end, String text) {
        // The length after the edit is the current length minus start..end plus the text. Over
        // limitSize the range is still cleared but the text is not inserted.
        if (limit && super.getText().length() - (end - start) + text.length() > limitSize)
            super.replaceText(start, end, "");
        else
            super.replaceText(start, end, text);
    }
    @Override
    public void replaceSelection(String text) {
        // A replacement that would pass limitSize is dropped whole, leaving the selection.
        if (!limit || text.length() + (super.getText().length() - super.getSelectedText().length()) <= limitSize) {
            super.replaceSelection(text);
        }
    }
}
