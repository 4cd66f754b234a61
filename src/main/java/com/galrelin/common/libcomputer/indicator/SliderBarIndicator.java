/*
 * Provides an indicator type whose drawing, bounds and loading steps all do nothing; it reads its
 * fields through the inherited logic and puts nothing on the canvas.
 */
package com.galrelin.common.libcomputer.indicator;

import android.graphics.Canvas;
import android.graphics.Point;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.ResourceCache;

public class SliderBarIndicator extends DiveComputerIndicator {

    @Override
    public void draw(Canvas canvas, float dataValue) {
    }

    @Override
    public void setBounds(Point screenSize, Point offset) {
    }

    @Override
    public void load(DiveComputer diveComputer, ResourceCache resourceCache) {
    }

}
