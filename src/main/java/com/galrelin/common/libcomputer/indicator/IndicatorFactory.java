/*
 * Maps an indicator type name to a new instance of the matching DiveComputerIndicator subclass, so
 * indicators can be built from a name read from stored data. Names are compared exactly and
 * case-sensitively, and each call returns a new object.
 */
package com.galrelin.common.libcomputer.indicator;

public class IndicatorFactory {
    public static DiveComputerIndicator create(String name) {
        if (name == null)
            return null;

        DiveComputerIndicator result = null;

        if (name.equals("WholeNumberTextIndicator")) {
            result = new WholeNumberTextIndicator();
            }
        else if (name.equals("TimeTextIndicator")) {
            result = new TimeTextIndicator();
            }
        else if (name.equals("DecimalNumberTextIndicator")) {
            result = new DecimalNumberTextIndicator();
            }
        else if (name.equals("ReplacementTextIndicator")) {
            result = new ReplacementTextIndicator();
            }
        else if (name.equals("ContinuousBarIndicator")) {
            result = new ContinuousBarIndicator();
            }
        else if (name.equals("TickBarIndicator")) {
            result = new TickBarIndicator();
            }
        else if (name.equals("LEDIndicator")) {
            result = new LEDIndicator();
            }
        else if (name.equals("SliderBarIndicator")) {
            result = new SliderBarIndicator();
            }
        else if (name.equals("NeedleIndicator")) {
            result = new NeedleIndicator();
            }
        else if (name.equals("FixedNeedleIndicator")) {
            result = new FixedNeedleIndicator();
            }

        // A null name returns early and any unlisted name falls through every branch, so both give
        // null and the caller must check the result before using it.
        return result;
    }
}
