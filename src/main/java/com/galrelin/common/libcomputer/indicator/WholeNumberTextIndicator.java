/*
 * Draws the scaled value as a whole number truncated toward zero, left-padded with a fill
 * character up to a minimum width, through the TextIndicator base.
 */
package com.galrelin.common.libcomputer.indicator;

import android.graphics.Canvas;

import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;

//
// displays non-negative integer
//
public class WholeNumberTextIndicator extends TextIndicator {
    private int minimumCharacters;
    private char fillCharacter;

    @Override
    public void draw(Canvas canvas, float dataValue) {
        int integervalue = (int)normalizeValue(dataValue);
        String text;
        if (integervalue == 0) {
            text = "0";
            }
        else {
            text = "";
            // Digits are prepended one at a time, starting from the lowest; a negative value skips
            // the loop and leaves only padding, and 42 with width 4 and fill '0' becomes "0042".
            while (integervalue > 0) {
                text = String.format("%d", integervalue%10)+text;
                integervalue /= 10;
                }
            }
        while (text.length() < minimumCharacters) {
            text = fillCharacter+text;
            }

        drawText(canvas, text);
    }

    @Override
    public boolean readFields(PropertyStore obj) {
        if (!super.readFields(obj)) {
            return false;
            }
        Holder<Integer> num = new Holder<Integer>();
        Holder<Character> chr = new Holder<Character>();
        boolean result = true;

        if (obj.readInt("minimumCharacters", num)) {
            minimumCharacters = num.getValue();
            }
        else {
            minimumCharacters = 0;
            }
        // The fill character is read only when padding is requested; otherwise it stays a space.
        if (minimumCharacters > 0 && obj.readChar("fillCharacter", chr)) {
            fillCharacter = chr.getValue();
            }
        else {
            fillCharacter = ' ';
            }

        return result;
    }

}
