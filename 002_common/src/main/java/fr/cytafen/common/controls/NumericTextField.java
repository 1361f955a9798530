package fr.cytafen.common.controls;

import javafx.scene.control.TextField;

/**
 * NumericTextField is an extension of TextField that forces text to contain only digits
 * It is possible to limit the number of input characters using the limit parameter of the constructor
 * Example: Limited numeric String to 9 digits
 *     		
 *			NumericTextField tfEnterCommand = new NumericTextField(9);
 *			tfEnterCommand.setPromptText("Enter command");
 *			tfEnterCommand.setFont(new Font("monospaced", 14));
 *			tfEnterCommand.setMinWidth(180);
 *          tfEnterCommand.setMaxWidth(180);
 */
public class NumericTextField extends TextField {

    boolean limit;
    int limitSize;

    /**
     * Give the possibility to create a numeric only TextField
     */
    public NumericTextField() {
        limit = false;
    }

    public NumericTextField(String text) {
        super(text);
        limit = false;
    }

    /**
     * Give the possibility to create a limited numeric only TextField
     *
     * @param limit Number of maximum number of characters
     */
    public NumericTextField(int limit) {
        this.limitSize = limit;
        this.limit = true;
    }

    /**
     * limit is still false while super(text) runs, so the initial text is not cut to limitSize.
     */
    public NumericTextField(int limit, String text) {
        super(text);
        this.limitSize = limit;
        this.limit = true;
    }

    @Override
    public void replaceText(int start, int end, String text) {
        if (validate(text)) {
            // Over limitSize the range start..end is cleared but nothing is inserted, e.g. 9
            // digits, limit 9, typing one more.
            if (limit && super.getText().length() - (end - start) + text.length() > limitSize)
                super.replaceText(start, end, "");
            else
                super.replaceText(start, end, text);
        }
    }

    @Override
    public void replaceSelection(String text) {
        if (validate(text)) {
            // A paste that is too long is refused whole, not cut.
            if (!limit || text.length() + (super.getText().length() - super.getSelectedText().length()) <= limitSize) {
                super.replaceSelection(text);
            }
        }
    }

    /**
     * Does the validation of the string that can be written in the TextField
     * @param text New string
     * @return false if the string is not authorized, true otherwise
     */
    private boolean validate(String text) {
        // Only ASCII 0-9 pass, so signs, decimal points and spaces are refused; empty text passes
        // so deletions go through.
        if (!"".equals(text) && !text.matches("[0-9]*")) {
            return false;
        }
        return true;
    }
}
