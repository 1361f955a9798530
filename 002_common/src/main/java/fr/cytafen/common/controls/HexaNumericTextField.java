package fr.cytafen.common.controls;

import javafx.scene.control.TextField;

/**
 * HexaNumericTextField is an extension of TextField that forces text to contain only hexadecimal digits
 * It is possible to limit the number of imput characters using the limit parameter of the constructor
 * Example: Limited hex string to 8 characters
 *     		
 *			HexaNumericTextField tfEnterCommand = new HexaNumericTextField(8);
 *			tfEnterCommand.setPromptText("Enter command");
 *			tfEnterCommand.setFont(new Font("monospaced", 14));
 *			tfEnterCommand.setMinWidth(180);
 *          tfEnterCommand.setMaxWidth(180);
 */
public class HexaNumericTextField extends TextField {

    private boolean limit;
    private int limitSize;

    /**
     * Give the possibility to create a Hexa only TextField
     */
    public HexaNumericTextField() {
        limit = false;
    }

    /**
     * Give the possibility to create a limited Hexa only TextField
     *
     * @param limit Number of maximum number of characters
     */
    public HexaNumericTextField(int limit) {
        this.limitSize = limit;
        this.limit = true;
    }

    /**
     * limit is still false while super(text) runs, so the initial text is not held to the limit.
     */
    public HexaNumericTextField(int limit, String text) {
        super(text);
        this.limitSize = limit;
        this.limit = true;
    }

    @Override
    public void replaceText(int start, int end, String text) {
        if (validate(text)) {
            // The length after the edit is the current length minus start..end plus the new text.
            // With text 1234 and limit 4, typing 5 at the end gives 4-0+1 = 5, so nothing is
            // inserted, though the range start..end is still cleared.
            if (limit && super.getText().length() - (end - start) + text.length() > limitSize)
                super.replaceText(start, end, "");
            else
                super.replaceText(start, end, text);
        }
    }

    @Override
    public void replaceSelection(String text) {
        if (validate(text)) {
            // A paste that would pass the limit is refused whole and the selection is kept;
            // nothing is cut to fit.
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
        // matches needs the whole string to be hex digits; empty text passes so deletions go
        // through.
        if (!"".equals(text) && !text.matches("[0-9a-fA-F]*")) {
            return false;
        }
        return true;
    }

    /**
     * This is used to know if the TextField is limited or not
     *
     * @return true if limited to the limit size, false otherwise
     */
    public boolean isLimit() {
        return limit;
    }

    /**
     * To set the limit to enable or disable it
     *
     * @param limit true to enable, false to disable
     */
    public void setLimit(boolean limit) {
        this.limit = limit;
    }

    /**
     * To get the limit size set to this TextField
     *
     * @return The limit size
     */
    public int getLimitSize() {
        return limitSize;
    }

    /**
     * To change the limit for this TextField
     *
     * @param limitSize The new Limit
     */
    public void setLimitSize(int limitSize) {
        int oldLimitSize = this.limitSize;
        this.limitSize = limitSize;
        // Any call turns the limit on, even when it was disabled.
        this.limit = true;
        if (limitSize >= oldLimitSize ) {
        	// Adds one leading 0 per extra allowed character. Each insert goes through replaceText
        	// with the new limit, so padding stops at the limit: old limit 0, new 4, text AB gives
        	// 00AB.
        	for (int i = 0; i < limitSize-oldLimitSize; i++) {
        		super.insertText(0, "0");
           	}
    	}
        else {
        	// remove exceeding characters at the right
        	if (super.getText().length() > limitSize ) {
        	    super.setText(super.getText(0, limitSize));
        	}
        }
    }
}
